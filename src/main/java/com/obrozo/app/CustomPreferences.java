/*
 * Keeps the wallpaper choice and its crop window for each orientation, backed by a private
 * SharedPreferences file and the image assets under "bg". A browsing index moves through the asset
 * list and is copied to a persisted selected index when chosen. loadAdjustment must run before any
 * method that reads xyzwh: it sizes the window from the screen and restores or centres X, Y and Z
 * for the selected image, and saveAdjustment writes them back. The step methods nudge the window,
 * FixXYZ clamps it to the bitmap, getBitmapSelectedRect previews it with a shaded border, and
 * getBitmapCustomized crops and scales the image to fill the screen.
 */
package com.obrozo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class CustomPreferences {

    //
    // View position control buttons factor
    //
    private static final int X_STEP = 4;
    /**
     * X (above) and Y move the crop window by 4 bitmap pixels per step.
     */
    private static final int Y_STEP = 4;
    /**
     * Z is the fraction of the screen-sized window cut from the bitmap, so 0.01 per step changes
     * the cut width by 1% of W; FixXYZ also shrinks Z in these steps.
     */
    private static final float Z_STEP = 0.01f;

    //
    // Preferences file name
    //
    private final String PREFERENCE_FILE_NAME = "SMART_WALLS_PREF";

    //
    // Variables name
    //
    private final String TEXTURE_ID = "TEXTURE_ID";
    /**
     * Key templates per orientation row ([0] portrait, [1] landscape) and value column; %1$02d
     * takes the selected texture id as two digits, so id 3 gives "BG03_ADJUST_PORTRAIT_X".
     * loadAdjustment reads back only the first three columns.
     */
    private final String[][] adjustType = new String[][] {
            // X, Y, Z, W, H
            {"BG%1$02d_ADJUST_PORTRAIT_X", "BG%1$02d_ADJUST_PORTRAIT_Y", "BG%1$02d_ADJUST_PORTRAIT_Z", "BG%1$02d_ADJUST_PORTRAIT_W", "BG%1$02d_ADJUST_PORTRAIT_H"},
            {"BG%1$02d_ADJUST_LANDSCAPE_X", "BG%1$02d_ADJUST_LANDSCAPE_Y", "BG%1$02d_ADJUST_LANDSCAPE_Z", "BG%1$02d_ADJUST_LANDSCAPE_W", "BG%1$02d_ADJUST_LANDSCAPE_H"},
    };

    //
    // Private variables
    //
    private Context context = null;
    private SharedPreferences appPreferences = null;
    /**
     * Asset file names under "bg", in the order list returns them; texture ids index this array.
     * It stays null if listing throws.
     */
    private String[] assetsPaths = null;

    /**
     * Index saved under TEXTURE_ID; textureId below is the index being browsed, and it becomes the
     * selection only through setTexturedIdSelected.
     */
    public int textureIdSelected;
    public int textureId;

    // [0] - portrait, [1] - landscape
    // X, Y, Z , W, H
    private float[][] xyzwh = null;

    public CustomPreferences(Context context) {
        this.context = context;

        // Load preferences
        this.appPreferences = this.context.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);

        try {
            this.assetsPaths = this.context.getAssets().list("bg");
        } catch (IOException ignored) {
        }

        // Both indices start at the stored selection, or 0 if none has been saved.
        this.textureIdSelected = this.textureId = this.getTextureIdSelected();
    }

    /**
     * Steps back through the assets, wrapping from 0 to the last index; only the browsed index
     * changes, not the saved one.
     */
    public void texturePrev() {
        this.textureId--;
        if (this.textureId < 0) {
            this.textureId = this.assetsPaths.length - 1;
        }
    }

    /**
     * Steps forward, wrapping past the last index back to 0.
     */
    public void textureNext() {
        this.textureId++;
        if (this.textureId > this.assetsPaths.length - 1) {
            this.textureId = 0;
        }
    }

    // x / N format
    public String getTextureState() {
        // One-based position for display, e.g. index 2 of 12 assets gives "3 / 12".
        return String.format("%1$d / %2$d", textureId + 1, assetsPaths.length);
    }

    /**
     * Picks the button label resource, using the selected variant when the browsed image is the
     * one already saved.
     */
    public int getTextureStatus() {
        if (this.textureId == this.textureIdSelected) {
            return R.string.step1_button_select_text_selected;
        }
        return R.string.step1_button_select_text;
    }

    public int getTextureIdSelected() {
        return this.appPreferences.getInt(TEXTURE_ID, 0);
    }

    /**
     * Makes the browsed image the selection and writes it with commit, which writes synchronously
     * before returning.
     */
    public void setTexturedIdSelected() {
        this.textureIdSelected = this.textureId;

        // SAVE TO FILE
        SharedPreferences.Editor editor = this.appPreferences.edit();
        editor.putInt(TEXTURE_ID, this.textureIdSelected);
        editor.commit();
    }

    public Bitmap getBitmap() {
        return this.getBitmap(this.textureId);
    }

    /**
     * Decodes the asset at the given index under "bg/". inScaled false keeps its pixel size free
     * of density scaling, so crop coordinates are in the file's own pixels. Any failure to open or
     * decode returns null.
     */
    public Bitmap getBitmap(int textureId) {
        AssetManager am = this.context.getAssets();
        Bitmap bitmap = null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;
        try (InputStream is = am.open("bg/" + this.assetsPaths[textureId])) {
            bitmap = BitmapFactory.decodeStream(is, null, o);
        } catch (Exception ignored) { }
        return bitmap;
    }

    public Bitmap getBitmapSelected() {
        return this.getBitmap(this.textureIdSelected);
    }

    /**
     * Builds the preview for one orientation: it clamps the window with FixXYZ, copies the bitmap
     * and shades everything outside the window in half-transparent blue. It is synchronized like
     * the step methods, so a step from another thread waits until the clamp and draw finish.
     */
    public synchronized Bitmap getBitmapSelectedRect(int orientation) {
        Bitmap bm = this.getBitmapSelected();
        int width = bm.getWidth();
        int height = bm.getHeight();

        FixXYZ(orientation, width, height);

        float xrect = xyzwh[orientation][0];
        float yrect = xyzwh[orientation][1];
        float zrect = xyzwh[orientation][2];
        float wwrect = xyzwh[orientation][3];
        float hhrect = xyzwh[orientation][4];

        Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Paint p = new Paint();
        p.setColor(Color.argb(127, 0x21, 0x96, 0xf3));
        // Four strips: full height left of the window, full height right of it, and above and
        // below it between those. E.g. X=68, Y=64, Z=0.8, W=1080, H=2340 gives a window 864 by
        // 1872, so the right strip starts at 932.
        RectF r1 = new RectF(0, 0, xrect, height);
        RectF r2 = new RectF(xrect + wwrect * zrect, 0, width, height);
        RectF r3 = new RectF(xrect, 0, xrect + wwrect * zrect, yrect);
        RectF r4 = new RectF(xrect, yrect + hhrect * zrect, xrect + wwrect * zrect, height);

        Canvas canvas = new Canvas(overlay);
        canvas.drawBitmap(bm, 0, 0, null);
        canvas.drawRect(r1, p);
        canvas.drawRect(r2, p);
        canvas.drawRect(r3, p);
        canvas.drawRect(r4, p);
        canvas.save();

        return overlay;
    }

    public Bitmap getBitmapCustomized() {
        Bitmap bm = this.getBitmapSelected();
        Point p = this.getRealSize();
        loadAdjustment();

        int orientation = (p.y > p.x) ? aAdjust.ORIENTATION_PORTRAIT : aAdjust.ORIENTATION_LANDSCAPE;
        float xrect = xyzwh[orientation][0];
        float yrect = xyzwh[orientation][1];
        float zrect = xyzwh[orientation][2];
        // Crops at the stored X and Y a region of the live screen size times Z, then scales it to
        // exactly the screen size. E.g. a 1080 by 2340 screen with Z 0.8 cuts 864 by 1872 pixels
        // and enlarges them by 1.25.
        Bitmap output = Bitmap.createBitmap(bm, (int)xrect, (int)yrect, (int)(p.x * zrect), (int)(p.y * zrect));

        // resize to optimal
        Bitmap resize = Bitmap.createScaledBitmap(output, p.x, p.y, true);

        // Clean up
        bm.recycle();
        output.recycle();

        return resize;
    }

    /**
     * Full display size including system bars, in the device's current rotation, so x and y swap
     * when it turns.
     */
    public Point getRealSize() {
        WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        Point p = new Point();
        d.getRealSize(p);
        return p;
    }

    //
    // Position control buttons
    //
    public synchronized void left(int orientation) {
        // Steps only move the window; clamping to the bitmap waits for the next FixXYZ call in
        // getBitmapSelectedRect.
        xyzwh[orientation][0] -= X_STEP;
    }

    public synchronized void right(int orientation) {
        xyzwh[orientation][0] += X_STEP;
    }

    public synchronized void up(int orientation) {
        xyzwh[orientation][1] -= Y_STEP;
    }

    public synchronized void down(int orientation) {
        xyzwh[orientation][1] += Y_STEP;
    }

    /**
     * minus raises Z, so a larger area is cut and the wallpaper shows more of the image; plus
     * lowers Z and narrows it.
     */
    public synchronized void minus(int orientation) {
        xyzwh[orientation][2] += Z_STEP;
    }

    public synchronized void plus(int orientation) {
        xyzwh[orientation][2] -= Z_STEP;
    }

    /**
     * Clamps one orientation's window into a bitmap of the given size: Z at least 0.3, X and Y not
     * negative, then Z lowered in 0.01 steps until W*Z and H*Z fit, then X and Y pulled back so
     * the window ends at the edge. E.g. width 800 with W 1080 lowers Z from 0.8 to about 0.74,
     * since 1080*0.74 is 799.2.
     */
    private void FixXYZ(int orientation, float wwbmp, float hhbmp) {
        if (xyzwh[orientation][2] < 0.3f) {
            xyzwh[orientation][2] = 0.3f;
        }
        if (xyzwh[orientation][0] < 0) {
            xyzwh[orientation][0] = 0.0f;
        }
        if (xyzwh[orientation][1] < 0) {
            xyzwh[orientation][1] = 0.0f;
        }
        while (wwbmp < xyzwh[orientation][3] * xyzwh[orientation][2] || hhbmp < xyzwh[orientation][4] * xyzwh[orientation][2]) {
            xyzwh[orientation][2] -= Z_STEP;
        }
        // Runs after Z is final so the right edge uses the reduced width; e.g. a bitmap 1000 wide
        // with X 200 and an 864 window moves X to 136.
        if (wwbmp < xyzwh[orientation][0] + xyzwh[orientation][3] * xyzwh[orientation][2]) {
            xyzwh[orientation][0] = wwbmp - xyzwh[orientation][3] * xyzwh[orientation][2];
        }
        if (hhbmp < xyzwh[orientation][1] + xyzwh[orientation][4] * xyzwh[orientation][2]) {
            xyzwh[orientation][1] = hhbmp - xyzwh[orientation][4] * xyzwh[orientation][2];
        }
    }

    /**
     * Rebuilds xyzwh from scratch for the saved selection. W and H come from the screen, with the
     * narrow side as width for portrait and swapped for landscape, and Z defaults to 0.8. Saved W
     * and H are not read back, so the window size follows the current screen.
     */
    public void loadAdjustment() {
        Bitmap bm = this.getBitmapSelected();
        float wwbmp = bm.getWidth();
        float hhbmp = bm.getHeight();
        Point p = this.getRealSize();

        float wwp = p.x;
        float hhp = p.y;

        // Normalises to portrait sizes so the result does not depend on how the device is turned
        // at the moment.
        if (p.x > p.y) {
            wwp = p.y;
            hhp = p.x;
        }

        this.xyzwh = new float[][] {
                // X, Y, Z, W, H
                {0.0f, 0.0f, 0.8f, wwp, hhp},
                {0.0f, 0.0f, 0.8f, hhp, wwp},
        };

        int textureId = this.getTextureIdSelected();
        //
        // for each orientation
        //
        float[] adjust = new float[5];
        for (int i = 0; i < 2; i++) {
            boolean isZero = true;
            //
            // load from first 3 (x, y, z) value
            //
            for (int j = 0; j < 3; j++) {
                String var = String.format(this.adjustType[i][j], textureId);
                adjust[j] = this.appPreferences.getFloat(var, 0.0f);
                // An orientation counts as unsaved only when X, Y and Z all read 0, the default
                // for missing keys.
                isZero = isZero && (adjust[j] == 0.0f);
            }
            //
            // if empty -> set center
            //
            if (isZero) {
                // Clamp first so Z fits, then centre; e.g. a 1000 by 2000 bitmap with an 864 by
                // 1872 window gives X 68 and Y 64.
                this.FixXYZ(i, wwbmp, hhbmp);
                this.xyzwh[i][0] = (wwbmp - this.xyzwh[i][3] * this.xyzwh[i][2]) / 2.0f;
                this.xyzwh[i][1] = (hhbmp - this.xyzwh[i][4] * this.xyzwh[i][2]) / 2.0f;
                continue;
            }
            //
            // not empty -> load saved values
            //
            for (int j = 0; j < 3; j++) {
                this.xyzwh[i][j] = adjust[j];
            }
            // Saved values pass through the same clamp, so they fit this bitmap and this screen's
            // W and H.
            this.FixXYZ(i, wwbmp, hhbmp);
        }
    }

    /**
     * Writes all five values for both rows under keys of the saved texture id, in a single commit.
     */
    public void saveAdjustment() {
        int textureId = this.getTextureIdSelected();
        //
        // SAVE TO FILE
        //
        SharedPreferences.Editor editor = this.appPreferences.edit();
        //
        // for each orientation
        //
        for (int i = 0; i < 2; i++) {
            //
            // for all five (x, y, z, w, h) values
            //
            for (int j = 0; j < 5; j++) {
                String var = String.format(this.adjustType[i][j], textureId);
                editor.putFloat(var, this.xyzwh[i][j]);
            }

        }
        editor.commit();
    }
}
