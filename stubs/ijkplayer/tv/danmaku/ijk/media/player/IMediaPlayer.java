/*
 * Stand-in for the ijkplayer library's IMediaPlayer, which no registry serves: only the
 * completion callback that the app uses.
 */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {
    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }
}
