/*
 * Opens the launcher, or the screen named by the screen property, the way a tap from the launcher
 * would. It then presses the control named by the control property, prints every visible non-empty
 * text, and writes a PNG of the window. AppHost must be started before the first activity is built
 * and stopped at the end, because the screens bind to the services it creates. runServices runs
 * after opening and again after the press, so that service work and broadcasts reach the screen
 * before it is read or drawn.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, its host, as Android would: the launcher first, then the screen
 * whose title is -Dscreen (if given), presses the control whose id is named by -Dcontrol (if
 * given), prints the texts on screen and saves a screenshot as target/screenshot.png. AppHost
 * runs the services and the stub server as Android and the network would.
 * Not part of the normal test run; see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    @Test
    public void run() throws Exception {
        AppHost.start();
        String screen = System.getProperty("screen", "");
        Activity shown;
        if (screen.isEmpty()) {
            shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        else {
            // launch returns the intent that the launcher started; the screen class comes from its
            // component, so any screen listed by the launcher can be opened.
            Intent started = AppHost.launch(screen);
            shown = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class),
                    started).setup().get();
        }
        // Lets the services that the new screen started run, and lets their broadcasts arrive,
        // before any control is pressed.
        AppHost.runServices();
        String control = System.getProperty("control", "");
        if (!control.isEmpty()) {
            // getIdentifier gives 0 for a name that is not an id of the app; the null check below
            // then reports the name.
            int id = shown.getResources().getIdentifier(control, "id", shown.getPackageName());
            View view = shown.findViewById(id);
            if (view == null) {
                throw new IllegalArgumentException("No control " + control + " on screen");
            }
            view.performClick();
        }
        // Runs what the press started so the texts and the screenshot show its outcome.
        AppHost.runServices();
        System.out.println("== " + shown.getTitle());
        printTexts(shown.getWindow().getDecorView());
        View root = shown.getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid-out window still gives
        // a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        AppHost.stop();
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE, whether GONE or INVISIBLE, is
     * skipped along with everything under it. Buttons are printed too, since they are TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
