/*
 * Displays a remote image through the shared ImageLoader from VolleyInit. Each loadImageUrl call
 * cancels the container from the previous call before starting a new request, so only the latest
 * url can set the bitmap.
 */
package com.telbenex.base.volley;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * An ImageView that shows the image of a url, loaded through the app's Volley image loader.
 */
public class AppIconImageView extends ImageView {
    /**
     * The container from the last loadImageUrl call, kept only so that the next call can cancel
     * it.
     */
    private ImageLoader.ImageContainer request;

    public AppIconImageView(Context context) {
        super(context);
    }

    public AppIconImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows defaultResId (when not 0) until the image arrives; a newer call drops the older
     * request. With fadeIn, an image that was not in the cache fades in.
     */
    public void loadImageUrl(String url, int defaultResId, final boolean fadeIn) {
        if (request != null) {
            request.cancelRequest();
        }
        if (defaultResId != 0) {
            setImageResource(defaultResId);
        }
        request = VolleyInit.getImageLoader(getContext()).get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley first calls onResponse with a null bitmap when the image is not cached
                // and calls it again once the bitmap arrives, so the null call is skipped.
                if (response.getBitmap() != null) {
                    setImageBitmap(response.getBitmap());
                    // isImmediate is true for a memory-cache hit, so cached images appear at once
                    // without the fade.
                    if (fadeIn && !isImmediate) {
                        setAlpha(0f);
                        animate().alpha(1f);
                    }
                }
            }

            // On error, the view keeps whatever it already shows, such as the default image.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }
}
