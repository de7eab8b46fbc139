/*
 * Runs on the IntentService worker thread. It lists the folder in "path", deletes all but the
 * newest max_files names, then POSTs each remaining file to url + "/upload" with Basic auth. A
 * file is deleted only after a 2xx answer.
 */
package ru.tallevik.book;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Sends the files in "path" to the cloud archive at "url", oldest name first; past "max_files",
 * the oldest are dropped unsent.
 */
public class UploadFilesIntentService extends IntentService {

    public UploadFilesIntentService() {
        super("UploadFilesIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            File[] files = new File(intent.getStringExtra("path")).listFiles();
            if (files == null)
                return;
            // File sorts by path, and these files share a folder, so this orders them by name;
            // names that start with a fixed-width timestamp come out oldest first.
            Arrays.sort(files);
            // For example, with 5 files and max_files 2, first is 3: files 0 to 2 are deleted and
            // files 3 and 4 are sent. A missing extra counts as 100.
            int first = Math.max(0, files.length - intent.getIntExtra("max_files", 100));
            for (int i = 0; i < first; i++)
                files[i].delete();
            String auth = intent.getStringExtra("user") + ":" + intent.getStringExtra("pw");
            auth = "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP);
            String email = URLEncoder.encode(intent.getStringExtra("email"), "UTF-8");
            for (int i = first; i < files.length; i++) {
                URL url = new URL(intent.getStringExtra("url") + "/upload?name="
                        + URLEncoder.encode(files[i].getName(), "UTF-8") + "&email=" + email);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", auth);
                // Sends the file length as Content-Length and streams the body without buffering
                // it all in memory.
                connection.setFixedLengthStreamingMode(files[i].length());
                InputStream in = new FileInputStream(files[i]);
                OutputStream out = connection.getOutputStream();
                byte[] buf = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buf)) != -1)
                    out.write(buf, 0, bytesRead);
                in.close();
                out.close();
                // Any IOException ends the loop, so the file that failed and every later file stay
                // on disk.
                int code = connection.getResponseCode();
                connection.disconnect();
                // A refused file stays for the next send.
                if (code / 100 == 2)
                    files[i].delete();
            }
        } catch (IOException e) {
            // The server can't be reached: the files wait for the next send.
            e.printStackTrace();
        } finally {
            // In finally, so the wake lock taken by the starting receiver is released on every
            // path, including an early return or a failure.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
