/*
 * Runs every screen in AppHost.TEMPLATE_SCREENS through setting a playlist track as the default
 * ringtone, notification sound or alarm sound. Setup mounts external storage, registers
 * MediaStoreStandIn for the media store authority, switches the write-settings app op off and
 * opens the screen. Each test picks a row's context menu entry and then answers the same steps in
 * the same order: an OK dialog, the system write-settings screen and the storage permission
 * request. It then reads the default sound back through RingtoneManager and the media store.
 */
package com.lantavel.drake.bestsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The ringtone jobs of each template screen, run from the launcher on its shipped playlist. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The storage permission is granted or denied on the application shadow by answerStorage, not
     * by any dialog.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Class<? extends Activity> screenClass;
    private AppHost host;
    private Activity screen;

    /**
     * The name "{0}" labels each run with the screen class it is given.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Class<?>> screens() {
        return AppHost.TEMPLATE_SCREENS;
    }

    public RingtoneTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void open() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Media store Uris used during the test resolve to MediaStoreStandIn, which is the
        // provider assertSound later queries for the written sound's row.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        host = new AppHost();
        // Write settings starts out ignored, before the screen opens, so the first sound choice in
        // a test always goes through the request dialog and the system screen.
        writeSettings(AppOpsManager.MODE_IGNORED);
        screen = host.open(screenClass);
    }

    /** The row of the first track of the type in the screen's shipped playlist. */
    private int row(AudioItem.TrackType type) {
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        // There is no upper bound, so the screen's shipped playlist must hold a track of the type;
        // the first match from row 0 wins.
        for (int i = 0; ; i++) {
            if (playlist.getItem(i).type == type) {
                return i;
            }
        }
    }

    /** Write-settings access is an app op, which the system screen turns on. */
    private void writeSettings(int mode) {
        // Only this app's uid and package are affected, and the same call both denies the op in
        // setup and allows it later.
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The entry of the row's context menu that has the given title, or null when it is not offered. */
    private MenuItem entry(int row, int title) {
        // The row view fills a real menu as a long press would, so an entry the screen leaves out
        // on this device is simply absent and null comes back.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        AppHost.row(screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, so the activity it starts is recorded
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the entry, agrees to the write-settings request and allows it on the system screen. */
    private void chooseAndAllowWriteSettings(int row, int title) {
        screen.onContextItemSelected(entry(row, title));
        clickOk();
        // This pops the next started-for-result activity, so it must be the settings screen and
        // not a storage request still waiting.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The op is allowed before the result arrives, so the screen sees it granted when it
        // handles RESULT_OK.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
    }

    /** Answers the system's storage permission screen as the user does. */
    private void answerStorage(boolean grant) throws Exception {
        // The permission request shows up as an activity started for result; this takes it, so it
        // must already have been made.
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (grant) {
            // The shadow's grant state is set before the result is sent, so a later permission
            // check agrees with the result extras.
            shadowOf(host.app).grantPermissions(STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(STORAGE);
        }
        // The extras carry one name and one result in matching order, as the permission result the
        // activity dispatches to the screen expects.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        host.settle();
    }

    /** The default sound of the type is a media store sound with the track's title and audio. */
    private void assertSound(int type, String title, byte[] audio) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Title and data are asked for in that order, so column 0 is the title and column 1 is the
        // file path.
        try (Cursor row = host.app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            assertEquals(title, row.getString(0));
            // The data column is read as a path on disk, so the bytes written for the sound are
            // compared with the source audio.
            assertArrayEquals(audio, Files.readAllBytes(Paths.get(row.getString(1))));
        }
    }

    @Test
    public void setsTheAssetTrackAsRingtoneOnAPhone() throws Exception {
        // With a GSM phone type the ringtone entry is offered; the refusal test sets no phone and
        // finds it missing.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        chooseAndAllowWriteSettings(row(AudioItem.TrackType.ASSET), R.string.audio_context_menu_ringtone);
        answerStorage(true);
        // The expected bytes are the packaged asset's own, and the title is that of the asset's
        // playlist item.
        try (InputStream asset = host.app.getAssets().open("audio/placeholder.mp3")) {
            assertSound(RingtoneManager.TYPE_RINGTONE, "Placeholder tone", asset.readAllBytes());
        }
    }

    @Test
    public void setsTheRemoteTrackAsNotificationAndAlarmSound() throws Exception {
        int remote = row(AudioItem.TrackType.FILE);
        chooseAndAllowWriteSettings(remote, R.string.audio_context_menu_notification_sound);
        answerStorage(true);
        // Both steps are granted now: the alarm sound is set at once.
        screen.onContextItemSelected(entry(remote, R.string.audio_context_menu_alarm_sound));
        host.settle();
        AudioItem item = host.service(AudioService.class).getPlaylist().getItem(remote);
        // The expected bytes come from the stubs/media file named by the last path segment of the
        // item's uri, which is the folder MediaServer serves under /files/.
        byte[] track = Files.readAllBytes(Paths.get("stubs/media", Uri.parse(item.uri).getLastPathSegment()));
        assertSound(RingtoneManager.TYPE_NOTIFICATION, item.title, track);
        assertSound(RingtoneManager.TYPE_ALARM, item.title, track);
    }

    @Test
    public void refusesWithoutStorageOrPhoneAndForALiveStream() throws Exception {
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(row(AudioItem.TrackType.ASSET), R.string.audio_context_menu_ringtone));
        // Storage denied after its rationale: nothing is set.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        chooseAndAllowWriteSettings(row(AudioItem.TrackType.ASSET), R.string.audio_context_menu_notification_sound);
        // With the rationale flag set, one more OK is needed before the storage request opens.
        clickOk();
        answerStorage(false);
        // A null default shows that the denied storage step stopped the notification sound from
        // being set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // Storage granted, but a live stream is no sound.
        screen.onContextItemSelected(entry(row(AudioItem.TrackType.LIVE_STREAM), R.string.audio_context_menu_alarm_sound));
        // Write settings is still allowed from the step before, so only the rationale OK and the
        // storage answer come before the refusal.
        clickOk();
        answerStorage(true);
        // The toast formats unable_to_set_live_stream with the alarm_sound string, so the kind of
        // sound refused is part of the checked text.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
