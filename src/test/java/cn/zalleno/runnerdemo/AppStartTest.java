/*
 * Launches the app the way the home screen does and checks the screen it opens. The launch intent
 * must name MainActivity, and the built activity must show the app's status message and the seeded
 * draft text. The test then renders the decor view into a bitmap and writes it out as a PNG.
 * collectTexts walks the view tree depth-first and gathers every visible, non-empty TextView text,
 * one per line, so the screen contents can be printed and searched.
 */
package cn.zalleno.runnerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testsupport.StubServer;

/**
 * The start: the launcher intent of the installed app opens MainActivity on RunnerApp. This is
 * also the README's start command; it prints what the screen shows and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @BeforeClass public static void server() { StubServer.start(); }

    @Test public void launcherOpensMainActivityWithSeededDrafts() throws Exception {
        RunnerApp app = (RunnerApp) RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry; if the app declares none, this is
        // null and the next line throws.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its views are
        // attached before their texts and size are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        StringBuilder screen = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), screen);
        System.out.println("== MainActivity shows:\n" + screen);
        // This is a substring check on the joined text, so it passes only if some visible TextView
        // shows the status message.
        assertTrue(screen.toString().contains(app.statusMessage));
        assertTrue(activity.draftView.getText().toString().contains("示例取货点"));
        View root = activity.getWindow().getDecorView();
        // The size is taken from the laid-out decor view; createBitmap throws if either dimension
        // is zero.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Under GraphicsMode NATIVE, draw fills the bitmap with real pixels.
        root.draw(new Canvas(shot));
        // The path is relative to the working directory; if target/ is missing, FileOutputStream
        // throws.
        File file = new File("target/screenshot-main.png");
        // PNG is lossless, so the quality argument 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(file)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("== screenshot: " + file.getAbsolutePath());
    }

    static void collectTexts(View view, StringBuilder out) {
        // Buttons are TextViews too, so their labels are collected. Only the view's own visibility
        // is checked, not its parents'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        // Children are visited in index order, which fixes the order of lines in the output.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectTexts(((ViewGroup) view).getChildAt(i), out);
    }
}
