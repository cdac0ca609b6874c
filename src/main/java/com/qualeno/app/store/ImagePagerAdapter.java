/*
 * Lets a ViewPager page through a non-empty array of drawable resources without end by reporting a
 * huge page count and mapping each position back into the array with modulo. Each page's key
 * object is its position, which is also stored as a view tag, so isViewFromObject and destroyItem
 * find a page's view by comparing that tag.
 */
package com.qualeno.app.store;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.qualeno.lifx.beta.R;

/**
 * Provides an infinite ViewPager experience for a set of images
 */
public class ImagePagerAdapter extends PagerAdapter {
    /** List of image resources that we should render */
    final int[] images;

    /** Convenient constructor for images */
    public ImagePagerAdapter(int... images) {
        this.images = images;

        // An empty array is rejected here because position % images.length in instantiateItem
        // would divide by zero.
        if(this.images.length == 0) {
            throw new IllegalArgumentException("Must have at least one image");
        }
    }

    @Override
    public final int getCount() {
        // A single image gives a count of one, so there is nothing to swipe to; any other length
        // reports Integer.MAX_VALUE pages.
        return images.length != 1 ? Integer.MAX_VALUE : 1;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        Object position = view.getTag(R.id.tag_position);
        return object instanceof Number && position instanceof  Number
                && ((Number)object).intValue() == ((Number)position).intValue();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // Instantiate the view
        View view = LayoutInflater.from(container.getContext())
                .inflate(R.layout.view_pager_image, container, false);

        // Set the image
        ImageView image = ButterKnife.findById(view, R.id.image);
        // Wraps the position into the array, e.g. with 3 images position 7 shows images[1].
        image.setImageResource(images[position % images.length]);

        // Add it to the list
        container.addView(view);
        // The tag must match the returned key, or isViewFromObject and destroyItem cannot find
        // this view again.
        view.setTag(R.id.tag_position, position);
        return position;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        int count = container.getChildCount();
        // Stops after the first match, since removing a child shifts the indices of those after
        // it.
        for(int i = 0; i < count; ++i) {
            View view = container.getChildAt(i);
            if(isViewFromObject(view, object)) {
                container.removeViewAt(i);
                break;
            }
        }
    }
}
