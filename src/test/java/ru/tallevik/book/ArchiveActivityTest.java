/*
 * Robolectric tests of ArchiveActivity. setUp writes three events one second apart into the
 * feedback_book folder, each as .mp4, .jpg and .xml files whose content is their own name. Every
 * .mp4 is registered with ShadowMediaPlayer as a 1000 ms clip. Tests open the screen on one event
 * through ArchiveActivity.newIntent and drive it with the main looper's virtual clock via idle().
 * They check playback, navigation, zoom, delete, button visibility, and sending through
 * UploadFilesIntentService to a local CloudServer.
 */
package ru.tallevik.book;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import stubs.servers.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {
    /**
     * Names follow yy-MM-dd-HH-mm-ss, so sorting by name orders them by time; the screen shows
     * MIDDLE as "15.03.24   10:20:31".
     */
    private static final String NEWEST = "24-03-15-10-20-32", MIDDLE = "24-03-15-10-20-31", OLDEST = "24-03-15-10-20-30";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final String dir = StorageUtils.getStorageFolderPath(app, "/feedback_book");
    /**
     * The shadow of the last MediaPlayer created, set by the create listener in setUp.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws IOException {
        for (String name : new String[] {NEWEST, MIDDLE, OLDEST})
            event(name);
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    private void event(String name) throws IOException {
        new File(dir).mkdirs();
        for (String ext : new String[] {".mp4", ".jpg", ".xml"})
            Files.write(new File(dir, name + ext).toPath(), (name + ext).getBytes());
        // MediaInfo(1000, 0) means a 1000 ms duration with no preparation delay, so preparation
        // completes when the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(dir + "/" + name + ".mp4"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private ActivityController<ArchiveActivity> open(String name) {
        Intent intent = ArchiveActivity.newIntent(app, dir + "/" + name + ".mp4", null);
        ActivityController<ArchiveActivity> controller = Robolectric.buildActivity(ArchiveActivity.class, intent).setup();
        // Runs posted main-thread work so preparation and the first UI update are done before
        // asserts.
        idle(0);
        return controller;
    }

    private static void idle(long millis) {
        // Advances the virtual clock and runs every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static MenuItem item(ArchiveActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    private static void select(ArchiveActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(id, 0);
        idle(0);
    }

    private void assertShows(ArchiveActivity activity, String name, String text) {
        assertEquals(text, ((TextView) activity.findViewById(R.id.icon_date)).getText());
        assertEquals(DataSource.toDataSource(dir + "/" + name + ".mp4"), player.getDataSource());
        assertTrue(((VmsIjkVideoView) activity.findViewById(R.id.video_view)).isPlaying());
    }

    @Test
    public void opensPlaysLoopsAndClosesItself() {
        ArchiveActivity activity = open(MIDDLE).get();
        assertShows(activity, MIDDLE, "15.03.24   10:20:31");
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // At 1500 ms the 1000 ms clip has ended, yet the same event is still shown and playing.
        idle(1500);
        assertShows(activity, MIDDLE, "15.03.24   10:20:31");
        assertFalse(activity.isFinishing());
        // Another 25 s later the screen has finished on its own.
        idle(25000);
        assertTrue(activity.isFinishing());

        activity = open(MIDDLE).get();
        // The home button also finishes the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void prevAndNextStepThroughEvents() {
        ArchiveActivity activity = open(MIDDLE).get();
        assertTrue(item(activity, R.id.prev_event).isVisible() && item(activity, R.id.next_event).isVisible());
        // From MIDDLE, next goes to NEWEST, and next is hidden at the newest event.
        select(activity, R.id.next_event);
        assertShows(activity, NEWEST, "15.03.24   10:20:32");
        assertFalse(item(activity, R.id.next_event).isVisible());
        select(activity, R.id.prev_event);
        // Two steps back reach OLDEST, where prev is hidden and next returns.
        select(activity, R.id.prev_event);
        assertTrue(!item(activity, R.id.prev_event).isVisible() && item(activity, R.id.next_event).isVisible());
        assertShows(activity, OLDEST, "15.03.24   10:20:30");
    }

    /** The width of the surface in a 400 x 400 view, for a 200 x 100 video. */
    private int surfaceWidth(ArchiveActivity activity) {
        // Sets the shadow's private size fields so the video view reads a 200 x 100 video.
        ReflectionHelpers.setField(player, "videoWidth", 200);
        ReflectionHelpers.setField(player, "videoHeight", 100);
        VmsIjkVideoView video = activity.findViewById(R.id.video_view);
        int exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        video.measure(exactly, exactly);
        // The SurfaceView is child 0 of the video view.
        return video.getChildAt(0).getMeasuredWidth();
    }

    @Test
    public void zoomFlipsSettingIconAndAspectRatio() {
        ActivityController<ArchiveActivity> controller = open(MIDDLE);
        ArchiveActivity activity = controller.get();
        // Fit mode: scale min(2, 4) = 2 gives 400.
        assertEquals(400, surfaceWidth(activity));
        assertEquals(R.drawable.ic_zoom_in_white_24dp, shadowOf(item(activity, R.id.zoom).getIcon()).getCreatedFromResId());
        select(activity, R.id.zoom);
        assertFalse(prefs.getBoolean("zoom", true));
        assertEquals(R.drawable.ic_zoom_out_white_24dp, shadowOf(item(activity, R.id.zoom).getIcon()).getCreatedFromResId());
        // The zoom pref is now false and the mode fills: scale max(2, 4) = 4 gives 800.
        assertEquals(800, surfaceWidth(activity));
        // Pause and resume keep the fill mode.
        controller.pause().resume();
        idle(0);
        assertEquals(800, surfaceWidth(activity));
    }

    @Test
    public void deleteBeepsRemovesTheEventAndCloses() {
        ArchiveActivity activity = open(MIDDLE).get();
        activity.findViewById(R.id.del_btn).performClick();
        // Deleting plays exactly one tone.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        for (String ext : new String[] {".mp4", ".jpg", ".xml"})
            assertFalse(new File(dir, MIDDLE + ext).exists());
        // Nine files minus MIDDLE's three leaves six.
        assertEquals(6, new File(dir).list().length);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsShowInAdminModeOrForTenMinutes() throws IOException {
        // Admin mode is on by default, so an old event shows its buttons.
        assertEquals(View.VISIBLE, open(OLDEST).get().findViewById(R.id.send_btn).getVisibility());
        prefs.edit().putBoolean("admin_mode", false).commit();
        ArchiveActivity activity = open(OLDEST).get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.del_btn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.send_btn).getVisibility());
        String now = new SimpleDateFormat("yy-MM-dd-HH-mm-ss").format(new Date());
        // An event named with the current time is inside the ten-minute window even with admin
        // mode off.
        event(now);
        assertEquals(View.VISIBLE, open(now).get().findViewById(R.id.del_btn).getVisibility());
        // "clip" is not a timestamp name, so the delete button stays hidden.
        event("clip");
        assertEquals(View.INVISIBLE, open("clip").get().findViewById(R.id.del_btn).getVisibility());
    }

    /** Presses send on MIDDLE with the cloud on and runs the upload that it started. */
    private void send(int port) {
        // Turns the cloud on and points it at the local port given.
        prefs.edit().putBoolean("sar_switch", true).putString("sar_host", "http://127.0.0.1:" + port).commit();
        ArchiveActivity activity = open(MIDDLE).get();
        activity.findViewById(R.id.send_btn).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.send_btn).getVisibility());
        // The send holds a wake lock until the upload service completes the intent.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UploadFilesIntentService.class.getName(), intent.getComponent().getClassName());
        // Runs the started intent synchronously, so the upload finishes before the next assert.
        Robolectric.setupService(UploadFilesIntentService.class).onHandleIntent(intent);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sendUploadsTheEventUnderTheMacAddress() throws IOException {
        File cloud = Files.createTempDirectory("cloud").toFile();
        // Port 0 lets the system choose a free port.
        HttpServer server = CloudServer.start(0, cloud);
        send(server.getAddress().getPort());
        server.stop(0);
        File stored = new File(cloud, SuperArchiveUtils.getMacAddress(app));
        for (String ext : new String[] {".mp4", ".jpg", ".xml"})
            assertEquals(MIDDLE + ext, new String(Files.readAllBytes(new File(stored, MIDDLE + ext).toPath())));
        // The sar folder is empty because each file is deleted after its 2xx answer.
        assertEquals(0, new File(dir + "/sar").list().length);
    }

    @Test
    public void sendWithTheServerDownKeepsTheNewestFiles() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        // Closing the socket frees the port, so nothing listens and the upload's first connection
        // fails.
        socket.close();
        prefs.edit().putString("ar_max_files", "2").commit();
        send(socket.getLocalPort());
        String[] kept = new File(dir + "/sar").list();
        java.util.Arrays.sort(kept);
        // Sorted, the folder holds MIDDLE.jpg, .mp4, .xml; with max_files 2, first is 1, so .jpg
        // is deleted, and the failed connection keeps .mp4 and .xml.
        assertArrayEquals("the oldest name past max_files is dropped", new String[] {MIDDLE + ".mp4", MIDDLE + ".xml"}, kept);
    }

    private static AlertDialog prompt(ArchiveActivity activity) {
        activity.findViewById(R.id.send_btn).performClick();
        idle(1000);
        // While the password is asked for, nothing has started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void sendWithTheCloudOffOpensSettingsBehindThePassword() {
        ArchiveActivity activity = open(MIDDLE).get();
        activity.findViewById(R.id.send_btn).performClick();
        // With the cloud off, a toast shows first and settings open only after the delay.
        assertEquals(app.getString(R.string.activate_cloud), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        idle(1000);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("show_sar", false));

        prefs.edit().putString("admin_pw", "1234").commit();
        // The wrong password comes first, then the right one; only the right one may start
        // settings.
        for (String typed : new String[] {"4321", "1234"}) {
            AlertDialog prompt = prompt(activity);
            ((EditText) ((ViewGroup) prompt.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(typed);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
        }
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull("the wrong password opened nothing", shadowOf(activity).getNextStartedActivity());
        AlertDialog prompt = prompt(activity);
        assertTrue(prompt.isShowing());
        // An unanswered prompt is dismissed once 20 s have passed.
        idle(20000);
        assertFalse(prompt.isShowing());
    }
}
