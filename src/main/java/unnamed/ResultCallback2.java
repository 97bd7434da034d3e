/*
 * Captures the arguments of a pending subtitle playback step. When an RxJava stream emits a
 * Boolean result, it forwards them together with that result to
 * MediaPlaybackHelper.onSubtitleResultStatic.
 */
package unnamed;

import androidx.appcompat.app.AppCompatActivity;

import com.bratavex.mirroring.bigscreen.MediaPlaybackHelper;

import java.util.List;

import io.reactivex.functions.Consumer;

public final class ResultCallback2 implements Consumer {
    public final SubtitleUrlAndTime mediaInfo;
    public final List items;
    public final long startTime;
    public final ExtraInfoMediaInfo request;
    public final boolean autoPlay;
    public final AppCompatActivity activity;
    public final long timeout;
    public final boolean keepOpen;

    public ResultCallback2(ExtraInfoMediaInfo extraInfoMediaInfo, boolean autoPlay, SubtitleUrlAndTime subtitleUrlAndTime, AppCompatActivity appCompatActivity, long startTime, boolean keepOpen, long timeout, List list) {
        this.request = extraInfoMediaInfo;
        this.autoPlay = autoPlay;
        this.mediaInfo = subtitleUrlAndTime;
        this.activity = appCompatActivity;
        this.startTime = startTime;
        this.keepOpen = keepOpen;
        this.timeout = timeout;
        this.items = list;
    }

    /**
     * The emitted item is cast to Boolean, so any other type throws ClassCastException, and a null
     * item passes through as a null Boolean. The fields are forwarded in a different order than
     * the constructor takes them.
     */
    @Override
    public final void accept(Object obj) {
        MediaPlaybackHelper.onSubtitleResultStatic(this.request, this.autoPlay, this.mediaInfo, this.activity, this.startTime, this.keepOpen, this.timeout, this.items, (Boolean) obj);
    }
}
