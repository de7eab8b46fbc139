package ru.tallevik.vms;

import android.media.AudioManager;
import android.media.ToneGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The part of the recording program's activity that the archive screen uses.
 */
public class SDLActivity {
    private static ToneGenerator sToneGenerator;

    /**
     * Full paths of the files in dir that end in "." + ext, newest name first. A missing folder
     * gives an empty list.
     */
    public static ArrayList<String> MakeFileList(String ext, String dir) {
        ArrayList<String> list = new ArrayList<String>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith("." + ext))
                    list.add(file.getAbsolutePath());
            }
        }
        Collections.sort(list, Collections.reverseOrder());
        return list;
    }

    public static void playBeep() {
        if (sToneGenerator == null)
            sToneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        sToneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }
}
