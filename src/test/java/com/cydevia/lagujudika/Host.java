package com.cydevia.lagujudika;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plays the system's part, which Robolectric only records: runs each started service through one
 * instance per service class, answers the app's binds with that instance's binder, and runs the
 * main looper, the IntentService loopers and the AsyncTasks until nothing is left. It also stands
 * in for the device, whose storage is mounted and whose shared media store keeps its rows and
 * files, and for the decoder: every media source is a one-second track unless a test says otherwise.
 */
final class Host {
    /**
     * Tests idle the clock by this much to end a track.
     */
    static final int TRACK_MILLIS = 1000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Looper> workers = new ArrayList<>();
    private final PausedExecutorService asyncTasks = new PausedExecutorService();
    /**
     * Compared by FilterComparison: action, data, type, component and categories count; extras do
     * not.
     */
    private final Set<Intent.FilterComparison> bindOnlyIntents = new HashSet<>();
    /**
     * Registered under the media store authority, so the app's MediaStore calls reach this
     * provider.
     */
    final Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    private int startId;

    Host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Each test is a new process: the app's static state starts empty
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio505309_PlaylistManager.setCurrentPlaylist(null);
        // A preparation delay of 0 lets prepare finish without waiting on the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks queue here instead of running, so run() decides when they execute.
        ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
        // Binds are answered before the app first binds; the START and cache intents are only
        // bound, while PLAY is bound and also started.
        answerBind(new Intent("com.cydevia.lagujudika.audio.action.START", null, app, AudioService.class), true);
        answerBind(new Intent("com.cydevia.lagujudika.audio.action.PLAY", null, app, AudioService.class), false);
        answerBind(new Intent(app, AudioCacheService.class), true);
    }

    /**
     * The one instance of a service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate once; every later start reuses this controller, so the
            // service keeps its state.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
            if (controller.get() instanceof IntentService) {
                // The worker thread waits for run(), as a busy system would make it wait
                Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(worker).pause();
                // run() drains each looper in this list.
                workers.add(worker);
            }
        }
        return (T) controller.get();
    }

    /**
     * Robolectric records a bind as a start too: a bind-only intent is never delivered as a start.
     */
    private void answerBind(Intent intent, boolean bindOnly) {
        if (bindOnly) {
            bindOnlyIntents.add(new Intent.FilterComparison(intent));
        }
        // Creating the service here makes onBind answer with the same instance that later receives
        // the starts.
        Service service = service(classOf(intent));
        // This binder is returned to every bind with an equal intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /**
     * Takes the class from the intent's explicit component; an intent without one fails with a
     * NullPointerException.
     */
    private static Class<? extends Service> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The shared media store: a row of values and a file per entry.
     */
    static final class Media extends ContentProvider {
        final Map<Long, ContentValues> rows = new HashMap<>();
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids start at 1 and are never reused, even after a delete.
            rows.put(++lastId, values);
            return ContentUris.withAppendedId(uri, lastId);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // An unknown id removes nothing and reports 0 rows.
            return rows.remove(ContentUris.parseId(uri)) != null ? 1 : 0;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row != null ? row.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Each row's file is in the cache dir named by its id, e.g. media3 for id 3; opening
            // it does not look at the rows.
            File file = new File(getContext().getCacheDir(), "media" + ContentUris.parseId(uri));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Collects the local broadcasts of the given actions, in order.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no categories matches anyway; DEFAULT is added so intents sent with it
        // match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kept in delivery order; the list is shared with the caller and never copied.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Delivers the recorded starts and runs every looper and task until nothing is left.
     */
    void run() {
        // Passes repeat until one finds nothing to deliver or run, since each kind of work can
        // queue the others.
        boolean busy = true;
        while (busy) {
            // The main looper goes first so the starts it queues are recorded before they are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent start;
            // Reset on each pass: the duplicate check compares only consecutive records.
            Intent previous = null;
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                // A start and a bind of one intent object are recorded twice: deliver it once
                if (start != previous && !bindOnlyIntents.contains(new Intent.FilterComparison(start))) {
                    // Creates the service on its first start, pausing its worker if it is an
                    // IntentService.
                    service(classOf(start));
                    // Start ids grow across all services from 1; flags are always 0.
                    services.get(classOf(start)).withIntent(start).startCommand(0, ++startId);
                    busy = true;
                }
                previous = start;
            }
            for (Looper worker : workers) {
                if (!shadowOf(worker).isIdle()) {
                    // A worker's work may post to the main looper, so another pass follows.
                    shadowOf(worker).idle();
                    busy = true;
                }
            }
            // The AsyncTasks' thread runs last, once the main looper and the services are idle
            if (!busy && asyncTasks.hasQueuedTasks()) {
                // Their completions post to the main looper, which the next pass idles.
                asyncTasks.runAll();
                busy = true;
            }
        }
    }
}
