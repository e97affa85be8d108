/*
 * Runs the app as Android would: it starts a Host and prints its output and an invite link, then
 * builds the activity the manifest names as launcher. If that activity finishes after starting
 * another, it builds that one instead, draws its window into target/screen.png and prints each
 * text on it. The finally block stops the Host even when launching or drawing fails.
 */
package de.norvodor.teamchat.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (README), not a test: plays Android's part. It starts stubs/server.py, launches the
 * manifest's launcher activity, follows what it opens, saves the screen as target/screen.png and
 * prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {
    @Test public void start() throws Exception {
        Host host = new Host();
        host.output.forEach(System.out::println);
        System.out.println("invite: https://chat.teamhub.example/invite#" + host.invite);
        try {
            Intent launch = Host.context().getPackageManager().getLaunchIntentForPackage(Host.context().getPackageName());
            // The class is found by name from the launch intent, so the manifest alone decides
            // which activity starts.
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Follows only one hop, and only when the launcher closed itself after starting
            // another activity.
            if (activity.isFinishing() && next != null)
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            Host.waitFor(() -> true);
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's size, which the qualifiers in the Config
            // annotation fix at 400 by 800 dp.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
            // Newlines become " / " so each text prints on one line.
            for (String text : Host.texts(screen, new ArrayList<>())) System.out.println("  " + text.replace("\n", " / "));
        } finally {
            host.stop();
        }
    }
}
