/*
 * Shows a paged carousel of full-screen images inside the 3D engine's page container. The
 * constructor posts a build task to the engine's render thread. That task turns any stored
 * drawables into sprites, creates the CarouselPage adapter, and then flushes the data and
 * listeners stored before the adapter existed. setData and the two listener setters share this
 * object's lock with that flush. Values set before the adapter exists wait in fields and are
 * applied once; later values go straight to the adapter. scrollToFirst and setScrollEnabled also
 * post to the render thread, so they queue behind the build task.
 */
package com.telbenex.launcher.theme.base.alarmpreview;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.api.element.Material;
import com.censivn.C3DEngine.config.ScreenConfig;
import com.censivn.C3DEngine.coreapi.node.Node;
import com.censivn.C3DEngine.coreapi.node.PageContainer;
import com.censivn.C3DEngine.coreapi.node.Sprite;

import java.util.List;

public class ImagePagerContainer extends PageContainer {
	private String tag = "ImagePagerContainer";
    private View.OnClickListener clickListener;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Null until the build task runs; the setters test it to decide between storing a value and
     * forwarding it.
     */
    private CarouselPage adapter;

    /**
     * Pending data, kept only while the adapter is null and cleared once handed over; drawables
     * entries are cast to Drawable and then BitmapDrawable.
     */
    private List drawables;
    private List images;

    public ImagePagerContainer(Engine nativeAdapter) {
        super(nativeAdapter);

        buildPager();
    }

    public void release() {
        // Before the build task has run there is no adapter, so this does nothing.
        if (adapter != null) {
            adapter.pauseAutoScroll();
        }
    }

    public void scrollToFirst() {
        getEngine().getRenderThread().post(new Runnable() {
            @Override
            public void run() {
                // Skips the jump when the container has no pages, so setCurrentPage never gets
                // index 0 of an empty pager.
                if (getPageCount() > 0) {
                    setCurrentPage(0);
                }
            }
        });
    }

    /**
     * Posted after the build task, like scrollToFirst, so the carousel exists when it runs.
     */
    public void setScrollEnabled(final boolean enabled) {
        getEngine().getRenderThread().post(new Runnable() {
            @Override
            public void run() {
                adapter.setScrollEnabled(enabled);
            }
        });
    }

    /**
     * The constructor calls this; each further call posts another task that adds another set of
     * sprites and another adapter as children.
     */
    public void buildPager() {
        getEngine().getRenderThread().post(new Runnable() {
            @Override
            public void run() {
                // create page item
                if (drawables != null && drawables.size() > 0) {
                    for (int i = 0; i < drawables.size(); i++) {
                        Drawable drawable = (Drawable) drawables.get(i);
                        if (drawable != null) {
                            Node item = createRenderer(drawable);
                            addChild(item);
                        }
                    }
                }
                // create pager adapter
                synchronized (ImagePagerContainer.this) {
                    adapter = new CarouselPage(getEngine(), ScreenConfig.width, ScreenConfig.height);
                    addChild(adapter);

                    // Applies the stored values. The adapter now exists, so they go to it and the
                    // stored fields are cleared. The setters take the same lock, so a value is
                    // either stored before this or handed to the adapter after it.
                    setData(drawables, images);
                    setOnItemClickListener(clickListener);
                    setPageChangeListener(pageChangeListener);
                }
            }

            private Node createRenderer(Drawable drawable) {
                Material material = new Material(
                        0,
                        true);
                // Each non-null drawable must be a BitmapDrawable, or this cast throws on the
                // render thread.
                Bitmap bmp =  ((BitmapDrawable)drawable).getBitmap();
                getEngine().getTextureManager().bindBitmap(material, bmp);

                final Sprite renderer = new Sprite(getEngine(),
                        ScreenConfig.width, ScreenConfig.height) {

                    @Override
                    public void onUpdate() {
                        super.onUpdate();

                        // set render size
                        if (ScreenConfig.width != getWidth() || ScreenConfig.height != getHeight()) {
                            setWidth((float) ScreenConfig.width);
                            setHeight(ScreenConfig.height);
                        }
                    }
                };

                renderer.getMaterials().add(material);
                return renderer;
            }
        });
    }

    public synchronized void setPageChangeListener(ViewPager.OnPageChangeListener l) {
        // A null listener is ignored, so this method cannot remove a listener once set.
        if (l != null) {
            if (adapter != null) {
                adapter.setOnPageChangeListener(l);
                // The field is cleared once the listener is forwarded, so a later flush does not
                // apply it again.
                pageChangeListener = null;
            } else {
                pageChangeListener = l;
            }
        }
    }

    public synchronized void setOnItemClickListener(View.OnClickListener l) {
        if (l != null) {
            if (adapter != null) {
                adapter.setOnClickListener(l);
                clickListener = null;
            } else {
                clickListener = l;
            }
        }
    }

    /**
     * A call with null images is ignored, drawables included. Only images go to the adapter.
     * Drawables become sprites only when the pages are built.
     */
    public synchronized void setData(List drawables, List images) {
        if (images != null){
            if (adapter != null) {
                adapter.setImages(images);
                // Both fields are cleared here. Drawables passed after the build only reach this
                // branch and never become sprites.
                this.images = null;
                this.drawables = null;
            } else {
                this.images = images;
                this.drawables = drawables;
            }
        }
    }
}
