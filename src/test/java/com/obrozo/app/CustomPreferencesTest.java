/*
 * Checks CustomPreferences under Robolectric on a 1080x1920 px screen. It covers browsing three
 * textures with wrap-around and keeping the chosen one across instances. It also covers cutting
 * the wallpaper at the saved window of the live orientation, and centring or clamping that window
 * on load. Tests seed crop values in the shared preferences file, then build a new
 * CustomPreferences that reads them. Crop rows come from a private field by reflection, and
 * assertCutFrom compares wallpaper and texture pixel by pixel.
 */
package com.obrozo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CustomPreferencesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences saved = app.getSharedPreferences("SMART_WALLS_PREF", Context.MODE_PRIVATE);

    /** The crop rows, [0] portrait and [1] landscape, each X, Y, Z, W, H. */
    static float[][] crop(CustomPreferences preferences) throws Exception {
        // Gives the field's own array, not a copy, so anyone holding it sees later edits made by
        // the preferences object.
        Field field = CustomPreferences.class.getDeclaredField("xyzwh");
        field.setAccessible(true);
        return (float[][]) field.get(preferences);
    }

    /** Each sampled wallpaper pixel is the texture's pixel under it, where the texture is plain around it. */
    private static void assertCutFrom(Bitmap texture, float x, float y, float z, Bitmap wallpaper) {
        int checked = 0;
        for (int wx = 5; wx < wallpaper.getWidth(); wx += 37) {
            for (int wy = 5; wy < wallpaper.getHeight(); wy += 37) {
                // E.g. wallpaper pixel 42,42 cut at 100,40 with zoom 0.8 maps to texture pixel
                // 133,73.
                int tx = (int) (x + wx * z), ty = (int) (y + wy * z);
                int colour = texture.getPixel(tx, ty);
                boolean plain = true;
                // Five pixels on each diagonal must match, so a one-pixel rounding shift at a
                // colour edge cannot fail the test.
                for (int d = -2; d <= 2 && plain; d++) {
                    plain = texture.getPixel(tx + d, ty - d) == colour && texture.getPixel(tx + d, ty + d) == colour;
                }
                if (plain) {
                    assertEquals("at " + wx + "," + wy, colour, wallpaper.getPixel(wx, wy));
                    checked++;
                }
            }
        }
        // Of 30 x 52 = 1560 samples on a 1080x1920 wallpaper, enough must be compared for the pass
        // to mean anything.
        assertTrue(checked > 100);
    }

    @Test
    public void browsesWrapsAndKeepsTheChoice() {
        CustomPreferences preferences = new CustomPreferences(app);
        // The state is one-based: "1 / 3" is index 0, and stepping back from it wraps to the last
        // texture.
        assertEquals("1 / 3", preferences.getTextureState());
        assertEquals(R.string.step1_button_select_text_selected, preferences.getTextureStatus());
        preferences.texturePrev();
        assertEquals("3 / 3", preferences.getTextureState());
        assertEquals(R.string.step1_button_select_text, preferences.getTextureStatus());
        preferences.textureNext();
        preferences.textureNext();
        assertEquals("2 / 3", preferences.getTextureState());
        preferences.texturePrev();
        preferences.texturePrev();
        // Back twice from 2 wraps round to 3, so index 2 is the one selected.
        preferences.setTexturedIdSelected();
        assertEquals(R.string.step1_button_select_text_selected, preferences.getTextureStatus());

        // A fresh instance reads 2 back, so the choice is stored and not only held in memory.
        assertEquals(2, new CustomPreferences(app).textureIdSelected);
        ActivityController<aAdjust> controller = Robolectric.buildActivity(aAdjust.class).setup();
        Bitmap chosen = preferences.getBitmap(2);
        Bitmap preview = aAdjustTest.preview(controller.get());
        assertEquals(chosen.getPixel(400, 100), preview.getPixel(400, 100));
        assertNotEquals(preferences.getBitmap(0).getPixel(400, 100), preview.getPixel(400, 100));
        controller.pause().stop().destroy();
        // Destroy saves the crop under the selected texture's BG02 prefix and nothing under BG00.
        assertTrue(saved.contains("BG02_ADJUST_PORTRAIT_X"));
        assertFalse(saved.contains("BG00_ADJUST_PORTRAIT_X"));
    }

    @Test
    public void cutsTheWallpaperAtTheSavedWindowOfTheLiveOrientation() {
        saved.edit().putFloat("BG00_ADJUST_PORTRAIT_X", 100).putFloat("BG00_ADJUST_PORTRAIT_Y", 40)
                .putFloat("BG00_ADJUST_PORTRAIT_Z", 0.8f).putFloat("BG00_ADJUST_LANDSCAPE_X", 300)
                .putFloat("BG00_ADJUST_LANDSCAPE_Y", 200).putFloat("BG00_ADJUST_LANDSCAPE_Z", 0.5f).commit();
        Bitmap texture = new CustomPreferences(app).getBitmapSelected();

        Bitmap wallpaper = new CustomPreferences(app).getBitmapCustomized();
        // 360x640 dp at xxhdpi's 3x scale gives a 1080x1920 wallpaper.
        assertEquals(1080, wallpaper.getWidth());
        assertEquals(1920, wallpaper.getHeight());
        assertCutFrom(texture, 100, 40, 0.8f, wallpaper);

        RuntimeEnvironment.setQualifiers("+land");
        wallpaper = new CustomPreferences(app).getBitmapCustomized();
        assertEquals(1920, wallpaper.getWidth());
        assertEquals(1080, wallpaper.getHeight());
        // The landscape wallpaper is cut with the landscape row, not the portrait one.
        assertCutFrom(texture, 300, 200, 0.5f, wallpaper);
    }

    @Test
    public void loadCentresAnUnsavedTextureAndClampsSavedValues() throws Exception {
        CustomPreferences preferences = new CustomPreferences(app);
        preferences.loadAdjustment();
        // 1600x1600 texture, 1080x1920 screen, zoom 0.8
        assertArrayEquals(new float[] {368, 32, 0.8f, 1080, 1920}, crop(preferences)[0], 0.001f);
        assertArrayEquals(new float[] {32, 368, 0.8f, 1920, 1080}, crop(preferences)[1], 0.001f);

        saved.edit().putFloat("BG00_ADJUST_PORTRAIT_X", -50).putFloat("BG00_ADJUST_PORTRAIT_Y", -20)
                .putFloat("BG00_ADJUST_PORTRAIT_Z", 0.1f).putFloat("BG00_ADJUST_LANDSCAPE_X", 1000)
                .putFloat("BG00_ADJUST_LANDSCAPE_Y", 1000).putFloat("BG00_ADJUST_LANDSCAPE_Z", 1.0f).commit();
        preferences.loadAdjustment();
        // Zoom floor and negatives to zero; then zoom shrunk until 1920*z fits in 1600, and the far
        // edges pulled back onto the texture
        assertArrayEquals(new float[] {0, 0, 0.3f, 1080, 1920}, crop(preferences)[0], 0.001f);
        // Zoom 0.84 would need 1612.8 px, over 1600, so 0.83 is expected; then X = 1600 - 1593.6 =
        // 6.4 and Y = 1600 - 896.4 = 703.6.
        assertArrayEquals(new float[] {1600 - 1920 * 0.83f, 1600 - 1080 * 0.83f, 0.83f, 1920, 1080}, crop(preferences)[1], 0.01f);
    }
}
