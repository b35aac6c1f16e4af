/*
 * Needs -Dphoto: without it System.getProperty gives null and new File(null) throws
 * NullPointerException. The screen is built exactly as the tests build it, and then its whole
 * decor view, toolbar included, is drawn into a bitmap and saved losslessly.
 */
package photoeditor.phototomoviemaker.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.ImageData;

/**
 * The start: opens the edit screen under Robolectric as the app's caller does, on the photo named
 * by -Dphoto, and writes a PNG of its window to target/screen.png. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        ImageData data = new ImageData();
        data.imagePath = new File(System.getProperty("photo")).getAbsolutePath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneImageEditAct.class)
                .putExtra("imagedataobject", data);
        View window = Robolectric.buildActivity(OneImageEditAct.class, intent).setup().get()
                .getWindow().getDecorView();
        // The decor view already has the size Robolectric gives the window, so the capture shows
        // the screen as laid out.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // Resolved against the working directory; a missing target folder makes FileOutputStream
        // throw FileNotFoundException.
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
    }
}
