package unnamed;

import android.text.Spanned;

/**
 * One timed text of a subtitle. Times are in microseconds.
 */
public class SubtitleCue {
    public final Spanned text;
    public final long start;
    public final long end;
    /** The screen line the text is placed on; 0 leaves it to the player. */
    public int line;

    public SubtitleCue(Spanned text, long start, long end) {
        this.text = text;
        this.start = start;
        this.end = end;
    }
}
