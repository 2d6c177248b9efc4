/*
 * Builds a half-scale, two-sided 3D preview of an alarm widget and animates it. The root group
 * holds a dial group, which is turned 180 degrees about y and placed behind, and a tab group in
 * front of it. refresh runs a long eased animation of the root group toward 180, then a short
 * follow-up animation, then a reveal animation back to 0. Textures load at most once per instance:
 * each queued TextureLoadTask attaches its texture to its targets, records it in a public field
 * and removes itself from pendingTasks, and the completion hooks fire when that list empties.
 */
package com.telbenex.launcher.theme.base.alarmpreview;

import android.graphics.Bitmap;

import com.censivn.C3DEngine.EngineContext;
import com.censivn.C3DEngine.api.element.Texture;
import com.censivn.C3DEngine.coreapi.animation.Animation;
import com.censivn.C3DEngine.coreapi.animation.AnimationManager;
import com.censivn.C3DEngine.coreapi.animation.Easing;
import com.censivn.C3DEngine.coreapi.objects.Object3d;
import com.censivn.C3DEngine.coreapi.objects.ObjectContainer;
import com.censivn.C3DEngine.coreapi.objects.Plane;
import com.censivn.C3DEngine.coreapi.objects.sprite.Sprite;
import com.censivn.C3DEngine.coreapi.objects.sprite.SpriteSheet;
import com.censivn.C3DEngine.coreapi.resource.TaskExecutor;
import com.censivn.C3DEngine.coreapi.resource.TextureManager;
import com.censivn.C3DEngine.utils.BitmapUtils;
import com.censivn.C3DEngine.utils.LogUtils;
import com.cm.util.DimenUtils;
import com.telbenex.launcher.theme.base.R;

import java.util.ArrayList;
import java.util.Iterator;

public class AlarmWidgetPreview extends ObjectContainer {


    /**
     * Base duration: the follow-up animation uses it once, and both root-group animations use
     * three times it.
     */
    private final int animDuration = 1000;

    /**
     * Uniform scale the constructor applies on all three axes, so the preview shows at half its
     * built size.
     */
    private float defaultScale = 0.5f;


    private ObjectContainer rootGroup;

    private Plane backBg;
    private Plane smallCircle;
    private Plane toggle;
    private ObjectContainer dialGroup;
    private Plane frontBg;
    private SpriteSheet tabsWeek;
    private ObjectContainer tabGroup;
    private SpriteSheet weekGroup;

    public Texture frontBgTexture;
    public Texture frontContentTexture;
    public Texture backBgTexture;
    public Texture smallCircleTexture;
    public Texture toggleTexture;
    public Texture weekTexture;


    private TaskExecutor bitmapLoader;

    private TextureManager textureFactory;


    /**
     * Set while an animation chain runs, so refresh does not restart the chain midway.
     */
    private boolean animating = false;

    /**
     * Holds the TextureLoadTask objects that have not yet applied their texture; each task removes
     * itself in applyBitmap.
     */
    protected ArrayList pendingTasks = new ArrayList();
    /**
     * Set before any task is queued, so any later call to loadTextures returns at once.
     */
    protected boolean texturesLoaded = false;

    public AlarmWidgetPreview(EngineContext engineContext) {
        super(engineContext);


        // Kept for the tasks: applyBitmap uses the texture manager and each task is bound to the
        // task executor.
        textureFactory = engineContext.getTextureManager();
        bitmapLoader = engineContext.getTaskExecutor();

        scale().x = defaultScale;
        scale().y = defaultScale;
        scale().z = defaultScale;

        // Runs after the scale is set; the scene graph is built once and reused for every show and
        // animation.
        initScene();
    }

