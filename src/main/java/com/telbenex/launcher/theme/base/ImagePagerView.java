/*
 * Shows a list of bitmaps as full-screen pages on a black background, forwarding taps on any page
 * to a single OnImageClickListener. setImages fills the shared bitmaps list that the inner adapter
 * reads by position, then jumps to the requested page. A page-change listener sends a stat the
 * first time page 1 is reached and re-arms when the user returns to page 0.
 */
package com.telbenex.launcher.theme.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telbenex.launcher.theme.base.report.StatsReporter;
import com.telbenex.launcher.theme.base.view.PreviewImageView;

import java.util.ArrayList;
import java.util.List;

public class ImagePagerView extends FrameLayout implements View.OnClickListener {
    private ViewPager viewPager;
    private ImagePagerAdapter adapter;
    /**
     * Raw list of Bitmap, read by the adapter by position; the shown code only ever appends to it.
     */
    private List bitmaps;
    private OnImageClickListener clickListener;
    /**
     * Limits the page-1 stat to one report per visit coming from page 0.
     */
    private boolean hasReported = false;

    public ImagePagerView(Context context) {
        super(context);
        setBackgroundColor(0xff000000);
        viewPager = new ViewPager(getContext());
        // Keeps up to two pages on each side of the current one alive, so neighboring images
        // aren't rebuilt while swiping.
        viewPager.setOffscreenPageLimit(2);
        addView(viewPager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bitmaps = new ArrayList();
        adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // E.g. 0→1 reports, 1→2→1 doesn't, and 1→0→1 reports again; pages beyond 1 never
                // touch the flag.
                if (position == 1) {
                    if (!hasReported) {
                        StatsReporter.report(false, "beautify_theme_detail", "click", "14", "inlet", "2", "context", "1");
                        hasReported = true;
                    }
                } else if (position == 0) {
                    hasReported = false;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onImageClick();
        }
    }

    public void setImageClickListener(OnImageClickListener listener) {
        this.clickListener = listener;
    }

    public static interface OnImageClickListener {
        void onImageClick();
    }

    /**
     * Appends rather than replaces, so a second call adds to the pages already shown. Every
     * element must be a BitmapDrawable or the cast throws. notifyDataSetChanged runs before
     * setCurrentItem so the target index already exists in the adapter.
     */
    public void setImages(int index, List drawables) {
        for (Object drawable : drawables) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmaps.add(bitmap);
        }
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(index);
    }

    private class ImagePagerAdapter extends PagerAdapter {
        private FrameLayout.LayoutParams itemParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        @Override
        public int getCount() {
            return null == bitmaps ? 0 : bitmaps.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createItemView(container, position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the view itself.
            return view == object;
        }

        public View createItemView(ViewGroup parent, int position) {
            PreviewImageView imageView = new PreviewImageView(getContext());
            // Every page shares this view's click handler, which forwards to clickListener.
            imageView.setOnClickListener(ImagePagerView.this);
            Bitmap bitmap = (Bitmap) bitmaps.get(position);
            imageView.setBitmap(bitmap);
            parent.addView(imageView, itemParams);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
