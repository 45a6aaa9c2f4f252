package com.welvazo.baseilertu;

import static com.welvazo.baseilertu.AppDriver.follow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.welvazo.baseilertu.activity.Splash;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way a device does (README: the start command): the backend stand-in, then Splash,
 * the launcher activity, under Robolectric; follows the screens the app opens and prints the one it
 * lands on with its visible texts, and saves it as target/screen.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppDriver.startBackend();
        AppDriver.setUpDevice();
        Activity screen = AppDriver.launch(Splash.class);
        for (Activity next; (next = follow(15000)) != null; ) {
            System.out.println("opened " + next.getClass().getSimpleName());
            screen = next;
        }
        AppDriver.settle(500);
        System.out.println("=== screen: " + screen.getClass().getName());
        for (String text : AppDriver.screen(screen)) System.out.println("  " + text);
        for (String text : AppDriver.dialog()) System.out.println("  [dialog] " + text);
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
