/*
 * Supplies the pages of a tutorial ViewPager and picks one of three image sets by the screen's
 * height-to-width ratio. The constructor measures the default display and swaps imageId to the
 * best-matching set. getCount follows that array's length. instantiateItem inflates a page, starts
 * loading its image, and wires buttons that move the pager forward. setView must supply the pager
 * before any button is tapped or freeMemory runs, because tutorial_viewPager is only assigned
 * there.
 */
package com.lanvedex.androidapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;

public class TutorialViewPagerAdapter extends PagerAdapter {
	
	Context context;
	ViewPager tutorial_viewPager;

    /**
     * Kept when the display reports a zero width or height. It has five entries while each sized
     * set has six, so the page count depends on which array ends up here.
     */
    int[] imageId = {R.drawable.tutorial_1600p, R.drawable.tutorial_1536p, R.drawable.tutorial_1440p, R.drawable.tutorial_1600p, R.drawable.empty_drawable};
    /**
     * Each sized set holds five tutorial images followed by an empty drawable as the last page.
     */
    int[] imageId_1440p = { R.drawable.tutorial_1_1440p, R.drawable.tutorial_2_1440p, R.drawable.tutorial_3_1440p, R.drawable.tutorial_4_1440p, R.drawable.tutorial_5_1440p, R.drawable.empty_drawable };
    int[] imageId_1536p = { R.drawable.tutorial_1_1536p, R.drawable.tutorial_2_1536p, R.drawable.tutorial_3_1536p, R.drawable.tutorial_4_1536p, R.drawable.tutorial_5_1536p, R.drawable.empty_drawable };
    int[] imageId_1600p = { R.drawable.tutorial_1_1600p, R.drawable.tutorial_2_1600p, R.drawable.tutorial_3_1600p, R.drawable.tutorial_4_1600p, R.drawable.tutorial_5_1600p, R.drawable.empty_drawable };

    /**
     * Hands the resource id to a new BitmapWorkerTask bound to the image view and executes it.
     */
    public static void loadBitmapATask(int resId, ImageView imageView) {
        BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        task.execute(resId);
    }

	public TutorialViewPagerAdapter (Context context){

        this.context = context;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;
        if (width != 0 && height != 0){
            // The ratio is height over width. A 1600x2560 portrait screen gives 1.6 and picks the
            // 1600p set, and 1080x1920 gives about 1.777, which picks 1.77 and the 1440p set.
            // Landscape ratios below 1 land nearest 1.6.
            float screen_aspect_ratio = (float) height/width;

            // The floats are autoboxed into a raw list to match the parameter of closest. On a tie
            // the earlier entry wins, because closest only replaces its choice on a strictly
            // smaller difference.
            ArrayList tutorial_ratios = new ArrayList();
            tutorial_ratios.add(1.66f);
            tutorial_ratios.add(1.6f);
            tutorial_ratios.add(1.77f);
            float closest_ratio = closest(screen_aspect_ratio, tutorial_ratios);
            // Exact float comparison works because closest returns one of the same list values
            // unchanged. The ratio 1.66 maps to the 1536p images and 1.77 maps to the 1440p
            // images.
            if (closest_ratio == 1.6f) imageId = imageId_1600p;
            if (closest_ratio == 1.66f) imageId = imageId_1536p;
            if (closest_ratio == 1.77f) imageId = imageId_1440p;
        }
    }

    // Which of the values in list 'myList' is closest to value 'myNumber'?
    public float closest(float myNumber, ArrayList<Float> myList) {
        // Starting from the input means an empty list returns myNumber itself.
        float closest = myNumber, minDiff;
        minDiff = Float.MAX_VALUE;

        for (float i : myList) {
            float currentDiff = Math.abs(i - myNumber);
            if (currentDiff < minDiff) { closest = i; minDiff = currentDiff; }
        }
        return closest;
    }

    @Override
    public int getCount() {
        return imageId.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key object is the inflated view itself, because instantiateItem returns that
        // view.
        return view == ((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {

        // The context must be an Activity, or this cast throws a ClassCastException.
        View itemView = ((Activity)context).getLayoutInflater().inflate(R.layout.tutorial_item, container, false);

        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
        imageView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	loadBitmapATask(imageId[position], imageView);
        View nextButton = itemView.findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances to the following page with a smooth scroll.
                if (position != getCount()) tutorial_viewPager.setCurrentItem(position + 1, true);
            }
        });

        // The first page also has a start button, which advances like the next button, and a close
        // button, which asks the current ParentActivity to close the tutorial.
        if (position == 0){
            View startTutorialButton = itemView.findViewById(R.id.start_tutorial_button);
            startTutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position != getCount()) tutorial_viewPager.setCurrentItem(position + 1, true);
                }
            });
            View closeTutorialButton = itemView.findViewById(R.id.close_tutorial_button);
            closeTutorialButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ParentActivity.getCurrentInstance().closeTutorial();
                }
            });
        }

        // The page at index 4 has a center button that moves to index 5, which is the empty last
        // page in the sized sets.
        if (position == 4){
            View centerButton = itemView.findViewById(R.id.center_button);
            centerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (position != getCount()) tutorial_viewPager.setCurrentItem(position + 1, true);
                }
            });
        }

        ((ViewPager) container).addView(itemView);

        // This view becomes the key that isViewFromObject matches and destroyItem removes.
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    public void freeMemory(){
        // Removes every child view from the pager that setView stored.
        tutorial_viewPager.removeAllViews();
    }

    public void setView(ViewPager viewPager){
        this.tutorial_viewPager = viewPager;
    }

}
