package unnamed;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.bratavex.mirroring.bigscreen.R;

/**
 * View binding for a playlist row of the playlists screen (layout playlist_row): the title and the
 * more button.
 */
public final class PlaylistRowBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final TextView title;
    @NonNull
    public final View moreButton;

    private PlaylistRowBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.title = PlaylistItemBinding.find(rootView, R.id.title);
        this.moreButton = PlaylistItemBinding.find(rootView, R.id.more);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static PlaylistRowBinding bind(@NonNull View rootView) {
        return new PlaylistRowBinding(rootView);
    }
}
