package ru.tallevik.book;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

import ru.tallevik.vms.Onvif;
import stubs.servers.OnvifCamera;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static ActivityController<SettingsActivity> settings(boolean showSar) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("show_sar", showSar);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Opens the camera URL dialog and returns its URL field. */
    private static EditText urlDialog(SettingsActivity activity) {
        // Clicks position 3 of the root screen's list, where the camera URL item sits, which opens
        // its dialog.
        activity.getPreferenceScreen().onItemClick(null, null, 3, 0);
        return ((IpCameraUrlPreference) activity.findPreference("ip_url")).getDialog().findViewById(R.id.ip_url);
    }

    private static void type(SettingsActivity activity, String url, int button) {
        urlDialog(activity).setText(url);
        ((android.app.AlertDialog) ((IpCameraUrlPreference) activity.findPreference("ip_url")).getDialog()).getButton(button).performClick();
        // Runs the main-thread work the button click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEverySettingWithTheCodesDefaults() {
        SettingsActivity activity = settings(false).get();
        for (String key : new String[] {"admin_mode", "admin_pw", "play_sound", "ip_url", "nw_user", "nw_pw", "sar_pw", "sar_email"})
            assertNotNull(key, activity.findPreference(key));
        assertTrue(prefs.getBoolean("admin_mode", false) && prefs.getBoolean("play_sound", false));
        assertFalse(prefs.getBoolean("sar_switch", true));
        assertEquals("https://cloud.vendor.example", prefs.getString("sar_host", null));
        assertEquals("100", prefs.getString("ar_max_files", null));
        // With show_sar the root screen is the nested "sar" screen.
        assertEquals("sar", settings(true).get().getPreferenceScreen().getKey());
    }

    @Test
    public void cameraUrlIsStoredOnOkOnly() {
        ActivityController<SettingsActivity> controller = settings(false);
        type(controller.get(), "rtsp://cam/1", DialogInterface.BUTTON_POSITIVE);
        type(controller.get(), "rtsp://other", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("rtsp://cam/1", prefs.getString("ip_url", null));

        SettingsActivity activity = controller.recreate().get();
        IpCameraUrlPreference url = (IpCameraUrlPreference) activity.findPreference("ip_url");
        assertEquals("rtsp://cam/1", url.getText());
        // A stored URL enables the dependent preferences, and an empty one disables them.
        assertFalse(url.shouldDisableDependents());
        type(activity, "", DialogInterface.BUTTON_POSITIVE);
        assertEquals("", prefs.getString("ip_url", null));
        assertTrue(url.shouldDisableDependents());
    }

    /**
     * Binds port 0 and closes it, returning a port that is free at that moment for the camera
     * server to take.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Presses Search and returns the dialog that follows the spinner. */
    private static AlertDialog search(EditText url) throws InterruptedException {
        ((View) url.getParent()).findViewById(R.id.search_onvif).performClick();
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The search starts by showing a ProgressDialog.
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // The search runs off the main thread, so this polls up to 100 times, 100 ms apart (10 s
        // at most), idling the looper until a new dialog replaces the spinner.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == spinner; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void searchListsTheCameraStreams() throws Exception {
        // Sends the probe straight to the local camera server instead of the multicast group.
        System.setProperty("ws.discovery.address", "127.0.0.1");
        // The same credentials the camera server is started with.
        prefs.edit().putString("nw_user", "admin").putString("nw_pw", "secret").commit();
        SettingsActivity activity = settings(false).get();
        EditText url = urlDialog(activity);
        url.setText("rtsp://old");
        AlertDialog results;
        try (OnvifCamera camera = new OnvifCamera(freePort(), "admin", "secret")) {
            results = search(url);
        }
        assertEquals(2, results.getListView().getCount());
        // Two profiles give two addresses, and the second is the sub stream.
        assertEquals("rtsp://127.0.0.1:554/sub", results.getListView().getItemAtPosition(1));
        // OK writes the first item, the main stream, into the URL field.
        results.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("rtsp://127.0.0.1:554/main", url.getText().toString());

        // With the camera closed, the search finds nothing and shows the no-results message; the
        // field keeps its last value.
        results = search(url);
        assertEquals(activity.getString(R.string.search_results_no), ((TextView) results.findViewById(android.R.id.message)).getText().toString());
        assertEquals("rtsp://127.0.0.1:554/main", url.getText().toString());
    }

    @Test
    public void naTestIsRefusedAWrongPassword() throws Exception {
        int port = freePort();
        try (OnvifCamera camera = new OnvifCamera(port, "admin", "secret")) {
            String device = "http://127.0.0.1:" + port + "/onvif/device_service";
            assertEquals(2, new Onvif().naTest(device, "admin", "secret").length);
            // A wrong password makes every request fail, so naTest returns an empty array.
            assertEquals(0, new Onvif().naTest(device, "admin", "wrong").length);
        }
    }
}