    private void buildDial() {
        dialGroup = new ObjectContainer(getEngineContext());
        // The dial sits behind the tab group and is turned to face the opposite way, so the root
        // group's half-turn swaps which side faces the viewer.
        dialGroup.position().z = -10;
        dialGroup.rotation().y = 180;

        backBg = new Plane(this.getEngineContext(), 416, 416);
        // Double-sided, so the back plate still draws when the dial faces away.
        backBg.setDoubleSided(true);

        dialGroup.addChild(backBg);

        smallCircle = new Plane(this.getEngineContext(), 316, 316);

        smallCircle.position().z = 50;

        dialGroup.addChild(smallCircle);

        // 2 / 3f is float division, so the width is about 296.667 and not 296.
        toggle = new Plane(this.getEngineContext(), 296 + 2 / 3f, 107.49999f);
        toggle.position().x = 96;
        toggle.position().z = 100;
        dialGroup.addChild(toggle);

        // The week sheet is 127 wide and 525 tall, which is seven rows of 75, one row per day.
        weekGroup = new SpriteSheet(getEngineContext(), 7, 1, 127, 525);

        float baseAngle = 90;

        // lay the seven day sprites out on a circle, one every 24 degrees
        for (int i = 0; i < 7; i++) {
            Sprite daySprite = weekGroup.getSprite(i);
            daySprite.setRegion(0, i * 75, 127, 75);
            // Places each day on a radius-215 circle. For i = 0 the angle is 90, giving x = -215
            // and y = 0. For i = 3 the angle is 18, giving about x = -66.4 and y = 204.5. The last
            // day sits at -54.
            daySprite.position().y = (float) (215 * Math.cos(Math.toRadians(baseAngle)));
            daySprite.position().x = -(float) (215 * Math.sin(Math.toRadians(baseAngle)));


            // Turns each sprite by its own angle so the label follows the circle.
            daySprite.rotation().z = baseAngle;
            daySprite.scale().setAll(0.83f, 0.83f, 0.83f);
            daySprite.update();

            baseAngle -= 24;
        }

        dialGroup.addChild(weekGroup);

        // rootGroup must already exist, which is why initScene creates it before building the dial
        // and the tabs.
        rootGroup.addChild(dialGroup);
    }


    private void initScene() {
        rootGroup = new ObjectContainer(getEngineContext());
        buildDial();
        buildTabs();
        // Attached last, after both groups hang under rootGroup.
        addChild(rootGroup);
    }

    private void startIntroAnimation() {
        animating = true;
        // Main animation on rootGroup. At the first update past the halfway point it calls
        // onMidAnimation once, and the midDone flag stops that call from repeating.
        Animation rotateAnim = new Animation() {

            private boolean midDone = false;

            @Override
            public void onUpdate(float t) {
                if (t > 0.5f && !midDone) {
                    onMidAnimation(false);
                    midDone = true;
                }
            }

            @Override
            public void onComplete() {
                // Runs after the main animation finishes. Its own completion starts the reveal
                // animation and then clears animating.
                Animation openAnim = new Animation() {

                    @Override
                    public void onComplete() {
                        startRevealAnimation();
                        animating = false;
                    }
                };

                openAnim.setDuration(animDuration);
                AnimationManager.start(AlarmWidgetPreview.this, 1, openAnim);

            }
        };

        rotateAnim.setEasing(Easing.EASE_IN_OUT);

        rotateAnim.setTarget(180);

        // Stops any animation already running on rootGroup so the new one does not compete with
        // it.
        AnimationManager.stop(rootGroup);

        AnimationManager.start(rootGroup, animDuration * 3, rotateAnim);
    }


    private void startRevealAnimation() {
        // Drives rootGroup back to target 0 with the same easing and length, sets animating on
        // start and clears it on completion.
        Animation rotateAnim = new Animation() {
            private boolean midDone = false;

            @Override
            public void onUpdate(float t) {

                if (t > 0.5f && !midDone) {
                    onMidAnimation(false);
                    midDone = true;
                }
            }

            @Override
            public void onComplete() {
                onAnimationComplete();
                animating = false;
            }

            @Override
            public void onStart() {
                animating = true;
            }
        };
        rotateAnim.setEasing(Easing.EASE_IN_OUT);
        rotateAnim.setTarget(0);

        AnimationManager.stop(rootGroup);

        AnimationManager.start(rootGroup, animDuration * 3, rotateAnim);
    }

