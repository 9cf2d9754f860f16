/*
 * Runs the Audio505309 player screen as a user would, with Host delivering its service starts and
 * a StandInHost on StandInHost.PORT built over the stubs/www directory. After each click, menu
 * choice or clock move, host.run settles the services, so the assertions read a finished state.
 * Rows are found by list position, and long-press menus are built into a ContextMenuBuilder and
 * dispatched to onContextItemSelected. recreate rebuilds the activity while Host keeps the same
 * service instances. The ManagedDialogs shadow sends managed dialog calls to Activity's own code,
 * so a dialog shown before a rotation can be checked after it.
 */
package com.cydevia.lagujudika;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.StandInHost;

/**
 * The player screen, run as the app runs it: its services played by the Host, the stand-in web
 * host and station beside it.
 */
@RunWith(RobolectricTestRunner.class)
// A screen tall enough to lay out all four rows
@Config(qualifiers = "h800dp", shadows = ScreenTest.ManagedDialogs.class)
public class ScreenTest {
    /**
     * Robolectric keeps managed dialogs in a map of its own; a device runs Activity's own code,
     * which prepares a dialog at each show, dismisses it on remove and restores it on a recreate.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The Activity instance this shadow belongs to, which the reflector calls go to.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            // A @Direct call through the reflector runs Activity's real method instead of this
            // override, so it does not loop back here.
            return reflector(DialogCalls.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(DialogCalls.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(DialogCalls.class, activity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface DialogCalls {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    private final StandInHost web = new StandInHost(StandInHost.PORT, new File("stubs/www"));
    private final Host host = new Host();
    private ActivityController<Audio505309> controller;
    private Audio505309 screen;

    /**
     * Declared so that the field initializers may throw checked exceptions; Java requires each
     * constructor to declare what those initializers throw.
     */
    public ScreenTest() throws Exception {
    }

    @After
    public void stopWeb() {
        // Runs after every test, so the port is freed before the next test builds its own
        // StandInHost.
        web.stop();
    }

    private void launch(Intent intent) {
        // setup takes the activity through create, start, resume and visible; host.run then
        // delivers the services it started and runs their work.
        controller = Robolectric.buildActivity(Audio505309.class, intent).setup();
        screen = controller.get();
        host.run();
    }

    private void launch() {
        launch(new Intent(host.app, Audio505309.class));
    }

    /**
     * A rotation: the screen is destroyed and built again, its services go on.
     */
    private void recreate() {
        // Host keeps its services in its own map, so the rebuilt screen finds the same
        // AudioService and cache service. Only the activity is new, which is why screen is read
        // again.
        controller.recreate();
        screen = controller.get();
        host.run();
    }

    /**
     * The row that the list shows, as the screen laid it out.
     */
    private View row(int track) {
        ListView rows = screen.findViewById(R.id.recycler);
        // A ListView's children are only its laid-out rows, counted from the first visible one.
        // For track 2 with the first visible position at 0, this is child 2.
        return rows.getChildAt(track - rows.getFirstVisiblePosition());
    }

    private String rowStatus(int track) {
        return ((TextView) row(track).findViewById(R.id.track_status)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        // The click's service starts are only recorded until host.run delivers them.
        screen.findViewById(id).performClick();
        host.run();
    }

    private void playFor(long millis) {
        // Moves the main looper's clock, which drives playback and the screen's timers, then lets
        // the services catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /**
     * The titles of a track's long-press menu.
     */
    private List<String> trackMenu(int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // createContextMenu fills the builder with the items a long press would show, without
        // showing a menu.
        row(track).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void choose(int track, String entry) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(track).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item with a matching title is dispatched. If none matches, the
            // AssertionError lists the titles that were offered.
            if (menu.getItem(i).getTitle().toString().equals(entry)) {
                screen.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        throw new AssertionError(entry + " not in " + trackMenu(track));
    }

    private boolean tinted(int id, boolean active) {
        // Builds the filter the screen should have set: the toolbar theme's foreground color, or
        // its inactive form. PorterDuffColorFilter equality compares color and mode.
        int color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(screen, R.style.ToolbarTheme));
        if (!active) {
            color = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(screen, R.style.ToolbarTheme), color);
        }
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN).equals(((ImageView) screen.findViewById(id)).getColorFilter());
    }

