/*
 * A generic RecyclerView adapter that inflates one nova_item_server row per list element, fills
 * its text from titleOf, and reports taps through onItemClick. Subclasses supply only those two
 * hooks. The package-private constructor and abstract methods limit subclasses to this package.
 * The list is stored by reference and not copied, so a caller that changes it must notify the
 * adapter itself.
 */
package com.sollano.adsforcast.movix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollano.adsforcast.R;

import java.util.ArrayList;

/** Grid of item titles (nova_item_server); a click hands the item to onItemClick. */
public abstract class TitleGridAdapter<T> extends RecyclerView.Adapter<TitleGridAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<T> list;

    TitleGridAdapter(Context context, ArrayList<T> list) {
        this.context = context;
        this.list = list;
    }

    abstract String titleOf(T item);

    abstract void onItemClick(T item);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.nova_item_server, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The item is captured as final so the click reports the element bound at this moment, and
        // each rebind of a recycled holder replaces the old listener.
        final T item = list.get(position);
        holder.nova_tvTitle.setText(titleOf(item));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list passed to the constructor throws here on the first layout.
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nova_tvTitle;

        ViewHolder(View itemView) {
            super(itemView);
            // The title view is looked up once per holder, and a layout without this id leaves it
            // null, so setText throws.
            nova_tvTitle = itemView.findViewById(R.id.nova_tvTitle);
        }
    }
}