    private void buildTabs() {
        tabGroup = new ObjectContainer(this.getEngineContext());

        // Moves the tab group in front of the dial's -10 depth by 10 dp turned to pixels, so the
        // offset depends on screen density.
        tabGroup.position().z = DimenUtils.dp2px(getEngineContext().getContext(), 10);

        frontBg = new Plane(this.getEngineContext(), 416, 416);
        tabGroup.addChild(frontBg);

        // The sheet height is the sum of the six slices, 534. Each sprite below reads the slice
        // that starts where the one before it ends.
        tabsWeek = new SpriteSheet(this.getEngineContext(), 6, 1, 300, 234 + 78 + 48 + 40 + 89 + 45);

        Sprite tab6 = tabsWeek.getSprite(0);
        tab6.setRegion(0, 0, 300, 234);
        tab6.position().y = 180;
        tab6.position().z = 100;

        tab6.scale().setAll(0.8f, 0.8f, 0.8f);
        tab6.update();

        Sprite tab5 = tabsWeek.getSprite(1);
        tab5.setRegion(0, 234, 300, 78);
        tab5.position().y = 75;
        tab5.position().z = 90;

        tab5.scale().setAll(0.8f, 0.8f, 0.8f);
        tab5.update();

        Sprite tab4 = tabsWeek.getSprite(2);
        tab4.setRegion(0, 234 + 78, 300, 48);
        tab4.position().y = 40;
        tab4.position().z = 60;
        tab4.scale().setAll(0.8f, 0.8f, 0.8f);
        tab4.update();

        Sprite tab3 = tabsWeek.getSprite(3);
        tab3.setRegion(0, 234 + 78 + 48, 300, 40);
        tab3.position().y = 5;
        tab3.position().z = 40;
        tab3.scale().setAll(0.8f, 0.8f, 0.8f);
        tab3.update();

        Sprite tab2 = tabsWeek.getSprite(4);
        tab2.setRegion(0, 234 + 78 + 48 + 40, 300, 89);
        tab2.position().y = -45;
        tab2.position().z = 100;
        // This slice is scaled 0.9, while the other five use 0.8.
        tab2.scale().setAll(0.9f, 0.9f, 0.9f);
        tab2.update();

        Sprite tab1 = tabsWeek.getSprite(5);
        tab1.setRegion(0, 234 + 78 + 48 + 40 + 89, 300, 45);
        tab1.position().y = -100;
        tab1.position().z = 80;
        tab1.scale().setAll(0.8f, 0.8f, 0.8f);
        tab1.update();

        tabGroup.addChild(tabsWeek);

        rootGroup.addChild(tabGroup);
    }

    /**
     * Starts asynchronous texture loading, which does nothing after the first call, and resumes
     * animations that onHide paused.
     */
    public void onShow() {
        loadTextures(false);
        AnimationManager.resume(rootGroup);
    }


    public void onAllTasksDone() {
    }

    public void onTasksFinished() {
        LogUtils.d("", "-----------Finish Tasks Mission");
    }

    public void onAnimationComplete() {
        LogUtils.d("", "animationComplete");
    }

    public void onHide() {
        AnimationManager.pause(rootGroup);
    }



    /**
     * Loads all textures once.
     *
     * @param fromThread true to load them synchronously on the calling thread, false to start background tasks
     */
    public void loadTextures(boolean fromThread) {
        if (texturesLoaded) {
            //if textures already loaded,ignore
            return;
        }
        texturesLoaded = true;

        addTask(R.Drawable.widget_preview_alarm_frontbg, new Object3d[]{frontBg});
        addTask(R.Drawable.widget_preview_alarm_front_content, new Object3d[]{tabsWeek});
        addTask(R.Drawable.widget_preview_alarm_back_bg, new Object3d[]{backBg});
        addTask(R.Drawable.widget_preview_alarm_small_circle, new Object3d[]{smallCircle});
        addTask(R.Drawable.widget_preview_alarm_toggle, new Object3d[]{toggle});
        addTask(R.Drawable.widget_preview_alarm_week, new Object3d[]{weekGroup});


        runPendingTasks(fromThread);
    }

    public void refresh() {
        if (!animating)
            startIntroAnimation();
    }

