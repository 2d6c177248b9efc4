/*
 * Shows a swipeable, auto-advancing carousel as a scene node. Each image becomes a vertically
 * flipped texture, and a cached snapshot of an AlarmWidgetPreview is inserted among them as one
 * more page. Each frame, update refreshes the page size and steps the PageScroller, which eases a
 * fractional position toward a target page. draw then shows the live preview when settled on its
 * slot, and otherwise the current and next cached textures through the active PageRenderer.
 * GestureHandler turns touches into drags, flings and snaps, while a self-reposting timer advances
 * the page every 1500 ms until a touch or pauseAutoScroll stops it.
 */
package com.telbenex.launcher.theme.base.alarmpreview;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.Matrix;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.censivn.C3DEngine.Engine;
import com.censivn.C3DEngine.api.element.CacheTexture;
import com.censivn.C3DEngine.common.gl.GLState;
import com.censivn.C3DEngine.config.ScreenConfig;
import com.censivn.C3DEngine.coreapi.gesture.GestureListener;
import com.censivn.C3DEngine.coreapi.node.GroupNode;
import com.censivn.C3DEngine.coreapi.node.Node;
import com.censivn.C3DEngine.utils.LogUtils;
import com.telbenex.launcher.theme.base.effect.renderer.ImageRenderer;
import com.telbenex.launcher.theme.base.effect.renderer.PageRenderer;
import com.telbenex.launcher.theme.base.effect.renderer.ReflectRenderer;

import java.util.ArrayList;
import java.util.List;

public class CarouselPage extends GroupNode {
    private ViewPager.OnPageChangeListener pageListener;
    private View.OnClickListener clickListener;

    private View pageView;

    private String pageTag = "ImagePage";
    /**
     * Renderers are created lazily and reused across switches: slot 0 holds the ReflectRenderer,
     * slot 1 the ImageRenderer.
     */
    private PageRenderer[] renderers = new PageRenderer[2];
    private PageRenderer activeRenderer;
    private float[] transformMatrix = new float[16];
    private float pageWidth, pageHeight;
    private PageScroller scroller;
    /**
     * Holds CacheTexture entries in page order, and scroller indices, including the preview's
     * slot, index straight into it.
     */
    private ArrayList pageTextures = new ArrayList();

    /**
     * Counts settled page changes; every fourth one alternates the renderer, but only while
     * cacheEnabled is true.
     */
    private int flipCount = 0;
    private boolean cacheEnabled = false;

    private GroupNode pageContainer;
    private AlarmWidgetPreview thirdPage;
    /**
     * True while the preview is hidden; draw flips it so that onShow and onHide each run once per
     * arrival and departure.
     */
    private boolean pendingSwitch = true;
    /**
     * Slot of the preview page in pageTextures, lowered by initThirdPage when there are fewer
     * images.
     */
    private int centerIndex = 2;

    public CarouselPage(Engine parent, float pageWidth, float pageHeight) {
        super(parent);

        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;

        pageView = new View(parent.getContext());

        Matrix.setIdentityM(transformMatrix, 0);

        // With no previous renderer, getRenderer yields the ReflectRenderer.
        activeRenderer = getRenderer(parent, null);
        scroller = new PageScroller();

        initialize();
        setSize(ScreenConfig.screenWidth, ScreenConfig.screenHeight);

        setGestureListener(new GestureHandler(this));

        // Posts the first auto-advance, which then keeps reposting itself.
        scroller.startAutoScroll();

    }

    /**
     * Called when the scroller settles on a new page. The empty check matters because thirdPage is
     * only created once textures exist.
     */
    private void refreshIfCentered() {
        if (pageTextures.size() == 0) {
            return;
        }

        int pageIndex = scroller.getIndex();
        if (pageIndex == centerIndex) {
            thirdPage.refresh();
        }
    }

