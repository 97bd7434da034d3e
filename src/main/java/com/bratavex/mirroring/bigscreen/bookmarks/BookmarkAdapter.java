package com.bratavex.mirroring.bigscreen.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.connectsdk.R;
import com.bratavex.mirroring.bigscreen.WebVideoCasterApplication;
import com.bratavex.mirroring.bigscreen.db.AppDatabase;

import java.util.List;

import unnamed.Bookmark;
import unnamed.BrowserPreferences;
import unnamed.PremiumDialogs;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

/**
 * Adapter for the bookmark list. Rows open, remove or delete a bookmark through the listener, and
 * only work once the browser is available.
 */
public class BookmarkAdapter extends ArrayAdapter<Bookmark> {

    private static final String TAG = BookmarkAdapter.class.getSimpleName();

    public interface BookmarkListener {

        void openBookmark(String url);

        void removeBookmark(Bookmark bookmark);

        void onDismissed();
    }

    final BookmarkListener listener;

    public BookmarkAdapter(Context context, List<Bookmark> bookmarks, BookmarkListener listener) {

        super(context, R.layout.list_item_bookmark, bookmarks);
        this.listener = listener;
    }

    /**
     * Deletes from the database first, then from the list given to the constructor, which
     * ArrayAdapter.remove changes in place.
     */
    final void deleteBookmark(Bookmark bookmark) {

        AppDatabase.deleteBookmark(bookmark);
        remove(bookmark);
        notifyDataSetChanged();
    }

    /**
     * A new row is inflated on every call, so each row's listeners capture only this position's
     * bookmark.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View rowView = inflater.inflate(R.layout.list_item_bookmark, parent, false);

        final View contentView = rowView.findViewById(R.id.bookmark_content);

        final TextView titleTextView = (TextView) rowView.findViewById(R.id.bookmark_title);

        final TextView urlTextView = (TextView) rowView.findViewById(R.id.bookmark_url);

        final AppCompatImageView imageView = (AppCompatImageView) rowView.findViewById(R.id.image_view_favicon);

        final ImageView contextMenu = (AppCompatImageView) rowView.findViewById(R.id.context_menu);

        final Bookmark bookmark = getItem(position);

        titleTextView.setText(bookmark.getTitle());

        final String url = bookmark.getUrl();

        urlTextView.setText(url);

        final Context context = getContext();

        // Glide is started only for a live Activity, so no load is tied to a finished screen.
        if (context instanceof Activity && UiUtils.isActivityAlive((Activity) context)) {

            String host = Uri.parse(url).getHost();
            String faviconUrl = "https://www.google.com/s2/favicons?domain=" + Uri.encode(host == null ? "" : host);

            // Google pages get the full-size Google icon instead of the favicon service result
            if (url.startsWith("https://www.google.com")) {

                faviconUrl = "https://www.google.com/images/branding/product/ico/googleg_lodp.ico";
            }

            // ARGB_8888 keeps the icon's transparency. The placeholder shows until the bitmap
            // arrives.
            final RequestOptions requestOptions = new RequestOptions().format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888).placeholder(R.drawable.ic_language_white_24dp);

            com.bumptech.glide.Glide.with(getContext()).asBitmap().load(BrowserPreferences.serviceUrl(faviconUrl)).apply(requestOptions).into(imageView);
        }

        // The menu button gets its own listener holding this adapter and this row's bookmark.
        contextMenu.setOnClickListener(new BookmarkMenuClickListener(this, bookmark));

        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Availability is checked again at click time, because it may have changed since
                // the row was drawn.
                if (!WebVideoCasterApplication.isBrowserAvailable(getContext())) {

                    // This cast needs the adapter's context to be an Activity.
                    PremiumDialogs.showPremiumRequired((Activity) getContext(), "bookmarks_activity", new PremiumDialogs.ConfirmListener() {

                        @Override
                        public void onConfirm() {

                            // Redraw so the rows pick up the new availability, alpha included.
                            notifyDataSetChanged();
                        }
                    }, getContext().getString(com.jirbo.adcolony.R.string.Base_Widget_AppCompat_ActionButton_Overflow), new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {

                            listener.onDismissed();
                        }
                    });

                } else {

                    Log.i(TAG, "Going to open " + url);
                    listener.openBookmark(url);
                }
            }
        });

        // Long press turns on marquee scrolling for cut-off text. Returning true consumes the
        // press, so no click follows.
        contentView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View view) {

                UiUtils.enableMarquee(titleTextView);
                UiUtils.enableMarquee(urlTextView);

                return true;
            }
        });

        // Rows are dimmed while the browser is not available
        if (WebVideoCasterApplication.isBrowserAvailable(getContext())) {

            rowView.setAlpha(1.0f);

        } else {

            rowView.setAlpha(0.54f);
        }

        return rowView;
    }
}
