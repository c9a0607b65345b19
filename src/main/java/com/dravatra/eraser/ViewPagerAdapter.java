package com.dravatra.eraser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * One page per image. Each page loads basePath joined by "/" with a file name from images.
 */
public class ViewPagerAdapter extends PagerAdapter {
    // Context object
    private Context context;

    // Array of images
    private ArrayList<String> images = new ArrayList<>();

    private String basePath;
    // Layout Inflater
    private LayoutInflater layoutInflater;

    // Viewpager Constructor
    public ViewPagerAdapter(Context context, ArrayList<String> images, String basePath)
    {
        this.context = context;
        // Keeps the caller's list rather than copying it, so later changes to it alter getCount
        // and need notifyDataSetChanged.
        this.images = images;
        this.basePath = basePath;
    }

    @Override
    public int getCount()
    {
        return images.size();
    }

    @Override

    // This defines the active object,
    // that is the object the user can
    //  see. In this case it is the image
    public Object instantiateItem(@NonNull ViewGroup container, int position)
    {
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the view is added to the container below.
        View view = layoutInflater.inflate(R.layout.imagedialog, null);

        ImageView imageView = view .findViewById(R.id.dialog_imageview);

        Glide
                .with(context)
                .load(basePath + "/" + images.get(position))
                .into(imageView);
        // Adding the View
        container.addView(view, 0);

        // The view itself is the page key, which isViewFromObject compares by identity.
        return view;
    }
    @Override

    // This Destroys the object after Use.
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
    {
        container.removeView((View)object);
    }
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        return view == object;
    }
}
