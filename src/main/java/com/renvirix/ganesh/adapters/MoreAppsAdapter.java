/*
 * Shows a grid of other apps: each entry of the given AppItem list becomes a row_grid_item cell.
 * The cell's image is loaded by Glide from a fixed base address plus the item's icon name, and its
 * caption is the item's title. Tapping the image opens the item's url through an ACTION_VIEW
 * intent. onCreateViewHolder only ever builds GameViewHolder, which is why onBindViewHolder can
 * cast every holder to it.
 */
package com.renvirix.ganesh.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.renvirix.ganesh.R;
import com.renvirix.ganesh.utils.AppItem;

import java.util.ArrayList;

/**
 * The type More apps adapter.
 */
public class MoreAppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private ArrayList<AppItem> items;

    private Context context;

    public MoreAppsAdapter(ArrayList<AppItem> items, Context context) {
        this.items = items;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        // The count is read from the list on each call, so the list must not be null.
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_grid_item, viewGroup, false);

        return new GameViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int i) {
        // The icon name is appended as-is to the base address, so an icon of a.png loads the base
        // plus a.png; the placeholder shows while the image loads.
        Glide.with(context).load("https://moreapps.example/god/apps/more_apps/"+items.get(i).icon)
                .placeholder(R.drawable.placeholder)
                .into(((GameViewHolder) holder).thumbnail);
        ((GameViewHolder)holder).caption.setText(items.get(i).title);
        ((GameViewHolder)holder).thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the image is tapped rather than taken from i, so a
                // cell rebound to another row after a list change opens the row it now shows.
                context.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(items.get(holder.getAdapterPosition()).url)));
            }

        });

    }

    /**
     * The type Game view holder.
     */
    private class GameViewHolder extends RecyclerView.ViewHolder{
        /**
         * The Thumbnail.
         */
        ImageView thumbnail;
        /**
         * The Caption.
         */
        TextView caption;

        /**
         * Instantiates a new Game view holder.
         *
         * @param itemView the item view
         */
        GameViewHolder(View itemView) {
            super(itemView);
            // Both ids must exist in row_grid_item; otherwise findViewById returns null and
            // binding fails.
            thumbnail = itemView.findViewById(R.id.ImgGameItemImage);
            caption = itemView.findViewById(R.id.TxtGameItemText);
        }
    }
}