    @Test
    public void tapPlaysPauseBlinksAndTheControlsMove() {
        launch();
        assertEquals(4, ((ListView) screen.findViewById(R.id.recycler)).getAdapter().getCount());
        row(0).performClick();
        host.run();
        assertEquals("Tone A", text(R.id.track_title));
        // The one-second track shows as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.track_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.track_playing).getVisibility());

        click(R.id.pause);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        playFor(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        playFor(500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true, to seek to 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.run();
        assertEquals(600, host.service(AudioService.class).getCurrentPosition());

        click(R.id.next);
        assertEquals("Tone E", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone A", text(R.id.track_title));

        // Moves to track 1 before the rotation, so the rebuilt list must still mark row 1 as
        // playing, and next then reaches track 2.
        click(R.id.next);
        recreate();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.track_playing).getVisibility());
        click(R.id.next);
        assertEquals("Remote Tone", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatCycleAndKeepTheirModeAfterARestart() {
        launch();
        assertTrue(tinted(R.id.indicator_shuffle, false));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(tinted(R.id.indicator_shuffle, true));
        // Repeat cycles on each tap: the first tap repeats the current song, and the second
        // repeats all songs.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

        recreate();
        assertTrue(tinted(R.id.indicator_shuffle, true) && tinted(R.id.indicator_repeat, true));
        // A MenuBuilder lets the screen's menu callbacks run directly so the checked states can be
        // read.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        // One shuffled order over all tracks
        AudioService player = host.service(AudioService.class);
        row(0).performClick();
        host.run();
        List<Integer> played = new ArrayList<>();
        // Four next taps from track 0 walk the whole shuffled order and wrap, because repeat is on
        // all. With order 2,0,3,1 the tracks played are 3, 1, 2, 0.
        for (int i = 0; i < 4; i++) {
            click(R.id.next);
            played.add(player.getPlaylist().getCurrentIndex());
        }
        List<Integer> order = player.getPlaylist().shuffleOrder;
        for (int i = 0; i < 4; i++) {
            assertEquals(order.get((order.indexOf(0) + 1 + i) % 4), played.get(i));
        }

        // Both menu items turn their mode off, which the indicators must then show as inactive.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked() && menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(tinted(R.id.indicator_shuffle, false) && tinted(R.id.indicator_repeat, false));
    }

    /**
     * The one dialog that shows: the track info, with no progress dialog left.
     */
    private Dialog infoDialog() {
        List<Dialog> showing = new ArrayList<>();
        // The shown-dialogs list keeps every dialog ever shown, dismissed ones and repeats
        // included, so only distinct dialogs that are still showing count.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && !showing.contains(dialog)) {
                showing.add(dialog);
            }
        }
        assertEquals(1, showing.size());
        return showing.get(0);
    }

    private TextView infoField(int id) {
        return infoDialog().findViewById(id);
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndTheStationSurvivesARotation() throws Exception {
        // Every data source set from a file descriptor maps to the key "asset", so the metadata
        // added under that key answers for any bundled track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[]{"asset", AudioCacheServiceTest.REMOTE}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + source);
        }
        launch();
        choose(0, "Track info");
        assertEquals("Tone A", infoField(R.id.title_text).getText().toString());
        assertEquals("Artist of asset", infoField(R.id.artist_text).getText().toString());
        // No album metadata was added, so the album row is hidden.
        assertEquals(View.GONE, infoField(R.id.album_text).getVisibility());
        infoDialog().dismiss();

        // Track 2's info is requested, and then track 1 plays and the screen rotates. The dialog
        // must come back on the new screen with track 2's artist, while the title shows Tone E.
        choose(2, "Track info");
        row(1).performClick();
        host.run();
        recreate();
        assertEquals(screen, infoDialog().getOwnerActivity());
        assertEquals("Artist of " + AudioCacheServiceTest.REMOTE, infoField(R.id.artist_text).getText().toString());
        assertEquals("Tone E", text(R.id.track_title));
        infoDialog().dismiss();

        // Reading from the stream keeps one listener connected while the station's info is
        // fetched, so the dialog reports one listener.
        try (InputStream listening = new URL("http://localhost:8642/stream").openStream()) {
            listening.read(new byte[100]);
            choose(3, "Track info");
        }
        String station = infoField(R.id.shoutcast_text).getText().toString();
        assertTrue(station, station.contains("Listeners: 1 (1 unique)") && station.contains("Bitrate: 64 kbps"));
        infoDialog().dismiss();

        // With the server stopped, fetching the station's info fails, and the screen shows a toast
        // instead of a dialog.
        web.stop();
        choose(3, "Track info");
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The default sound of the type is a copy of the asset.
     */
    private boolean holds(int type, String asset) throws IOException {
        // Reads the system's current default sound of this type and compares its bytes with the
        // asset's bytes.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (InputStream track = host.app.getAssets().open(asset);
             InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
            return Arrays.equals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aTrackBecomesASystemSoundThroughThePermissionPaths() throws Exception {
        launch();
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // An errored write-settings op makes the screen ask for that access before anything else.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        choose(1, "Set as ringtone");
        // Writing system settings is asked for first
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        // The dialog's positive button starts the system's write-settings screen for a result. The
        // test then allows the op and returns RESULT_OK as if the user had granted it.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 is the code that the screen's storage permission request is answered with
        // here.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertTrue(holds(RingtoneManager.TYPE_RINGTONE, "tone_e.wav"));

        // With both permissions now held, these choices apply directly, and the two sounds come
        // from the same asset.
        choose(0, "Set as notification sound");
        choose(0, "Set as alarm sound");
        assertTrue(holds(RingtoneManager.TYPE_NOTIFICATION, "tone_a.wav") && holds(RingtoneManager.TYPE_ALARM, "tone_a.wav"));

        // Track 3 is the live stream, which is refused with a toast.
        choose(3, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        launch();
        choose(0, "Share");
        // A track's share text is "Listening to " plus its title. Sharing what is playing also
        // appends a web track's URL.
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(2).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote Tone " + AudioCacheServiceTest.REMOTE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadCancelAndDeleteFromTheTrackMenu() {
        launch();
        // The live stream offers no download, and track 2's download finishes within choose's
        // host.run.
        assertFalse(trackMenu(3).contains("Download"));
        choose(2, "Download");
        assertEquals("Downloaded", rowStatus(2));
        choose(2, "Delete download");
        // With the file deleted, the row shows the track's description again.
        assertEquals("A tone downloaded or streamed from the web host", rowStatus(2));

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(2).createContextMenu(menu);
        // Download is selected without host.run, so its work has not run when the menu is built
        // again, now offering Cancel download. choose's one host.run then handles both.
        screen.onContextItemSelected(menu.getItem(trackMenu(2).indexOf("Download")));
        choose(2, "Cancel download");
        assertEquals("Download cancelled", rowStatus(2));

        choose(2, "Download and play");
        AudioService player = host.service(AudioService.class);
        // After Download and play, the track plays from the downloaded file rather than streaming.
        assertTrue(player.isPlaying() && !player.isStreaming());
        assertEquals("Remote Tone", text(R.id.track_title));

        // A screen that starts again finds the file gone from the storage
        new File(host.service(AudioCacheService.class).getItemPath(AudioCacheServiceTest.REMOTE)).delete();
        recreate();
        assertEquals("A tone downloaded or streamed from the web host", rowStatus(2));
    }

    @Test
    public void refreshSettingsAndAutoPlay() {
        // The listener is registered before launch, and cleared after it, so only the expansion
        // from the refresh is counted.
        List<Intent> expanded = host.listen("com.cydevia.lagujudika.Audio505309.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        // The AutoPlayTrack extra makes the screen start track 1 as it opens.
        launch(new Intent(host.app, Audio505309.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Tone E", text(R.id.track_title));
        assertTrue(host.service(AudioService.class).isPlaying());

        expanded.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals(1, expanded.size());
        assertEquals(4, ((ListView) screen.findViewById(R.id.recycler)).getAdapter().getCount());

        shadowOf(screen).clickMenuItem(R.id.settings);
        // The settings menu item opens AndromoPreferencesActivity.
        assertEquals(AndromoPreferencesActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
