package com.cydevia.lagujudika;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import host.StandInHost;

/**
 * Starts the app in Robolectric as the host runs it: the launcher activity from the manifest, its
 * services run by the Host, the stand-in web host and station beside it. Prints what the screen
 * shows and writes target/screenshot.png. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandInHost web = new StandInHost(StandInHost.PORT, new File("stubs/www"));
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The launcher is read from the manifest's launch intent, so renaming it needs no change
        // here; asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the decor view is laid out and has a
        // size before it is drawn.
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        host.run();
        System.out.println(describe(screen));

        View window = screen.getWindow().getDecorView();
        // A zero width or height here would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        web.stop();
    }

    /**
     * The screen's title, its rows and the state of its controls, as text.
     */
    static String describe(Activity screen) {
        StringBuilder text = new StringBuilder("Title: " + screen.getTitle() + "\n");
        ListView rows = screen.findViewById(R.id.recycler);
        // Rows are bound afresh through the adapter with no view to reuse, so every track is
        // listed, including rows off screen.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // A visible track_playing view marks the row with "> "; other rows get two spaces so
            // names stay aligned.
            text.append(row.findViewById(R.id.track_playing).getVisibility() == View.VISIBLE ? "> " : "  ")
                    .append(((TextView) row.findViewById(R.id.track_name)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.track_status)).getText()).append('\n');
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        text.append("Now playing: ").append(((TextView) screen.findViewById(R.id.track_title)).getText())
                .append("\nTime: ").append(((TextView) screen.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) screen.findViewById(R.id.time_total)).getText())
                .append("\nSeek bar: ").append(seekBar.isEnabled() ? "enabled" : "disabled")
                .append("\nShown: ").append(screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause");
        return text.toString();
    }
}
