package com.music.sharrymannsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the system's part under Robolectric, which runs no service by itself: creates each
 * service once, hands the bound ones' binders to bindService, delivers every started intent to
 * its service and runs the worker threads and background tasks until nothing new was started.
 */
final class SystemHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Background tasks queue here and run only inside run(), so the tests decide when they finish.
     */
    final PausedExecutorService tasks = new PausedExecutorService();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric records bindService intents as started; the system starts nothing for them. */
    private final List<Intent> bindOnly = new ArrayList<>();
    /**
     * Each delivered start gets a new, increasing startId, as the system gives.
     */
    private int startId;
    /** The controller of the activity that launch() started. */
    ActivityController<? extends Activity> controller;

    SystemHost() {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // START and cache-service intents are only bound. PLAY intents are bound and also
        // delivered when started.
        bindOnly.add(bindable(AudioService.class, "com.music.sharrymannsongs.audio.action.START"));
        bindable(AudioService.class, "com.music.sharrymannsongs.audio.action.PLAY");
        bindOnly.add(bindable(AudioCacheService.class, null));
    }

    /** Hands the service's binder to bindService calls made with an intent of that action. */
    private Intent bindable(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, cls), service(cls.getName()).onBind(intent));
        return intent;
    }

    /** The one instance of the named service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        // One instance per class name, created on first lookup.
        return (T) services.computeIfAbsent(className, n -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(n)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }).get();
    }

    /** Starts the manifest's launcher activity as a launcher does, then lets the services run. */
    Activity launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first launcher activity of the package; get(0) throws if the manifest has none.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app, info.activityInfo.name);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(cls, intent).setup();
        run();
        return controller.get();
    }

    /** Writes the saved playlist that the app loads at its start in place of the shipped one. */
    void savePlaylist(String json) throws IOException {
        try (OutputStream out = app.openFileOutput("Audio469150_playlist.json", Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The texts of the shown text views below the given view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view hides its whole subtree. Empty texts are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The item titles of a context menu that the system shows as a dialog. */
    static List<String> menuItems(AlertDialog menu) {
        ListAdapter items = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }

    /** Delivers started intents and runs workers, tasks and the main looper until all is quiet. */
    SystemHost run() {
        // The limit of 100 rounds turns services that keep starting each other into an exception
        // instead of a hang.
        for (int round = 0; round < 100; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                final Intent started = intent;
                // A bind-only intent is still counted as busy, but it is never delivered as a
                // start.
                if (bindOnly.stream().anyMatch(i -> i.filterEquals(started))) {
                    continue;
                }
                String className = intent.getComponent().getClassName();
                service(className);
                services.get(className).withIntent(intent).startCommand(0, ++startId);
            }
            // Worker loopers run before the main looper, so their posted results are delivered in
            // this same round.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            busy |= tasks.runAll() > 0;
            shadowOf(Looper.getMainLooper()).idle();
            // The main looper may have started more services, so those are checked before
            // settling.
            if (!busy && shadowOf(app).peekNextStartedService() == null) {
                return this;
            }
        }
        throw new IllegalStateException("services never settled");
    }
}
