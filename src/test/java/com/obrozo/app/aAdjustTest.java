/*
 * Drives the aAdjust activity under Robolectric and checks its layout and how holding the arrow
 * and zoom buttons changes the crop. It also checks the snap back at the texture edge, the
 * portrait/landscape toggle and saving on pause. Views are reached by child position from the
 * content root. The crop is read through CustomPreferencesTest.crop as the live array inside the
 * activity's preferences. Each test starts the activity through start, which keeps the controller
 * so the @After method can shut it down.
 */
package com.obrozo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class aAdjustTest {

    // Children of the content panel under the title, and of its button row
    static final int PREVIEW = 0, CHANGE = 1, BUTTONS = 2;
    /**
     * Buttons are found only by these positions in the row, so reordering the row breaks these
     * tests.
     */
    static final int LEFT = 0, RIGHT = 1, DOWN = 3, MINUS = 4, PLUS = 5;

    private ActivityController<aAdjust> controller;

    @After
    public void destroy() {
        // Null when nothing was started or a test destroyed the activity itself, so the lifecycle
        // is not run twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private aAdjust start() {
        controller = Robolectric.buildActivity(aAdjust.class).setup();
        return controller.get();
    }

    static ViewGroup root(aAdjust activity) {
        // The activity's layout is the first child of the content frame; its child 0 is the title
        // and child 1 the panel.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static View panel(aAdjust activity, int child) {
        return ((ViewGroup) root(activity).getChildAt(1)).getChildAt(child);
    }

    static Bitmap preview(aAdjust activity) {
        return ((BitmapDrawable) ((ImageView) panel(activity, PREVIEW)).getDrawable()).getBitmap();
    }

    /** Holds a button down for some timer ticks, then lets the redraws run. */
    private void hold(aAdjust activity, int button) throws InterruptedException {
        View view = ((ViewGroup) panel(activity, BUTTONS)).getChildAt(button);
        // Touches go straight to the button, and the sleeps are real time so the press lasts long
        // enough for repeated steps.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(350);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The pause after release and the looper idle let work posted during the hold run on the
        // main thread before the test reads the crop or preview.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertSteps(float from, float to, float step) {
        // Passes only for a whole number of steps, at least one, in the given direction. E.g. 368
        // to 380 by 4 is 3 steps and passes, while 368 to 370 is 0.5 and fails.
        float steps = (to - from) / step;
        assertTrue(from + " to " + to, steps >= 0.99f && Math.abs(steps - Math.round(steps)) < 0.01f);
    }

    @Test
    public void opensWithTitlePreviewAndWallpaper() {
        aAdjust activity = start();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(activity.getString(R.string.step2_adjust), ((TextView) root(activity).getChildAt(0)).getText().toString());

        Bitmap texture = activity.appPreferences.getBitmapSelected();
        Bitmap preview = preview(activity);
        assertEquals(texture.getWidth(), preview.getWidth());
        assertEquals(texture.getHeight(), preview.getHeight());
        // The centred portrait window is 864x1536 at 368,32
        assertEquals(texture.getPixel(800, 800), preview.getPixel(800, 800));
        // X 100 lies left of the window (368 to 1232) and Y 10 above it (32 to 1568), so the
        // preview differs from the texture there.
        assertNotEquals(texture.getPixel(100, 800), preview.getPixel(100, 800));
        assertNotEquals(texture.getPixel(800, 10), preview.getPixel(800, 10));

        Bitmap wallpaper = ((BitmapDrawable) root(activity).getBackground()).getBitmap();
        assertEquals(1080, wallpaper.getWidth());
        assertEquals(1920, wallpaper.getHeight());
    }

    @Test
    public void holdingAnArrowMovesTheCrop() throws Exception {
        aAdjust activity = start();
        // Row is the field's own array, so reading it after hold shows the moves.
        float[] row = CustomPreferencesTest.crop(activity.appPreferences)[0];
        float x = row[0], y = row[1];
        hold(activity, RIGHT);
        // X must move by whole steps of 4 while Y stays put.
        assertSteps(x, row[0], 4);
        assertEquals(y, row[1], 0);
        hold(activity, DOWN);
        assertSteps(y, row[1], 4);
    }

    @Test
    public void goingPastAnEdgeSnapsBack() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("SMART_WALLS_PREF", Context.MODE_PRIVATE).edit()
                .putFloat("BG00_ADJUST_PORTRAIT_X", 4).putFloat("BG00_ADJUST_PORTRAIT_Y", 50).commit();
        aAdjust activity = start();
        hold(activity, LEFT);
        float[] row = CustomPreferencesTest.crop(activity.appPreferences)[0];
        assertEquals(0, row[0], 0);
        assertEquals(50, row[1], 0);
    }

    @Test
    public void minusGrowsAndPlusShrinksTheZoom() throws Exception {
        aAdjust activity = start();
        float[] row = CustomPreferencesTest.crop(activity.appPreferences)[0];
        float z = row[2];
        // PLUS lowers the zoom: the old value must exceed the new one by whole 0.01 steps.
        hold(activity, PLUS);
        assertSteps(row[2], z, 0.01f);
        z = row[2];
        hold(activity, MINUS);
        assertSteps(z, row[2], 0.01f);
    }

    @Test
    public void changeOrientationSwitchesTheEditedRow() throws Exception {
        aAdjust activity = start();
        float[][] crop = CustomPreferencesTest.crop(activity.appPreferences);
        // Cloned because crop[0] is live; the copy is the baseline proving the portrait row did
        // not move.
        float[] portrait = crop[0].clone();
        float landscapeX = crop[1][0];
        Bitmap texture = activity.appPreferences.getBitmapSelected();

        // The toggle makes the arrows edit the landscape row and the preview show its window.
        panel(activity, CHANGE).performClick();
        hold(activity, RIGHT);
        assertArrayEquals(portrait, crop[0], 0);
        assertSteps(landscapeX, crop[1][0], 4);
        // The landscape window, 1536x864 near 32,368, holds 100,800 and not 800,200
        assertEquals(texture.getPixel(100, 800), preview(activity).getPixel(100, 800));
        assertNotEquals(texture.getPixel(800, 200), preview(activity).getPixel(800, 200));

        panel(activity, CHANGE).performClick();
        // Toggling back shows the portrait window again: X 100 is outside it and 800,200 is
        // inside.
        assertNotEquals(texture.getPixel(100, 800), preview(activity).getPixel(100, 800));
        assertEquals(texture.getPixel(800, 200), preview(activity).getPixel(800, 200));
    }

    @Test
    public void pauseSavesBothRowsAndTheNextStartLoadsThem() throws Exception {
        aAdjust activity = start();
        hold(activity, RIGHT);
        float[][] crop = CustomPreferencesTest.crop(activity.appPreferences);
        controller.pause().stop().destroy();
        // Cleared because this controller was destroyed here; start below assigns a new one for
        // @After.
        controller = null;

        SharedPreferences saved = activity.getSharedPreferences("SMART_WALLS_PREF", Context.MODE_PRIVATE);
        String[] rows = {"PORTRAIT", "LANDSCAPE"};
        String[] values = {"X", "Y", "Z", "W", "H"};
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 5; j++) {
                // Each value is stored under BG00_ADJUST_<row>_<letter>; a missing key yields -1
                // instead.
                assertEquals(crop[i][j], saved.getFloat("BG00_ADJUST_" + rows[i] + "_" + values[j], -1), 0);
            }
        }
        // A second start loads the same rows back from the saved preferences.
        float[][] loaded = CustomPreferencesTest.crop(start().appPreferences);
        assertArrayEquals(crop[0], loaded[0], 0);
        assertArrayEquals(crop[1], loaded[1], 0);
    }
}
