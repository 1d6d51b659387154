/*
 * Tests the path from a list row's context menu to SetRingtoneService, which copies a track and
 * sets it as a system sound. The @Before step launches the app, marks external storage as mounted,
 * and collects the service's RINGTONE_SET and ERROR local broadcasts into results. Each test sets
 * the write-settings app op and the storage permission through Robolectric shadows and picks a
 * menu item with AppHost.selectContextItem. It then either walks the dialogs and permission
 * callbacks, or takes the service start from startedRingtoneService and runs it with host.deliver.
 */
package com.torvevio.warda.al.jazairia.app.zrikaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Context menu item ids for ringtone and alarm. They also serve as the request codes of the
     * activity's storage permission requests, as the getLastRequestedPermission checks show.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_ALARM = 3;
    /**
     * Prefix shared by the service's extras and broadcast actions.
     */
    private static final String SERVICE = "com.torvevio.warda.al.jazairia.app.zrikaphone.SetRingtoneService.";
    private AppHost host;
    private Audio253522 activity;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void launch() throws Exception {
        host = new AppHost();
        activity = host.launch();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // A refusal is modelled as MODE_ERRORED for this app's uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Pops started services off the queue up to and including the first SetRingtoneService start
     * and returns it. It returns null once the queue runs dry, so starts of other services are
     * discarded along the way.
     */
    private Intent startedRingtoneService() {
        Intent next;
        while ((next = shadowOf(host.app).peekNextStartedService()) != null) {
            shadowOf(host.app).getNextStartedService();
            if (next.getComponent().getClassName().equals(SetRingtoneService.class.getName()))
                return next;
        }
        return null;
    }

    @Test
    public void choosingASoundCopiesRegistersAndSetsIt() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        AppHost.selectContextItem(activity, 0, SET_RINGTONE);
        Intent work = startedRingtoneService();
        assertNotNull(work);
        // Choosing SET_RINGTONE must reach the service as RingtoneManager.TYPE_RINGTONE.
        assertEquals(RingtoneManager.TYPE_RINGTONE, work.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
        host.deliver(work);
        host.settle();
        // The broadcast's error message is the assertion message, so a failed set reports the
        // service's own reason.
        assertEquals(results.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"), SERVICE + "RINGTONE_SET", results.get(0).getAction());
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(set);
        try (InputStream copy = host.app.getContentResolver().openInputStream(set)) {
            // The new default ringtone must open through the content resolver and read back
            // exactly 32044 bytes.
            assertEquals(32044, copy.readAllBytes().length);
        }
    }

    @Test
    public void withoutWriteSettingsTheExplanationComesFirst() {
        allowWriteSettings(false);
        grantStorage();
        AppHost.selectContextItem(activity, 1, SET_ALARM);
        // Without write settings, an explanation dialog comes first. Its positive button opens the
        // system write-settings screen for a result with request code 50.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        org.robolectric.shadows.ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, opened.intent.getAction());
        assertEquals(50, opened.requestCode);

        // The permission is granted before the result arrives, so the activity goes on with the
        // pending alarm for row 1, Morning Song.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_OK, null);
        Intent work = startedRingtoneService();
        assertEquals(RingtoneManager.TYPE_ALARM, work.getIntExtra(SERVICE + "RINGTONE_TYPE", 0));
        assertEquals("Morning Song", ((AudioItem) work.getParcelableExtra(SERVICE + "AUDIO_ITEM")).title);

        allowWriteSettings(false);
        AppHost.selectContextItem(activity, 1, SET_ALARM);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        opened = shadowOf(activity).getNextStartedActivityForResult();
        // This time the settings screen is cancelled, which drops the pending choice. The later
        // storage grant with code 3 then has nothing to set, shows
        // error_could_not_get_selected_item, and starts no service.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        allowWriteSettings(true);
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertNull(startedRingtoneService());
    }

    @Test
    public void withoutStorageTheRationaleOrThePromptComes() {
        allowWriteSettings(true);
        // When a rationale is due, a dialog comes before the permission prompt. Its positive
        // button requests storage with SET_RINGTONE as the code, and the grant then starts the
        // service for row 0.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        AppHost.selectContextItem(activity, 0, SET_RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(SET_RINGTONE, shadowOf(activity).getLastRequestedPermission().requestCode);
        grantStorage();
        activity.onRequestPermissionsResult(SET_RINGTONE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Evening Song", ((AudioItem) startedRingtoneService().getParcelableExtra(SERVICE + "AUDIO_ITEM")).title);

        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        // With no rationale, the prompt comes at once with code SET_ALARM. An empty result, as
        // when the prompt is dismissed, clears the request, so the later grant for the same code
        // starts nothing.
        AppHost.selectContextItem(activity, 2, SET_ALARM);
        assertEquals(SET_ALARM, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(SET_ALARM, new String[0], new int[0]);
        grantStorage();
        activity.onRequestPermissionsResult(SET_ALARM, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(startedRingtoneService());
    }

    @Test
    public void theChecksEachShowTheirToast() {
        allowWriteSettings(true);
        grantStorage();
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Unmounted storage is refused before any permission check, with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AppHost.selectContextItem(activity, 0, SET_RINGTONE);
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 3 is Live Radio, and a stream cannot become the alarm sound.
        AppHost.selectContextItem(activity, 3, SET_ALARM);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.selectContextItem(activity, 0, SET_RINGTONE);
        // Storage is denied, so the choice waits on the prompt. The phone type is set to none
        // while it waits, and the grant then yields the wifi refusal.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        grantStorage();
        activity.onRequestPermissionsResult(SET_RINGTONE, perms, granted);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A screen built with no settle has no playlist yet, so a grant there gives
        // error_no_playlist.
        Audio253522 loading = Robolectric.buildActivity(Audio253522.class).setup().get();
        loading.onRequestPermissionsResult(SET_RINGTONE, perms, granted);
        assertEquals(loading.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // The first activity has already used its pending choice, so another grant gives
        // error_could_not_get_selected_item.
        activity.onRequestPermissionsResult(SET_RINGTONE, perms, granted);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackThatCanNotBeFetchedReportsAnError() {
        AudioItem missing = new AudioItem("http://localhost:8931/files/missing.wav", "Missing", AudioItem.Type.FILE);
        // The service is driven directly with a notification request for a track that cannot be
        // fetched. The ERROR broadcast must name the file, and no notification sound may be set.
        host.deliver(new Intent(host.app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", missing)
                .putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        host.settle();
        assertEquals(SERVICE + "ERROR", results.get(0).getAction());
        assertTrue(results.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE").contains("missing.wav"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        // It leaves no sound entry behind.
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
