/*
 * Binds a list of audio items to rows that each show a title, and passes a tap or long press on a
 * row to the listener as the item bound to that row. The list is kept as the same object that was
 * passed in, so the rows show its current size and order.
 */
package com.brilenor.kaliasiska.skareggae;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows the titles of audio items; a tap or a long press on one goes to the listener.
 */
class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {

    interface Listener {
        void onTrackClick(AudioItem item);

        void onTrackLongClick(AudioItem item);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
        }
    }

    private final List<AudioItem> items;
    private final Listener listener;

    TrackAdapter(List<AudioItem> items, Listener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent here, because RecyclerView adds the row itself.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AudioItem item = items.get(position);
        holder.title.setText(item.title);
        // Holders are reused for other positions, so the handlers are set again on each bind, and
        // each one captures the item of this bind.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTrackClick(item);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onTrackLongClick(item);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
