// Stand-in for the Android Support Library's LocalBroadcastManager (not served here): in-process
// broadcasts, delivered on the main looper.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LocalBroadcastManager {

    private static final Object INSTANCE_LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        Registration(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /** One manager per application context, so one per process. */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (INSTANCE_LOCK) {
            Context app = context.getApplicationContext();
            // Falls back to the given context when it has no application context; the library
            // passes getApplicationContext() as is.
            if (app == null) {
                app = context;
            }
            // Any other application context replaces the stored manager and with it all
            // registrations; the library keeps its first instance for the life of the process.
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (registrations) {
            registrations.add(new Registration(receiver, filter));
        }
    }

    /** Removes every registration of the receiver; pending deliveries to it are dropped. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (registrations) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                if (r.receiver == receiver) {
                    r.dead = true;
                    it.remove();
                }
            }
        }
    }

    /** Queues the intent for every matching receiver; returns true if any matched. */
    public boolean sendBroadcast(final Intent intent) {
        String action = intent.getAction();
        String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        String scheme = intent.getScheme();
        final List<Registration> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Registration r : registrations) {
                if (r.filter.match(action, type, scheme, intent.getData(), intent.getCategories(),
                        "LocalBroadcastManager") >= 0) {
                    targets.add(r);
                }
            }
        }
        if (targets.isEmpty()) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Registration r : targets) {
                    if (!r.dead) {
                        r.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
