/*
 * Stand-in for the ijkplayer library's native IjkMediaPlayer, which no registry serves: playback
 * is handed on to android.media.MediaPlayer, and there is no native library to load or profile.
 */
package tv.danmaku.ijk.media.player;

import android.media.MediaPlayer;

public class IjkMediaPlayer extends MediaPlayer implements IMediaPlayer {
    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }
}
