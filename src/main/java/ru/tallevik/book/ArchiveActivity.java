/*
 * Plays one recorded feedback video in a loop and lets the user step through the other mp4
 * recordings in the feedback_book storage folder. From this screen the user can also delete the
 * current recording with its jpg and xml side files, or copy it to an upload folder and start a
 * cloud upload. onCreate reads the start path, builds the event list and finds the start index
 * mPos. onResume loads mVideoPath into the player and onPause releases it, so every navigation
 * step and every resume goes through mVideoPath. The menu arrows and the delete and send buttons
 * are recomputed from mPos, mAdminMode and the timestamp in the file name, which getEventText and
 * getFileDate both parse as six dash-separated fields plus an extension.
 */
package ru.tallevik.book;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import ru.tallevik.vms.SDLActivity;

import tv.danmaku.ijk.media.example.widget.media.AndroidMediaController;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class ArchiveActivity extends AppCompatActivity {
    private VmsIjkVideoView mVideoView;

    /**
     * Path currently in the player; the prev and next menu items replace it, and onResume reloads
     * it.
     */
    private String mVideoPath;
    /**
     * Optional path from the lastPath extra, set to an empty string when the extra is absent.
     */
    private String mLastRecordedFile;

    private AndroidMediaController mMediaController;

    /**
     * Paths of the mp4 files in feedback_book, in the order SDLActivity.MakeFileList returns them;
     * mPos indexes into this list and is -1 when the start path is not in it.
     */
    private ArrayList<String> mEvents;
    private int mPos;
    private TextView mTextView;
    /**
     * Read once in onCreate from admin_mode, default true; while it is set, delete and send are
     * shown for every recording.
     */
    private boolean mAdminMode;

    private Button mDelBtn;
    private Button mSendBtn;

    /**
     * The lastPath extra is added only when the path is non-null; onCreate turns a missing extra
     * into an empty string.
     */
    public static Intent newIntent(Context context, String videoPath, String lastRecordedFilePath) {
        Intent intent = new Intent(context, ArchiveActivity.class);
        intent.putExtra("videoPath", videoPath);
        if (lastRecordedFilePath != null)
            intent.putExtra("lastPath", lastRecordedFilePath);
        return intent;
    }

    public static void intentTo(Context context, String videoPath, String lastRecordedFilePath) {
        context.startActivity(newIntent(context, videoPath, lastRecordedFilePath));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_archive);

        Window window = getWindow();
        int flag = 0;
        // These flags turn the screen on and keep it on, and show the activity above the lock
        // screen with the keyguard dismissed, so a recording can be shown on a locked device.
        flag |= (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        flag |= (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        window.addFlags(flag);

        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        setupActionBar();

        mVideoPath = getIntent().getStringExtra("videoPath");
        mLastRecordedFile = getIntent().getStringExtra("lastPath");
        if(mLastRecordedFile == null) mLastRecordedFile = "";

        mMediaController = new AndroidMediaController(this, false);

        // init player
        IjkMediaPlayer.loadLibrariesOnce(null);
        // Paired with native_profileEnd in onPause.
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");

        mVideoView = findViewById(R.id.video_view);
        mVideoView.setMediaController(mMediaController);

        // Restarting on completion loops the recording until the user leaves or the delayed finish
        // below closes the activity.
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                mVideoView.start();
            }
        });

        mEvents = SDLActivity.MakeFileList("mp4", StorageUtils.getStorageFolderPath(this, "/feedback_book"));
        // The start path must appear in the list exactly as given, or mPos is -1.
        mPos = mEvents.indexOf(mVideoPath);

        mTextView = findViewById(R.id.icon_date);
        // A name that does not split into six fields gives null, which TextView shows as empty
        // text.
        mTextView.setText(getEventText(mVideoPath));

        mDelBtn = findViewById(R.id.del_btn);
        mSendBtn = findViewById(R.id.send_btn);

        // auto finish after 25 seconds
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        finish();
                    }
                },
                25000);

        // The default is true, so a device that never set admin_mode behaves as admin.
        mAdminMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("admin_mode", true);

        // Must run after mDelBtn, mSendBtn and mVideoPath are assigned, because it reads all
        // three.
        ShowHideButtons();
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_archive, menu);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean zoom = prefs.getBoolean("zoom", true);
        MenuItem item = menu.findItem(R.id.zoom);
        // The icon shows the action a tap will take, so it is the opposite of the stored flag.
        item.setIcon(zoom ? R.drawable.ic_zoom_in_white_24dp : R.drawable.ic_zoom_out_white_24dp);

        // prev_event moves to a higher index and next_event to a lower one, so prev is hidden at
        // the last index and next at index 0. With three files and mPos 0, only prev is shown.
        item = menu.findItem(R.id.prev_event);
        item.setVisible(mPos != mEvents.size() - 1);
        item = menu.findItem(R.id.next_event);
        item.setVisible(mPos != 0);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {// This ID represents the Home or Up button.
            finish();
            return true;
        }
        if (id == R.id.zoom) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean zoom = prefs.getBoolean("zoom", true);
            // Toggles the stored flag and sets the aspect ratio from the old value. A new flag of
            // false gives ratio 1 and true gives 0, the same mapping onResume applies.
            item.setIcon(zoom ? R.drawable.ic_zoom_out_white_24dp : R.drawable.ic_zoom_in_white_24dp);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("zoom", !zoom);
            ed.commit();
            mVideoView.setAspectRatio(zoom ? 1 : 0);
            return true;
        }
        if (id == R.id.prev_event) {
            if (mPos < mEvents.size() - 1) {
                mPos++;
                mVideoPath = mEvents.get(mPos);
                // Playback is stopped before the new path is loaded. invalidateOptionsMenu re-runs
                // onCreateOptionsMenu so the arrows match the new mPos, and the button check
                // repeats because each file has its own timestamp.
                mVideoView.stopPlayback();
                mVideoView.setVideoPath(mVideoPath);
                mVideoView.start();
                mTextView.setText(getEventText(mVideoPath));
            }
            invalidateOptionsMenu();
            ShowHideButtons();
            return true;
        }
        if (id == R.id.next_event) {
            if (mPos > 0) {
                // Mirror of prev_event, moving toward index 0.
                mPos--;
                mVideoPath = mEvents.get(mPos);
                mVideoView.stopPlayback();
                mVideoView.setVideoPath(mVideoPath);
                mVideoView.start();
                mTextView.setText(getEventText(mVideoPath));
            }
            invalidateOptionsMenu();
            ShowHideButtons();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause released the player, so each resume loads the path again; the null check covers
        // a launch without the videoPath extra.
        if (mVideoPath != null) {
            mVideoView.setVideoPath(mVideoPath);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean zoom = prefs.getBoolean("zoom", true);
            mVideoView.start();
            // A stored zoom of false gives aspect ratio 1 and true gives 0.
            mVideoView.setAspectRatio(!zoom ? 1 : 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.stopPlayback();
        // Releasing here means onResume must set the path again before starting.
        mVideoView.release(true);
        mVideoView.stopBackgroundPlay();

        IjkMediaPlayer.native_profileEnd();
    }

    public static String getEventText(String videoPath) {
        File file = new File(videoPath);
        String filename = file.getName();
        // Drops a four-character extension such as .mp4; a file name shorter than four characters
        // throws.
        String basename = filename.substring(0, filename.length() - 4);
        String[] strs = basename.split("-");
        if (strs.length != 6) return null;
        // For a base name a-b-c-d-e-f this returns c.b.a, then three spaces, then d:e:f, so the
        // first and third fields swap places in the date part.
        return strs[2] + "." + strs[1] + "." + strs[0] + "   " + strs[3] + ":" + strs[4] + ":" + strs[5];
    }

    /**
     * Copies in 1024-byte chunks and returns true only when the whole copy finishes. It returns
     * false with a printed stack trace when either file can't be opened or a read or write fails.
     */
    public static boolean copyFile(String source, String dest) {
        File sourceFile = new File(source);
        File destFile = new File(dest);
        try {
            FileInputStream fromFileStream = new FileInputStream(sourceFile);
            FileOutputStream toFileStream = new FileOutputStream(destFile);
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = fromFileStream.read(buf)) != -1)
                toFileStream.write(buf, 0, bytesRead);
            fromFileStream.close();
            toFileStream.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void doDel(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // play_sound defaults to true, so the beep plays unless it is switched off.
        boolean playSound = prefs.getBoolean("play_sound", true);
        if (playSound)
            SDLActivity.playBeep();
        File file = new File(mVideoPath);
        file.delete();
        // Replacing the last three characters swaps the mp4 extension for xml and jpg to reach the
        // side files stored beside the video. Each delete result is ignored, so a missing side
        // file does not stop the others.
        String xmlFilePath = mVideoPath.substring(0, mVideoPath.length() - 3) + "xml";
        String jpgFilePath = mVideoPath.substring(0, mVideoPath.length() - 3) + "jpg";
        file = new File(xmlFilePath);
        file.delete();
        file = new File(jpgFilePath);
        file.delete();
        // The activity closes because mVideoPath no longer names an existing file.
        finish();
    }

    public void doSend(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean playSound = prefs.getBoolean("play_sound", true);
        if (playSound)
            SDLActivity.playBeep();

        boolean bSarUpload = prefs.getBoolean("sar_switch", false);
        // With cloud upload switched off, a toast is shown and settings open one second later with
        // the upload section requested.
        if(!bSarUpload){
            Toast t = Toast.makeText(this, R.string.activate_cloud, Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
            new android.os.Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            openSettings(true);
                        }
                    },
                    1000);
            return;
        }

        // Hidden so the user cannot send again while copying; it is shown again only when a copy
        // fails.
        mSendBtn.setVisibility(View.INVISIBLE);
        File event = new File(mVideoPath);

        String feedbackDir = StorageUtils.getStorageFolderPath(this, "/feedback_book");
        String dirPath = StorageUtils.getStorageFolderPath(this, "/feedback_book/sar");

        // copy files to upload directory
        File sarDir = new File(dirPath);
        if (!sarDir.exists())
            sarDir.mkdirs();

        // basename keeps the trailing dot, so appending jpg or xml gives the side file names.
        String basename = event.getName().substring(0, event.getName().length() - 3);
        String srcFile = event.getName();
        // The source is rebuilt from feedbackDir and the file name, so the video is taken to sit
        // directly in feedback_book. Because &= evaluates every copyFile call, all three copies
        // are attempted even after one fails, and copied stays true only if all three succeed.
        boolean copied = copyFile(feedbackDir + "/" + srcFile, dirPath + "/" + srcFile);
        srcFile = basename + "jpg";
        copied &= copyFile(feedbackDir + "/" + srcFile, dirPath + "/" + srcFile);
        srcFile = basename + "xml";
        copied &= copyFile(feedbackDir + "/" + srcFile, dirPath + "/" + srcFile);
        if (!copied) {
            mSendBtn.setVisibility(View.VISIBLE);
            return;
        }

        Intent intent = new Intent(this, UploadFilesIntentService.class);
        String surl = prefs.getString("sar_host", "https://cloud.vendor.example");
        String suser = SuperArchiveUtils.getMacAddress(this);
        String spw = prefs.getString("sar_pw", "");
        String semail = prefs.getString("sar_email", "");
        String smaxFiles = prefs.getString("ar_max_files", "100");
        int maxFiles = 100;
        // An unparsable ar_max_files value leaves maxFiles at 100.
        try {
            maxFiles = Integer.parseInt(smaxFiles);
        } catch (NumberFormatException nfe) {
        }
        // The service receives the sar folder path rather than one file, together with the host,
        // the file limit and the credentials read above.
        intent.putExtra("path", StorageUtils.getStorageFolderPath(this, "/feedback_book/sar"));
        intent.putExtra("url", surl);
        intent.putExtra("max_files", maxFiles);
        intent.putExtra("user", suser);
        intent.putExtra("pw", spw);
        intent.putExtra("email", semail);

        // startWakefulService holds a wake lock while the upload service runs.
        WakefulBroadcastReceiver.startWakefulService(this, intent);
    }

    public static GregorianCalendar getFileDate(String filename){
        try{
            String[] parts = filename.split("-");
            // Seven parts are also accepted, so a name with one extra dash-separated suffix still
            // parses.
            if (parts.length != 6 && parts.length != 7) {
                return null;
            }
            // The year is stored as two digits offset from 2000, and the month as 1 to 12,
            // converted to the 0-based month that GregorianCalendar expects.
            int year = Integer.parseInt(parts[0]) + 2000;
            int month = Integer.parseInt(parts[1]) - 1;
            int day = Integer.parseInt(parts[2]);
            int hours = Integer.parseInt(parts[3]);
            int mins = Integer.parseInt(parts[4]);
            // Only the first two characters are kept, which strips an extension such as .mp4 from
            // the seconds field.
            int secs = Integer.parseInt(parts[5].substring(0, 2));
            return new GregorianCalendar(year, month, day, hours, mins, secs);
        } catch (Exception e){
            return null;
        }
    }

    /**
     * Non-admin users may delete or send only recent recordings; visibility is decided again after
     * each navigation step.
     */
    private void ShowHideButtons(){
       if(mAdminMode){
           mDelBtn.setVisibility(View.VISIBLE);
           mSendBtn.setVisibility(View.VISIBLE);
       } else {
           GregorianCalendar now = new GregorianCalendar();

           File file = new File(mVideoPath);
           String filename = file.getName();
           GregorianCalendar fileDate = getFileDate(filename);

           long t1 = now.getTimeInMillis();
           // A name without a date counts as old.
           long t2 = fileDate == null ? 0 : fileDate.getTimeInMillis();
           long dt = t1 - t2;
           // 10 * 60 * 1000 is 600000 ms, so the buttons stay visible for ten minutes after the
           // time in the file name. A timestamp in the future gives a negative dt and also shows
           // them.
           if (dt < 10 * 60 * 1000) {
               mDelBtn.setVisibility(View.VISIBLE);
               mSendBtn.setVisibility(View.VISIBLE);
           } else {
               mDelBtn.setVisibility(View.INVISIBLE);
               mSendBtn.setVisibility(View.INVISIBLE);
           }
       }

    }

    private void openSettings(boolean bShowSarPreferance){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String pw = prefs.getString("admin_pw", "");
        // An empty admin_pw skips the prompt and opens settings directly.
        if(!pw.isEmpty()){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.app_name);
            alert.setMessage(R.string.enter_pw);

            // Set an EditText view to get user input
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            alert.setView(input);
            alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String s = input.getText().toString();
                    if((s != null)){
                        // Only an exact match opens SettingsActivity; a wrong entry just closes
                        // the dialog.
                        if(s.equals(pw)){
                            Intent intent = new Intent(ArchiveActivity.this, SettingsActivity.class);
                            // show_sar tells SettingsActivity whether to show the upload
                            // preferences.
                            intent.putExtra("show_sar", bShowSarPreferance);
                            startActivity(intent);
                        }
                    }
                }
            });
            final AlertDialog d = alert.create();
            d.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Started when the prompt appears; after 20 seconds it dismisses the prompt,
                    // and the one-second ticks do nothing.
                    new CountDownTimer(20000, 1000) {

                        @Override
                        public void onFinish() {
                            d.dismiss();
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();
                }
            });
            d.show();
        } else {
            Intent intent = new Intent(ArchiveActivity.this, SettingsActivity.class);
            intent.putExtra("show_sar", bShowSarPreferance);
            startActivity(intent);
        }
    }

}
