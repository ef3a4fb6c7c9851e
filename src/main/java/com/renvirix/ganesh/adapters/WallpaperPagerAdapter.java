/*
 * Pages through a list of drawable resource ids, one full image per page. instantiateItem inflates
 * imageitem, shows the page's resource, adds the view to the container and returns that same view
 * as the page key. isViewFromObject compares that key by identity, and destroyItem removes it. A
 * long press asks for confirmation, then sets that resource as the device wallpaper through
 * WallpaperManager and reports the result in a toast.
 */
package com.renvirix.ganesh.adapters;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.renvirix.ganesh.R;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The type Wallpaper pager adapter.
 */
public class WallpaperPagerAdapter extends PagerAdapter {
    private Context context;

    /**
     * The constructor replaces this list. Its entries are drawable resource ids, passed straight
     * to setImageResource and WallpaperManager.setResource.
     */
    private ArrayList<Integer> images=new ArrayList<>();

    /**
     * Instantiates a new Wallpaper pager adapter.
     *
     * @param context the context
     * @param images  the images
     */
    public WallpaperPagerAdapter(Context context,ArrayList<Integer> images) {
        this.context= context;
        this.images=images;

    }

    @Override
    public int getCount() {
        return images.size();
    }


    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.imageitem, container, false);

        ImageView imageView = itemView.findViewById(R.id.ImgImage);

        // position is final and captured by the listeners below, so the dialog always acts on the
        // image of the page that was long-pressed.
        imageView.setImageResource(images.get(position));
        imageView.setOnLongClickListener(new View.OnLongClickListener() {


            @Override
            public boolean onLongClick(View v) {

                new android.support.v7.app.AlertDialog.Builder(context)
                        .setMessage("Set as wallpaper?")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                WallpaperManager myWallpaperManager
                                        = WallpaperManager.getInstance(context);

                                try {
                                    // Runs on the main thread inside the dialog callback; an
                                    // IOException from writing the wallpaper lands in the catch
                                    // below.
                                    myWallpaperManager.setResource(images.get(position));

                                    Toast.makeText(context, "Wallpaper changed successfully", Toast.LENGTH_SHORT).show();


                                } catch (IOException e) {
                                    // On an IOException the user is told, and the stack trace is
                                    // printed.
                                    e.printStackTrace();
                                    Toast.makeText(context, "Wallpaper could not be changed", Toast.LENGTH_SHORT).show();
                                }
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //cancel
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();


                // Returning true consumes the long press, so no ordinary click is also delivered.
                return true;
            }
        });


        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast assumes imageitem's root is a LinearLayout; object is the view returned by
        // instantiateItem.
        container.removeView((LinearLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
