// Stands in for the Android support library (no registry serves it here): a small working
// replacement with only the members this app calls.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Broadcasts intents to receivers registered in this process only. Delivery is posted to the main
 * looper, so a sender may call from any thread and receivers always run on the main thread.
 */
public final class LocalBroadcastManager {

    private static final Object LOCK = new Object();
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler;
    private final List<ReceiverRecord> receivers = new ArrayList<>();

    private static final class ReceiverRecord {
        final BroadcastReceiver receiver;
        final IntentFilter filter;
        volatile boolean dead;

        ReceiverRecord(BroadcastReceiver receiver, IntentFilter filter) {
            this.receiver = receiver;
            this.filter = filter;
        }
    }

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /** The one instance of the context's application; a new application gets a new one. */
    public static LocalBroadcastManager getInstance(Context context) {
        synchronized (LOCK) {
            Context app = context.getApplicationContext();
            if (app == null) {
                app = context;
            }
            // A new application context replaces the instance and its receivers; the library keeps
            // one instance per process.
            if (instance == null || instance.appContext != app) {
                instance = new LocalBroadcastManager(app);
            }
            return instance;
        }
    }

    /** Registers a receiver for the intents the filter matches. */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (receivers) {
            receivers.add(new ReceiverRecord(receiver, filter));
        }
    }

    /** Removes every registration of the receiver; broadcasts not yet delivered to it are dropped. */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        synchronized (receivers) {
            for (int i = receivers.size() - 1; i >= 0; i--) {
                ReceiverRecord record = receivers.get(i);
                if (record.receiver == receiver) {
                    record.dead = true;
                    receivers.remove(i);
                }
            }
        }
    }

    /**
     * Queues the intent for every registered receiver whose filter matches it.
     *
     * @return true when at least one receiver matched
     */
    public boolean sendBroadcast(Intent intent) {
        final String action = intent.getAction();
        final String type = intent.resolveTypeIfNeeded(appContext.getContentResolver());
        final String scheme = intent.getScheme();
        final List<ReceiverRecord> matched = new ArrayList<>();
        synchronized (receivers) {
            for (ReceiverRecord record : receivers) {
                if (record.filter.match(action, type, scheme, intent.getData(),
                        intent.getCategories(), "LocalBroadcastManager") >= 0) {
                    matched.add(record);
                }
            }
        }
        if (matched.isEmpty()) {
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ReceiverRecord record : matched) {
                    if (!record.dead) {
                        record.receiver.onReceive(appContext, intent);
                    }
                }
            }
        });
        return true;
    }
}
