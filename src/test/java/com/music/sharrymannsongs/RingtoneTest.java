/*
 * Drives a track's context menu under Robolectric. Picking the ringtone, notification or alarm
 * item must start the ringtone service only once the write-settings and storage permissions are
 * settled, and the chosen system sound must then read back the track's bytes. setUp starts a local
 * HTTP server that serves SONG at /song.mp3 and 404 for any other path. It saves a five-track
 * playlist that points at that server and records every broadcast the service sends in answers.
 * Each test launches through SystemHost, opens a row's menu with menu and picks an item with pick.
 * It answers dialogs with click or grantStorage, then calls host.run so that started services and
 * their workers finish before assertSet checks the newest answer. The share tests check the
 * plain-text send intent built from whichever track fields are present.
 */
package com.music.sharrymannsongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Context menu: a track as ringtone, notification or alarm sound, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Served as the body of /song.mp3, so a sound set from the http track must read back exactly
     * these bytes through the content resolver.
     */
    private static final byte[] SONG = "ID3 song bytes".getBytes(StandardCharsets.UTF_8);
    /**
     * These labels must equal the context menu's item titles exactly, because pick looks them up
     * with contains and indexOf.
     */
    private static final String RINGTONE = "Set as ringtone";
    private static final String NOTIFICATION = "Set as notification sound";
    private static final String ALARM = "Set as alarm sound";

    private SystemHost host;
    private HttpServer server;
    private String base;
    /**
     * Holds each RINGTONE_SET or ERROR broadcast in arrival order; assertSet removes the last one,
     * so a test that sets two sounds checks them newest first.
     */
    private final List<Intent> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is why base is built from the server's
        // address after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only /song.mp3 exists, so /gone.mp3 and /untitled.mp3 answer 404, which makes
            // fetching Lost song fail.
            boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
            // A length of -1 sends no body with the 404, and writing the empty array below adds
            // nothing to it.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? SONG : new byte[0]);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        host = new SystemHost();
        // Five tracks in menu order: a bundled asset, a fully tagged http file, a live stream, an
        // http file with only an album that answers 404, and an http file with no title and only a
        // year; the fields present decide both the menu checks and the share texts.
        String json = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"Audio469150/playlist_0\","
                + "\"folder\":\"Audio469150\",\"currentIndex\":0,\"tracks\":["
                + "{\"uri\":\"tone_a.wav\",\"title\":\"Bundled tone\",\"trackType\":\"ASSET\"},"
                + "{\"uri\":\"" + base + "/song.mp3\",\"title\":\"Second song\",\"artist\":\"Shelly\","
                + "\"album\":\"Black Hawk\",\"year\":\"1959\",\"trackType\":\"FILE\"},"
                + "{\"uri\":\"" + base + "/live\",\"title\":\"Live radio\",\"trackType\":\"LIVE_STREAM\"},"
                + "{\"uri\":\"" + base + "/gone.mp3\",\"title\":\"Lost song\",\"album\":\"Takes\","
                + "\"trackType\":\"FILE\"},"
                + "{\"uri\":\"" + base + "/untitled.mp3\",\"year\":\"1960\",\"trackType\":\"FILE\"}]}";
        // Written before any host.launch, since the app reads the saved playlist when it starts.
        host.savePlaylist(json);
        // Mounted by default; one test switches to read-only to check that the alarm is refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // CATEGORY_DEFAULT lets broadcasts that carry that category match as well; intents with no
        // category match the filter either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the application rather than an activity, so answers still arrive after an
        // activity is recreated.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopped with no delay so the next test's server starts on its own fresh port.
        server.stop(0);
    }

    @Test
    public void setsABundledAndAnHttpTrackAsSystemSounds() throws Exception {
        // Write-settings starts out denied, so the ringtone pick has to go through the explanation
        // dialog and the system settings screen.
        allowWriteSettings(false);
        Activity activity = host.launch();
        ShadowActivity shadow = shadowOf(activity);

        pick(menu(activity, "Bundled tone"), RINGTONE);
        click(activity.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        // The settings screen is opened for this package only, through its package: data URI.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), screen.intent.getDataString());
        // Allowed before the result is delivered, as the settings screen would leave it, so the
        // recheck after the result passes.
        allowWriteSettings(true);
        shadow.receiveResult(screen.intent, Activity.RESULT_OK, null);
        // The storage request comes only after the settings screen has returned, so grantStorage
        // has to follow receiveResult.
        grantStorage(activity, true);
        host.run();
        // The ringtone must hold the bundled asset's exact bytes.
        assertArrayEquals(tone(), assertSet(RingtoneManager.TYPE_RINGTONE));

        // Both permissions are now held, so the alarm pick goes straight to the service with no
        // dialog before host.run.
        pick(menu(activity, "Second song"), ALARM);
        host.run();
        assertArrayEquals(SONG, assertSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesLiveStreamsMissingStorageAndRingtonesWithoutAPhone() throws Exception {
        // Storage is granted up front, so only the checks under test can refuse a pick.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity activity = host.launch();

        pick(menu(activity, "Live radio"), NOTIFICATION);
        // Refused before any service start, and the toast names the kind of sound.
        assertRefused("A live stream can't be set as the notification sound.");

        AlertDialog menu = menu(activity, "Bundled tone");
        // The phone type changes after this menu was built, so the old menu still offers the
        // ringtone item and picking it must be refused with the no-phone toast.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(menu, RINGTONE);
        assertRefused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));
        // A menu built after the change no longer offers the ringtone item.
        assertFalse(SystemHost.menuItems(menu(activity, "Bundled tone")).contains(RINGTONE));
        // That fresh menu is still the latest dialog; the notification sound is still allowed
        // without a phone.
        pick(ShadowAlertDialog.getLatestAlertDialog(), NOTIFICATION);
        host.run();
        assertSet(RingtoneManager.TYPE_NOTIFICATION);

        // Read-only storage counts as unavailable, so the alarm is refused with a toast and no
        // service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        pick(menu(activity, "Bundled tone"), ALARM);
        assertRefused("Unable to set the alarm sound: storage isn't available.");
    }

    @Test
    public void aDeclinedPermissionDropsThePendingRequest() throws Exception {
        allowWriteSettings(false);
        Activity activity = host.launch();
        ShadowActivity shadow = shadowOf(activity);
        String askSettings = activity.getString(R.string.write_settings_permission_request);

        pick(menu(activity, "Bundled tone"), RINGTONE);
        // Declining the explanation must not open the settings screen.
        click(askSettings, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadow.getNextStartedActivityForResult());
        pick(menu(activity, "Bundled tone"), RINGTONE);
        click(askSettings, DialogInterface.BUTTON_POSITIVE);
        Intent screen = shadow.getNextStartedActivityForResult().intent;
        // A cancelled settings screen, with the permission still off, must neither ask for storage
        // nor start the service.
        shadow.receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getLastRequestedPermission());
        // null checks only that no service started, without any toast text.
        assertRefused(null);

        allowWriteSettings(true);
        pick(menu(activity, "Bundled tone"), NOTIFICATION);
        // With write-settings now allowed, the notification pick reaches the storage request;
        // denying it must leave nothing started.
        grantStorage(activity, false);
        assertRefused(null);

        // From here the app shows its own storage explanation before asking the system.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        String askStorage = activity.getString(R.string.file_save_permission_request);
        // Kept so the negative button below can be shown to make no new system request.
        ShadowActivity.PermissionsRequest denied = shadow.getLastRequestedPermission();
        pick(menu(activity, "Bundled tone"), ALARM);
        click(askStorage, DialogInterface.BUTTON_NEGATIVE);
        // Still the same request object, so declining the explanation asked the system for
        // nothing.
        assertEquals(denied, shadow.getLastRequestedPermission());
        pick(menu(activity, "Bundled tone"), ALARM);
        click(askStorage, DialogInterface.BUTTON_POSITIVE);
        grantStorage(activity, true);
        host.run();
        assertSet(RingtoneManager.TYPE_ALARM);
        // Only the alarm was set: the ringtone and notification requests dropped earlier left no
        // system setting behind.
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.RINGTONE));
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void aRequestAnsweredAfterTheScreenTurnedStillSetsTheSound() throws Exception {
        Activity activity = host.launch();
        pick(menu(activity, "Second song"), ALARM);
        // The storage request is made by the first activity instance.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // recreate replaces that instance, so the pending alarm request has to survive into the
        // new one for the answer below to set it.
        activity = host.controller.recreate().get();
        host.run();
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The answer is delivered to the new instance with the old request's code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.run();
        assertArrayEquals(SONG, assertSet(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void replacesAnOlderCopyAndReportsATrackThatCannotBeFetched() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Activity activity = host.launch();
        // Picking the same notification twice makes the second copy replace the first, leaving one
        // media store row for tone_a.wav.
        pick(menu(activity, "Bundled tone"), NOTIFICATION);
        pick(menu(activity, "Bundled tone"), NOTIFICATION);
        host.run();
        assertArrayEquals(tone(), assertSet(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(1, rows("tone_a.wav"));

        // Cleared so the size check below counts only the failing alarm's broadcasts.
        answers.clear();
        pick(menu(activity, "Lost song"), ALARM);
        host.run();
        assertEquals(1, answers.size());
        assertEquals(SetRingtoneService.BROADCAST_ERROR, answers.get(0).getAction());
        // The error text carries the HTTP status and the full URL that answered 404.
        assertEquals("Unable to copy the track: HTTP 404 for " + base + "/gone.mp3",
                answers.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // A failed fetch leaves no media store row and no alarm setting.
        assertEquals(0, rows("gone.mp3"));
        assertNull(Settings.System.getString(host.app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void sharesWhatIsPlayingOnATrack() throws Exception {
        Activity activity = host.launch();
        // The title comes first, then artist, album and year inside parentheses, then the track's
        // URI.
        assertEquals("Listening to Second song (Shelly, Black Hawk, 1959) " + base + "/song.mp3",
                share(activity, "Second song"));
    }

    @Test
    public void describesATrackByTheFieldsItHas() throws Exception {
        Activity activity = host.launch();
        // The bundled asset has no other fields, so the text gets no parentheses and no URI.
        assertEquals("Listening to Bundled tone", share(activity, "Bundled tone"));
        // With only the album present, the parentheses hold just the album.
        assertEquals("Listening to Lost song (Takes) " + base + "/gone.mp3", share(activity, "Lost song"));
        // An untitled track's row shows its URI, so menu finds the row by the URI and the text is
        // the URI alone.
        assertEquals("Listening to " + base + "/untitled.mp3", share(activity, base + "/untitled.mp3"));
    }

    /**
     * Returns the shared text after checking that the Share item started a plain-text ACTION_SEND.
     */
    private String share(Activity activity, String row) {
        pick(menu(activity, row), "Share");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The system settings screen grants or revokes the app-op behind Settings.System.canWrite. */
    private void allowWriteSettings(boolean allowed) {
        // The mode is set for this process's uid and package name.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Answers the storage permission request as the system does: the permission screen's result
     * reaches onRequestPermissionsResult through the activity's result dispatch.
     */
    private void grantStorage(Activity activity, boolean granted) {
        // Fails unless the last request asked for exactly the storage permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The permission state changes before the result is delivered, so a check made while
        // handling the result sees the same answer.
        if (granted) {
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        }
        // The request appears as a permission screen started for a result, and feeding its result
        // back is what reaches the activity.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getAction());
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** The service answered RINGTONE_SET for the type; returns the audio the system now has for it. */
    private byte[] assertSet(int type) throws Exception {
        // Takes the newest answer off the list, so each call checks one set sound.
        Intent answer = answers.remove(answers.size() - 1);
        // The error extra serves as the assertion message, so an ERROR broadcast fails with the
        // service's reason.
        assertEquals(answer.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE),
                SetRingtoneService.BROADCAST_RINGTONE_SET, answer.getAction());
        assertEquals(type, answer.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The URI in the broadcast must equal what RingtoneManager now reports as the default for
        // that type.
        assertEquals(Uri.parse(answer.getStringExtra(SetRingtoneService.EXTRA_RINGTONE_URI)), uri);
        // Read through the content resolver, so the bytes are those of the stored copy.
        try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private byte[] tone() throws Exception {
        // The same asset the playlist names as tone_a.wav, read straight from the package.
        try (InputStream in = host.app.getAssets().open("Audio469150/tone_a.wav")) {
            return in.readAllBytes();
        }
    }

    /** The media store's rows of that file name. */
    private int rows(String name) {
        // Counted on the primary external audio volume by display name, so a duplicate copy would
        // give 2.
        try (Cursor rows = host.app.getContentResolver().query(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null,
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {name}, null)) {
            return rows.getCount();
        }
    }

    /** No service was started; the toast, when given, says why. */
    private void assertRefused(String toast) {
        // Peeking leaves the queue intact for any later host.run.
        assertNull(shadowOf(host.app).peekNextStartedService());
        // A null toast skips the text check, for refusals where only the missing service start is
        // checked.
        if (toast != null) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
    }

    private void click(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is compared first, so a wrong dialog fails before any button is pressed.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Idles the main looper so work posted by the click has run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the track's row: the system shows its context menu as a dialog. */
    private static AlertDialog menu(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Keeping only the item_title view skips other views with the same text; get fails if no
        // row shows it.
        View title = found.stream().filter(v -> v.getId() == R.id.item_title).findFirst().get();
        // The row, the title's parent, takes the long press that opens the context menu.
        assertTrue(((View) title.getParent()).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(AlertDialog menu, String label) {
        assertTrue(SystemHost.menuItems(menu).contains(label));
        // Looked up by title, so the order of items in the menu does not matter.
        shadowOf(menu).clickOnItem(SystemHost.menuItems(menu).indexOf(label));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
