package com.obrozo.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the launcher's part in Robolectric, the app's host here. Opens aAdjust on a
 * phone-size screen, draws its window into target/aAdjust.png, then pauses (which saves the crop)
 * and destroys it. Run with mvn -B -q test -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        ActivityController<aAdjust> controller = Robolectric.buildActivity(aAdjust.class).setup();
        View window = controller.get().getWindow().getDecorView();
        // The decor view has been laid out by setup(), so its size is the screen's.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/aAdjust.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("aAdjust drawn to " + file.getAbsolutePath());
        // Pausing writes the crop into the test run's preferences, as a real launch would on
        // leaving.
        controller.pause().stop().destroy();
    }
}
