/*
 * Exposes a channel row's views as fields. inflate builds the row from its layout, the private
 * constructor finds each child through PlaylistItemBinding.find, and getRoot returns the inflated
 * row.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.bratavex.mirroring.bigscreen.R;

/**
 * View binding for an IPTV channel row (layout channel_item): icon, title, subtitle, the clickable
 * row and the overflow button.
 */
public final class ChannelItemBinding implements ViewBinding {
    @NonNull
    private final View rootView;
    @NonNull
    public final ImageView icon;
    @NonNull
    public final TextView title;
    @NonNull
    public final TextView subtitle;
    @NonNull
    public final View itemLayout;
    @NonNull
    public final ImageView menuButton;

    /**
     * Private, so a binding comes only from inflate, after the layout has been inflated.
     */
    private ChannelItemBinding(@NonNull View rootView) {
        this.rootView = rootView;
        this.icon = PlaylistItemBinding.find(rootView, R.id.icon);
        this.title = PlaylistItemBinding.find(rootView, R.id.title);
        this.subtitle = PlaylistItemBinding.find(rootView, R.id.subtitle);
        // The row and the menu button are looked up by plain numeric resource ids instead of R.id
        // names.
        this.itemLayout = PlaylistItemBinding.find(rootView, 2131362413);
        this.menuButton = PlaylistItemBinding.find(rootView, 2131362414);
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    @NonNull
    public static ChannelItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attachToRoot false still lets a non-null parent supply the layout params.
        // Attaching is done separately below, so the row is added to the parent at most once.
        View root = inflater.inflate(R.layout.channel_item, parent, false);
        if (attachToParent) {
            // With attachToParent true, the caller must pass a non-null parent.
            parent.addView(root);
        }
        return new ChannelItemBinding(root);
    }
}
