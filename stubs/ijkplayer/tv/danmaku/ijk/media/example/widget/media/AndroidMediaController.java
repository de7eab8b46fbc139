/*
 * Stand-in for the ijkplayer example's AndroidMediaController, which no registry serves: the
 * platform's playback controls.
 */
package tv.danmaku.ijk.media.example.widget.media;

import android.content.Context;
import android.widget.MediaController;

public class AndroidMediaController extends MediaController {
    public AndroidMediaController(Context context, boolean useFastForward) {
        super(context, useFastForward);
    }
}