    /**
     * Returns a copy mirrored top to bottom (y scaled by -1), or null for a null input. The caller
     * recycles this copy after upload, which leaves the drawable's own bitmap untouched.
     */
    private Bitmap flipBitmap(Bitmap bitmap) {
        Bitmap resultBitmap = null;
        if (bitmap != null) {
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            matrix.postScale(1f, -1f);
            resultBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return resultBitmap;
    }

    /**
     * The body runs only once, since pageContainer stays non-null afterwards, so a later setImages
     * call adds images but never resizes or re-inserts the preview.
     */
    private void initThirdPage(float width, float height) {
        if (pageContainer == null) {
            pageContainer = new GroupNode(getScene());
            thirdPage = new AlarmWidgetPreview(getScene());

            // For example, a width of 720 gives 720 / 280 / 2 ≈ 1.29 on every axis.
            float scale = width / 280f / 2f;
            thirdPage.getScale().set(scale, scale, scale);
            thirdPage.setEnabled(true);
            pageContainer.addChild(thirdPage);

            pageContainer.setSize(width, height);

            LogUtils.d("initThirdPage", "w:" + width
                    + "  " + "h:" + height);

            CacheTexture cacheElmt = pageContainer.updateCache();// cached texture of the third page
            LogUtils.d("initThirdPage", "w:" + cacheElmt.width
                    + "  " + "h:" + cacheElmt.height);
            // The cached third page is inserted at position 2, or after the last image when there
            // are fewer, and any images loaded after it shift up by one.
            centerIndex = Math.min(centerIndex, pageTextures.size());
            pageTextures.add(centerIndex, cacheElmt);
        }
    }

    @Override
    public void draw() {
        if (isVisible()) {
            update();

            GLState.begin();

            boolean renderFromCache = false;

            // Being idle on the preview slot draws the live container; any other state, including
            // motion toward or away from it, draws cached textures.
            if (scroller.isIdle() && scroller.getIndex() == centerIndex) {
                if (pendingSwitch) {
                    pendingSwitch = false;
                    // onShow runs once on arrival, and pendingSwitch blocks repeats on later
                    // frames.
                    thirdPage.onShow();
                }
            } else {
                if (!pendingSwitch) {
                    pendingSwitch = true;
                    // On departure, hide the preview and re-capture its cache so that the texture
                    // shown while scrolling matches its last live state.
                    thirdPage.onHide();

                    pageContainer.updateCache();
                    LogUtils.d("mLastPageContainer", "update cache!!!");
                }
                renderFromCache = true;
            }


            preTransform();

            GLState.setTransform(getTranslation(), getRotation());

            preDraw();

            if (!renderFromCache) {
                pageContainer.draw();

            } else {
                if (pageTextures.size() > 0) {
                    // Progress is the fractional part of the position. At position 1.3 the current
                    // page (index 1) draws at -0.3 and the next at 0.7, so both slide together.
                    int pageIndex = scroller.getIndex();
                    float progress = scroller.getProgress();

                    int count = pageTextures.size();

                    CacheTexture cacheElmt = (CacheTexture)pageTextures.get(pageIndex);
                    // Pages past the preview slot fill the whole page box, while the preview and
                    // earlier pages keep their aspect ratio at page width. For example, a 360x240
                    // texture on a 720-wide page has zoom 0.5 and draws at 720x480.
                    float zoom = cacheElmt.width / pageWidth;

                    // A page whose textureId is still 0 is not drawn.
                    if (cacheElmt.textureId != 0) {
                        if (pageIndex > centerIndex) {
                            activeRenderer.draw(cacheElmt.textureId,
                                    (int) (pageWidth),
                                    (int) (pageHeight),
                                    -progress,
                                    scroller.getOffset(),
                                    GLState.matrix);
                        } else {
                            activeRenderer.draw(cacheElmt.textureId,
                                    (int) (cacheElmt.width / zoom),
                                    (int) (cacheElmt.height / zoom),
                                    -progress,
                                    scroller.getOffset(),
                                    GLState.matrix);
                        }
                    }

                    int nextIndex = pageIndex + 1;
                    // The last page has no neighbour, so only it is drawn when the position rests
                    // at the end.
                    if (nextIndex < count) {
                        cacheElmt = (CacheTexture)pageTextures.get(nextIndex);
                        zoom = cacheElmt.width / pageWidth;

                        if (cacheElmt.textureId != 0) {
                            if (nextIndex > centerIndex) {
                                activeRenderer.draw(cacheElmt.textureId,
                                        (int) (pageWidth),
                                        (int) (pageHeight),
                                        1 - progress,
                                        scroller.getOffset(),
                                        GLState.matrix);
                            } else {
                                activeRenderer.draw(cacheElmt.textureId,
                                        (int) (cacheElmt.width / zoom),
                                        (int) (cacheElmt.height / zoom),
                                        1 - progress,
                                        scroller.getOffset(),
                                        GLState.matrix);
                            }
                        }
                    }
                }
            }

            postDraw();

            GLState.end();

            postTransform();
        }
    }

    @Override
    public void update() {
        // The page size follows the viewport each frame and replaces the constructor values; drag
        // and draw arithmetic read these fields.
        pageWidth = ScreenConfig.viewportWidth;
        pageHeight = ScreenConfig.screenHeight;

        scroller.step();
    }

    public void pauseAutoScroll() {
        scroller.setAutoScrolling(false);
    }

    /**
     * Without a gesture listener the carousel ignores touches; enabling again starts a fresh one.
     */
    public void setScrollEnabled(boolean enabled) {
        setGestureListener(enabled ? new GestureHandler(this) : null);
    }

    /**
     * Alternates renderers. Null or an ImageRenderer yields the shared ReflectRenderer, a
     * ReflectRenderer yields the shared ImageRenderer, and any other type yields null.
     */
    public PageRenderer getRenderer(Engine parent, PageRenderer prevRenderer) {
        PageRenderer renderer = null;

        if (prevRenderer instanceof ImageRenderer || prevRenderer == null) {
            if (renderers[0] == null) {
                renderers[0] = new ReflectRenderer(parent);
            }

            renderer = renderers[0];
        } else if (prevRenderer instanceof ReflectRenderer) {
            if (renderers[1] == null) {
                renderers[1] = new ImageRenderer(parent);
            }

            renderer = renderers[1];
        }

        return renderer;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * The work is queued on the scene dispatcher, where textures are uploaded. Only BitmapDrawable
     * entries become pages, and they are appended after any pages already loaded.
     */
    public void setImages(final List images) {
        getScene().getDispatcher().queueEvent(new Runnable() {
            @Override
            public void run() {
                Drawable drawable;
                Bitmap bmp;
                int count = images.size();
                for (int i = 0; i < count; i++) {
                    drawable = (Drawable) images.get(i);
                    if (drawable instanceof BitmapDrawable) {
                        bmp = ((BitmapDrawable) drawable).getBitmap();
                        CacheTexture cacheElmt = new CacheTexture(0, true);
                        bmp = flipBitmap(bmp);
                        getScene().getTextureManager().loadTexture(cacheElmt, bmp);
                        bmp.recycle();
                        pageTextures.add(cacheElmt);
                    }
                }

                if (pageTextures.size() > 0) {// size the third page to the first image scaled to the page width
                    CacheTexture cacheElmt = (CacheTexture)pageTextures.get(0);
                    // For example, a 360x240 first image on a 720-wide page gives zoom 2 and a
                    // 720x480 preview.
                    float zoom = pageWidth / cacheElmt.width;
                    initThirdPage(cacheElmt.width * zoom, cacheElmt.height * zoom);
                }
            }
        });
    }

    /**
     * Tracks a fractional page position that eases toward a target, plus an offset eased toward
     * targetOffset and passed to the renderer. The field index is the page last aimed at, while
     * getIndex is the floor of the current position.
     */
    class PageScroller {
        /**
         * easing is the share of the remaining distance covered per step: auto-scroll uses 0.08,
         * drags use slowFactor, and flings and snaps use fastFactor.
         */
        private float position = 0,
                target = 0,
                slowFactor = 0.8f,
                fastFactor = 0.2f,
                easing = slowFactor;
        private int index = 0,
                lastIndex = 0;
        private float offset = 0,
                targetOffset = 0,
                offsetSpeed = .2f;
        private boolean autoScrolling = true;

        /**
         * Idle means the position sits exactly on the aimed page, that page change has already
         * been reported, and the offset has settled at zero.
         */
        public boolean isIdle() {
            return position == (float) index &&
                    lastIndex == getIndex() &&
                    offset == 0;
        }

        /**
         * Called once per frame from update. Moving from 0 toward 1 with easing 0.08, the position
         * goes 0.08, then 0.1536, and within 0.001 of the target it snaps exactly, so the equality
         * checks in isIdle can hold.
         */
        public void step() {
            float diff = target - position;
            if (Math.abs(diff) < .001f) {
                position = target;
                final int newIndex = getIndex();
                // A change is reported only when at rest on the aimed page and that page differs
                // from the last one reported, so frames spent in motion report nothing.
                if (position == (float) index &&
                        lastIndex != newIndex) {
                    lastIndex = newIndex;
                    flipCount++;
                    if (flipCount % 4 == 0 && cacheEnabled) {
                        activeRenderer = getRenderer(getScene(), activeRenderer);
                    }
                    if (pageListener != null) {
                        getScene().getDispatcher().post(new Runnable() {
                            @Override
                            public void run() {
                                pageListener.onPageSelected(newIndex);
                                pageListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
                            }
                        });
                    }

                    refreshIfCentered();
                }
            } else {
                position += diff * easing;
                requestRender();
            }

            // The offset eases independently, so it can still be settling after the position has
            // stopped.
            float targetDiff = targetOffset - offset;
            if (Math.abs(targetDiff) < .001f) {
                offset = targetOffset;
            } else {
                offset += targetDiff * offsetSpeed;
                requestRender();
            }
        }

        /**
         * Every 1500 ms this advances target by one and wraps to 0 past the last page (with 4
         * pages: 1, 2, 3, 0, ...), then reschedules itself. Clearing autoScrolling ends the chain
         * at the next tick, and setting it true again does not repost; only another
         * startAutoScroll call does.
         */
        public void startAutoScroll() {
            if (autoScrolling) {
                getScene().getDispatcher().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (autoScrolling) {
                            easing = .08f;
                            target++;
                            int max = pageTextures.size() - 1;
                            if (target > max) {
                                target = 0f;
                            }
                            offsetSpeed = .02f;
                            // The offset jumps to 1 and then moves slowly, at 0.02 of the gap per
                            // step, toward targetOffset during the automatic move.
                            offset = 1f;
                            index = (int) target;

                            startAutoScroll();
                        }
                    }
                }, 1500);
            }
        }

