package ru.tallevik.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import stubs.servers.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ArchiveActivityTest {
    private static final String NEWEST = "24-03-15-10-20-32";
    private static final String MIDDLE = "24-03-15-10-20-31";
    private static final String OLDEST = "24-03-15-10-20-30";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ArrayList<ShadowMediaPlayer> players = new ArrayList<>();
    private String dir;

    @Before
    public void setUp() throws IOException {
        dir = StorageUtils.getStorageFolderPath(app, "/feedback_book");
        for (String name : new String[] {NEWEST, MIDDLE, OLDEST})
            event(name);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private String event(String name) throws IOException {
        new File(dir).mkdirs();
        for (String ext : new String[] {".mp4", ".jpg", ".xml"}) {
            FileOutputStream out = new FileOutputStream(dir + "/" + name + ext);
            out.write((name + ext).getBytes());
            out.close();
        }
        String path = dir + "/" + name + ".mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return path;
    }

    private ActivityController<ArchiveActivity> open(String name) {
        Intent intent = ArchiveActivity.newIntent(app, dir + "/" + name + ".mp4", null);
        ActivityController<ArchiveActivity> controller = Robolectric.buildActivity(ArchiveActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MenuItem item(ArchiveActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(id);
    }

    private static void select(ArchiveActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private static String text(ArchiveActivity activity) {
        return ((TextView) activity.findViewById(R.id.icon_date)).getText().toString();
    }

    @Test
    public void opensPlaysLoopsAndClosesItself() {
        ArchiveActivity activity = open(MIDDLE).get();
        assertEquals("15.03.24   10:20:31", text(activity));
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        VmsIjkVideoView video = activity.findViewById(R.id.video_view);
        assertTrue(video.isPlaying());
        assertEquals(DataSource.toDataSource(dir + "/" + MIDDLE + ".mp4"), players.get(players.size() - 1).getDataSource());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue("restarted on completion", video.isPlaying());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(activity.isFinishing());

        activity = open(MIDDLE).get();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void prevAndNextStepThroughEvents() {
        ArchiveActivity activity = open(MIDDLE).get();
        assertTrue(item(activity, R.id.prev_event).isVisible());
        assertTrue(item(activity, R.id.next_event).isVisible());

        select(activity, R.id.prev_event);
        assertEquals("15.03.24   10:20:30", text(activity));
        assertEquals(DataSource.toDataSource(dir + "/" + OLDEST + ".mp4"), players.get(players.size() - 1).getDataSource());
        assertTrue(((VmsIjkVideoView) activity.findViewById(R.id.video_view)).isPlaying());
        assertFalse(item(activity, R.id.prev_event).isVisible());

        select(activity, R.id.next_event);
        select(activity, R.id.next_event);
        assertEquals("15.03.24   10:20:32", text(activity));
        assertFalse(item(activity, R.id.next_event).isVisible());
        assertTrue(item(activity, R.id.prev_event).isVisible());
    }

    /** The width of the surface in a 400 x 400 view, for a 200 x 100 video. */
    private int surfaceWidth(ArchiveActivity activity) {
        ShadowMediaPlayer player = players.get(players.size() - 1);
        ReflectionHelpers.setField(player, "videoWidth", 200);
        ReflectionHelpers.setField(player, "videoHeight", 100);
        VmsIjkVideoView video = activity.findViewById(R.id.video_view);
        int exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        video.measure(exactly, exactly);
        return video.getChildAt(0).getMeasuredWidth();
    }

    @Test
    public void zoomFlipsSettingIconAndAspectRatio() {
        ActivityController<ArchiveActivity> controller = open(MIDDLE);
        ArchiveActivity activity = controller.get();
        assertEquals(400, surfaceWidth(activity));
        assertEquals(R.drawable.ic_zoom_in_white_24dp, shadowOf(item(activity, R.id.zoom).getIcon()).getCreatedFromResId());

        select(activity, R.id.zoom);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("zoom", true));
        assertEquals(R.drawable.ic_zoom_out_white_24dp, shadowOf(item(activity, R.id.zoom).getIcon()).getCreatedFromResId());
        assertEquals(800, surfaceWidth(activity));

        controller.pause().resume();
        idle();
        assertEquals(800, surfaceWidth(activity));
        select(activity, R.id.zoom);
        assertEquals(400, surfaceWidth(activity));
    }

    @Test
    public void deleteBeepsRemovesTheEventAndCloses() {
        ArchiveActivity activity = open(MIDDLE).get();
        activity.findViewById(R.id.del_btn).performClick();
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        for (String ext : new String[] {".mp4", ".jpg", ".xml"})
            assertFalse(new File(dir + "/" + MIDDLE + ext).exists());
        assertTrue(new File(dir + "/" + NEWEST + ".mp4").exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsShowInAdminModeOrForTenMinutes() throws IOException {
        assertEquals(View.VISIBLE, open(OLDEST).get().findViewById(R.id.del_btn).getVisibility());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("admin_mode", false).commit();
        ArchiveActivity activity = open(OLDEST).get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.del_btn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.send_btn).getVisibility());

        String now = new SimpleDateFormat("yy-MM-dd-HH-mm-ss").format(new Date());
        event(now);
        activity = open(now).get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.del_btn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.send_btn).getVisibility());
    }

    /** Presses send on MIDDLE with the cloud on and returns the intent that started the upload. */
    private Intent send(String host) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sar_switch", true)
                .putString("sar_host", host).putString("sar_email", "a@b.example").commit();
        ArchiveActivity activity = open(MIDDLE).get();
        activity.findViewById(R.id.send_btn).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.send_btn).getVisibility());
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(UploadFilesIntentService.class.getName(), intent.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        return intent;
    }

    @Test
    public void sendUploadsTheEventUnderTheMacAddress() throws IOException {
        File cloud = Files.createTempDirectory("cloud").toFile();
        HttpServer server = CloudServer.start(0, cloud);
        try {
            Intent intent = send("http://127.0.0.1:" + server.getAddress().getPort());
            Robolectric.setupService(UploadFilesIntentService.class).onHandleIntent(intent);
        } finally {
            server.stop(0);
        }
        File stored = new File(cloud, SuperArchiveUtils.getMacAddress(app));
        for (String ext : new String[] {".mp4", ".jpg", ".xml"})
            assertEquals(MIDDLE + ext, new String(Files.readAllBytes(new File(stored, MIDDLE + ext).toPath())));
        assertEquals(0, new File(dir + "/sar").list().length);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sendWithTheServerDownKeepsTheFiles() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        Robolectric.setupService(UploadFilesIntentService.class).onHandleIntent(send("http://127.0.0.1:" + port));
        assertEquals(3, new File(dir + "/sar").list().length);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void sendWithTheCloudOffOpensSettingsBehindThePassword() {
        ArchiveActivity activity = open(MIDDLE).get();
        activity.findViewById(R.id.send_btn).performClick();
        assertEquals(app.getString(R.string.activate_cloud), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("show_sar", false));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("admin_pw", "1234").commit();
        for (String typed : new String[] {"4321", "1234"}) {
            AlertDialog prompt = prompt(activity);
            ((EditText) ((ViewGroup) prompt.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText(typed);
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertNull("the wrong password opened nothing", shadowOf(activity).getNextStartedActivity());

        AlertDialog prompt = prompt(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(prompt.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static AlertDialog prompt(ArchiveActivity activity) {
        activity.findViewById(R.id.send_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        return prompt;
    }
}