    /**
     * Passing true runs every task now, on this thread; passing false starts each task through its
     * execute method.
     */
    protected void runPendingTasks(boolean fromThread) {

        if (fromThread) {
            // Iterates a copy because each runNow ends in removeTask, which removes from
            // pendingTasks during the loop. The final clear then runs on a list already emptied.
            ArrayList tasks = (ArrayList) pendingTasks.clone();
            Iterator it = tasks.iterator();
            while (it.hasNext()) {
                TextureLoadTask task = (TextureLoadTask) it.next();
                task.runNow();
            }
            pendingTasks.clear();
        } else {
            Iterator it = pendingTasks.iterator();
            while (it.hasNext()) {
                TextureLoadTask task = (TextureLoadTask) it.next();
                task.execute();
            }
        }
    }

    public void onMidAnimation(boolean inverted) {
    }

    /**
     * Stores the texture in the public field matching the resource id; any other id is ignored.
     */
    public void setTexture(int resId, Texture texture) {
        if (resId == R.Drawable.widget_preview_alarm_frontbg) {
            frontBgTexture = texture;
        } else if (resId == R.Drawable.widget_preview_alarm_front_content) {
            frontContentTexture = texture;
        } else if (resId == R.Drawable.widget_preview_alarm_back_bg) {
            backBgTexture = texture;
        } else if (resId == R.Drawable.widget_preview_alarm_small_circle) {
            smallCircleTexture = texture;
        } else if (resId == R.Drawable.widget_preview_alarm_toggle) {
            toggleTexture = texture;
        } else if (resId == R.Drawable.widget_preview_alarm_week) {
            weekTexture = texture;
        }
    }

    protected void addTask(int textureRes, Object3d... targetObject3D) {
        enqueueTask(this, textureRes, targetObject3D);
    }

    /**
     * Once the last task is removed, onAllTasksDone and then onTasksFinished are called, in that
     * order.
     */
    public void removeTask(TextureLoadTask task) {
        pendingTasks.remove(task);
        if (pendingTasks.size() == 0) {
            onAllTasksDone();
            onTasksFinished();
        }
    }

    /**
     * Only creates and queues the task; runPendingTasks starts it.
     */
    protected void enqueueTask(AlarmWidgetPreview host, int textureRes, Object3d... targetObject3D) {
        TextureLoadTask task = new TextureLoadTask(bitmapLoader, host, textureRes, targetObject3D);
        pendingTasks.add(task);
    }

    /**
     * Decodes one drawable resource, turns it into a texture and adds that texture to every target
     * object. It reaches the outer instance for the texture manager and for removeTask.
     */
    protected class TextureLoadTask extends BackgroundTask<Void, Void, Bitmap> {
        protected AlarmWidgetPreview host;
        protected int textureId;
        protected Object3d[] targets;

        public TextureLoadTask(TaskExecutor loader, AlarmWidgetPreview host, int textureId, Object3d... targets) {
            super(loader);
            this.textureId = textureId;
            this.targets = targets;
            LogUtils.d("", "targetObject3d:" + this.targets.length);

            this.host = host;
        }

        @Override
        protected Bitmap loadBitmap(Void... params) {
            return BitmapUtils.decodeResource(host.getEngineContext().getContext(), textureId);
        }

        @Override
        protected void recycleBitmap(Bitmap bitmap) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }

        // loads and applies the texture on the calling thread
        public void runNow() {
            // Calls the varargs loadBitmap with no arguments and applies the result right away,
            // without the executor.
            applyBitmap(loadBitmap());
        }

        @Override
        protected void applyBitmap(Bitmap bitmap) {
            Texture texture = textureFactory.createTexture(bitmap, true);

            for (Object3d object : targets) {
                object.textures().add(texture);
            }
            // The decoded bitmap is recycled as soon as the texture is built, so nothing may use
            // that bitmap afterward.
            bitmap.recycle();
            host.setTexture(textureId, texture);
            // Removing the task last means the completion hooks see every texture already attached
            // and stored.
            AlarmWidgetPreview.this.removeTask(this);
        }

    }
}