        public float getOffset() {
            return offset;
        }

        /**
         * Raises the offset toward 1 while the finger is down, and clears autoScrolling so the
         * timer chain stops at its next tick.
         */
        public void beginDrag() {
            targetOffset = 1f;
            offsetSpeed = .2f;
            easing = slowFactor;

            autoScrolling = false;
        }

        public float getProgress() {
            int i = getIndex();
            return position - i;
        }

        /**
         * Limits a position to the range 0 to count-1. With 3 pages, 2.7 becomes 2 and -0.4
         * becomes 0; with no pages every value maps to 0.
         */
        public float clamp(float p) {
            int count = CarouselPage.this.pageTextures.size();
            if (count == 0) {
                p = 0f;
            } else if (p < 0f) {
                p = 0f;
            } else if (p > (float) (count - 1)) {
                p = (float) (count - 1);
            }
            return p;
        }

        public int getIndex() {
            return (int) Math.floor((double) position);
        }

        /**
         * Aims at the page boundary in the fling direction. From position 1.4, next gives ceil 2
         * and previous gives floor 1.
         */
        public void fling(boolean isNext) {
            targetOffset = 0;
            easing = fastFactor;
            if (isNext) {
                target = clamp((float) Math.ceil((double) position));
            } else {
                target = clamp((float) Math.floor((double) position));
            }

            // Updating index makes isIdle wait until this page is reached.
            index = (int) target;
        }

