/*
 * Sets box's mode and first level before connected(), then sleeps two seconds and calls settle()
 * before reading anything back. Every value printed therefore shows the state after that wait: the
 * icons, the mode, the seek bar, the toasts shown so far and box's frame count. The decor view is
 * drawn last.
 */
package com.ixnetor.speedaas.yuanhujingdu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Toast;

import com.ixnetor.speedaas.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host, Robolectric: a phone with Bluetooth and GPS on and the permissions
 * granted, MainApplication and MainActivity as the manifest declares them, the controller stand-in
 * in range. Prints what the screen shows and writes target/start.png. Run by the README's start
 * command, not by the test command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        box.mode = 1;
        box.levels[0] = 3;
        connected();
        Thread.sleep(2000);
        settle();
        int bluetooth = icon(R.id.btn_bluetooth);
        // Any drawable other than these two is printed as off.
        System.out.println("Bluetooth icon: " + (bluetooth == R.drawable.ic_bluetooth_connected ? "connected"
                : bluetooth == R.drawable.ic_bluetooth_scan ? "scanning" : "off") + ", MAC " + activity.currentMac);
        System.out.println("Mode: " + activity.mode + ", level " + activity.seekBar.getProgress() + ", power system "
                + (icon(R.id.iv_mode) == R.drawable.ic_r ? "R" : "P"));
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        System.out.println("Frames written: " + box.written);
        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view's laid-out size; createBitmap throws if the width or height is
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path is resolved against the working directory, and FileOutputStream throws
        // if the target folder does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
