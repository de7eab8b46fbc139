package ru.tallevik.book;

import android.content.Context;

public class StorageUtils {
    /**
     * The app's external files folder followed by folder, which starts with "/".
     */
    public static String getStorageFolderPath(Context context, String folder) {
        return context.getExternalFilesDir(null).getAbsolutePath() + folder;
    }
}