        /**
         * Rounds the target, not the position, so a drag that left the target at 1.6 settles on
         * page 2.
         */
        public void snap() {
            targetOffset = 0;
            easing = fastFactor;
            target = clamp((float) Math.round(target));
            index = (int) target;
        }

        public float getPosition() {
            return position;
        }

        /**
         * Drags call this, and clamping keeps them within the page range.
         */
        public void setTarget(float position) {
            this.target = clamp(position);
        }

        public void setAutoScrolling(boolean autoScrolling) {
            this.autoScrolling = autoScrolling;
        }
    }

    /**
     * Maps touches to the scroller. Down starts a drag from the current position, a drag moves the
     * target, a fling picks the neighbouring page, and lifting without a fling snaps to the
     * nearest page.
     */
    class GestureHandler extends GestureListener {
        private float startOffset;
        private boolean scrolling = false, moved = false;

        public GestureHandler(Node target) {
            super(target);
        }

        @Override
        public void onUp(MotionEvent event) {
            if (!scrolling) {
                scroller.snap();
                requestRender();
            }

            if (pageListener != null) {

                getScene().getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        // SETTLING is reported after every lift, whether or not it was flung.
                        pageListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_SETTLING);
                    }
                });
            }
        }

        @Override
        public void onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
            // Marks the gesture as flung so that onUp does not snap over the fling target. A
            // positive velocityX, with the finger moving right, goes to the previous page.
            scrolling = true;
            scroller.fling(!(velocityX > 0));

            requestRender();
        }

        @Override
        public void onDown(MotionEvent event) {
            // Resets the per-gesture flags, and startOffset anchors later drag deltas.
            scrolling = false;
            moved = false;
            startOffset = scroller.getPosition();
            scroller.beginDrag();
            requestRender();
        }

        @Override
        public void onTap(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                target.getScene().getDispatcher().post(new Runnable() {
                    @Override
                    public void run() {
                        if (clickListener != null) {
                            // The tag carries the floor of the position, which counts the
                            // preview's slot like any image.
                            pageView.setTag(scroller.getIndex());
                            clickListener.onClick(pageView);
                        }
                    }
                });
            }
        }

        @Override
        public void onDrag(MotionEvent from, MotionEvent to) {
            final float dx = to.getX() - from.getX();
            target.getScene().getDispatcher().queueEvent(new Runnable() {
                @Override
                public void run() {
                    // A leftward drag of half the page width, such as dx -360 on a 720-wide page,
                    // moves the target +0.5 page from where the touch began.
                    float offset = -dx / pageWidth;
                    scroller.setTarget(offset + startOffset);
                    requestRender();
                }
            });
        }

        @Override
        public void onScroll(MotionEvent from, MotionEvent to, float vx, float vy) {
            // DRAGGING is reported once per gesture, on the first scroll after onDown resets
            // moved. Unlike the other callbacks, it is called directly rather than posted.
            if (!moved) {
                moved = true;
                if (pageListener != null) {
                    pageListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
                }
            }
        }
    }
}
