/*
 * Shows a loading screen: a ring that fills clockwise around a scaled launcher icon, with a
 * percentage and a subtitle below it, over a background drawable. Once attached, it runs a 500 ms
 * intro from 0 to 70%. For Europe-region users with no stored consent, a privacy dialog then
 * appears, and accepting or declining it starts the second phase from 70% to 100%. Without the
 * dialog, the second phase starts only when a caller invokes startCompletion. Both animators write
 * the shared progress and currentText fields that onDraw reads, and the end of the second phase
 * notifies completeListener.
 */
package com.telbenex.launcher.theme;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.telbenex.launcher.cmbase.utils.CmUtils;
import com.telbenex.launcher.theme.base.view.EuropePrivacyDialog;
import com.neon.flowers.theme3d.R;

public class ThemeLoadingView extends RelativeLayout {

    /**
     * Subtitle during the intro. In the second phase, europeText replaces defaultText only for
     * Europe-region users who have not agreed.
     */
    private final String introText = getResources().getString(R.string.bg);
    private final String europeText = getResources().getString(R.string.bh);
    private final String defaultText = getResources().getString(R.string.bi);
    private String currentText;

    /**
     * Square of side dimen k that bounds the ring, computed once in initViews from the screen size
     * rather than the view size.
     */
    private RectF arcBounds;
    private Paint strokePaint;
    private Paint fillPaint;
    private Paint percentPaint;
    private Paint subtitlePaint;

    private EuropePrivacyDialog agreementDialog;
    private EuropePrivacyDialog.ConsentListener agreeListener;

    /**
     * True only for Europe-region users whose stored consent flag is false. It decides whether the
     * dialog appears and which branch startCompletion takes.
     */
    private boolean showAgreement = true;
    private boolean agreed = false;
    /**
     * Lets startProgressAnimation run at most once, although the dialog callbacks and
     * startCompletion can each trigger it.
     */
    private boolean animationStarted = false;

    /**
     * Fraction of the ring drawn: 0 to 0.7 during the intro, 0.7 to 1.0 afterwards.
     */
    private float progress = 0f;
    private Bitmap logoBitmap;
    private ValueAnimator progressAnimator;
    private ValueAnimator introAnimator;
    private CompletionListener completeListener;

    public ThemeLoadingView(Context context) {
        this(context, null);
    }

    public ThemeLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemeLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Both answers start the second phase. Only acceptance informs agreeListener and sets agreed,
     * which selects the 5000 ms duration and the default subtitle.
     */
    private void setupAgreementDialog() {
        agreementDialog = new EuropePrivacyDialog(getContext());
        agreementDialog.setThemeInfo(R.drawable.ic_launcher, getContext().getString(com.cmcm.adsdk.R.string.app_name));
        agreementDialog.setListener(new EuropePrivacyDialog.ConsentListener() {
            @Override
            public void onDeclined() {
                startProgressAnimation();
            }

            @Override
            public void onAccepted() {
                if (agreeListener != null) {
                    agreeListener.onAccepted();
                }
                agreed = true;
                startProgressAnimation();
            }
        });
    }

    /**
     * Continues the ring from 0.7 to 1.0, taking 5000 ms when agreed and 300 ms otherwise, and
     * calls completeListener when the animation ends.
     */
    private void startProgressAnimation() {
        if (animationStarted) return;

        animationStarted = true;
        // An ad that answers within the intro's 500 ms must not run both at once: the intro ends at 70% first
        if (introAnimator != null && introAnimator.isRunning()) {
            introAnimator.end();
        }
        progressAnimator = ValueAnimator.ofFloat(0.7f, 1.0f);
        if (agreed) {
            progressAnimator.setDuration(5000);
        } else {
            progressAnimator.setDuration(300);
        }
        progressAnimator.start();
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                // Example: a Europe-region user who declined keeps agreed false and sees
                // europeText, while outside Europe defaultText is shown whatever agreed holds.
                if (agreed || !CmUtils.isEuropeRegion(getContext())) {
                    currentText = defaultText;
                } else {
                    currentText = europeText;
                }
                invalidate();
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (completeListener != null) {
                    completeListener.onComplete();
                }
            }
        });
    }

    /**
     * The dialog appears only after the intro ends, so the ring already reads 70% behind it.
     * setPlaceSecond is applied before every show.
     */
    private void startIntroAnimation() {
        introAnimator = ValueAnimator.ofFloat(0f, 0.7f);
        introAnimator.setDuration(500);
        introAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (showAgreement) {
                    agreementDialog.setPlaceSecond(true);
                    agreementDialog.show();
                }
            }
        });
        introAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                currentText = introText;
                invalidate();
            }
        });
        introAnimator.start();
    }

    private void initViews() {
        // Reads the stored consent flag from the isFirstLauncher preferences. This view only reads
        // it and never writes it.
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE);
        showAgreement = CmUtils.isEuropeRegion(getContext()) && !sharedPreferences.getBoolean("isAgreeEuropeUnionProtocol", false);
        agreed = sharedPreferences.getBoolean("isAgreeEuropeUnionProtocol", false);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;
        // left and right centre a k-wide square horizontally. Adding 0.5f rounds the dimension
        // before the int cast, and the halving is integer division.
        int left = screenWidth / 2 - (int) (getResources().getDimension(R.dimen.k) + 0.5f) / 2;

        if (showAgreement) {
            setupAgreementDialog();
        }

        // top centres the whole stack vertically: the ring k plus the gaps s, r, p and o. Example:
        // screen height 1920 and dimensions summing to 400 px give top 760, and with k at 300,
        // bottom 1060.
        int top = screenHeight / 2 -
                (int) (getResources().getDimension(R.dimen.k) +
                        getResources().getDimension(R.dimen.s) +
                        getResources().getDimension(R.dimen.r) +
                        getResources().getDimension(R.dimen.p) +
                        getResources().getDimension(R.dimen.o) + 0.5f) / 2;
        int right = screenWidth / 2 + (int) (getResources().getDimension(R.dimen.k) + 0.5f) / 2;
        int bottom = (int) (getResources().getDimension(R.dimen.k) + 0.5f) + top;

        arcBounds = new RectF(left, top, right, bottom);
        setBackgroundResource(R.drawable.blur_wallpaper);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.a1));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(getResources().getColor(R.color.f));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(R.color.g));

        // Scales the icon to exactly m by l pixels, ignoring its aspect ratio. The source is
        // recycled only when createBitmap returned a new bitmap, because it can hand back the same
        // instance.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (int) getResources().getDimension(R.dimen.m);
        int newHeight = (int) getResources().getDimension(R.dimen.l);
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        logoBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (logoBitmap != bitmap) {
            bitmap.recycle();
        }

        currentText = introText;

        percentPaint = new Paint();
        percentPaint.setTypeface(Typeface.DEFAULT_BOLD);
        percentPaint.setAntiAlias(true);
        percentPaint.setTextSize(getResources().getDimension(R.dimen.t));
        percentPaint.setColor(getResources().getColor(R.color.f));

        subtitlePaint = new Paint();
        subtitlePaint.setAntiAlias(true);
        subtitlePaint.setTextSize(getResources().getDimension(R.dimen.q));
        subtitlePaint.setColor(getResources().getColor(R.color.f));
    }

    private void drawProgress(Canvas canvas) {
        // Starts at -90 degrees, which is twelve o'clock, and sweeps clockwise. Progress 0.7 gives
        // 252 degrees.
        float sweepAngle = progress * 360;
        canvas.drawArc(arcBounds, -90, sweepAngle, false, strokePaint);

        int bitmapLeft = (int) (arcBounds.left + ((arcBounds.right - arcBounds.left) - logoBitmap.getWidth()) / 2);
        int bitmapTop = (int) (arcBounds.top + ((arcBounds.bottom - arcBounds.top) - logoBitmap.getHeight()) / 2);
        canvas.drawBitmap(logoBitmap, bitmapLeft, bitmapTop, null);

        // The cast truncates, so 0.999 shows 99% and 100% appears only at exactly 1.0.
        String text = (int) (progress * 100) + "%";
        float textWidth = percentPaint.measureText(text);
        // Text is centred on the view's width while the ring uses the screen width, so the two
        // line up only when the view spans the screen.
        float textX = (getWidth() - textWidth) / 2;
        // Baselines sit below the ring: the percentage s + r past its bottom edge, and the
        // subtitle a further p + o down, matching the stack used to compute top.
        float textY = arcBounds.top +
                getResources().getDimension(R.dimen.k) +
                getResources().getDimension(R.dimen.s) +
                getResources().getDimension(R.dimen.r);
        canvas.drawText(text, textX, textY, percentPaint);

        float subtitleY = arcBounds.top +
                getResources().getDimension(R.dimen.k) +
                getResources().getDimension(R.dimen.s) +
                getResources().getDimension(R.dimen.r) +
                getResources().getDimension(R.dimen.p) +
                getResources().getDimension(R.dimen.o);
        float subtitleWidth = subtitlePaint.measureText(currentText);
        float subtitleX = (getWidth() - subtitleWidth) / 2;
        canvas.drawText(currentText, subtitleX, subtitleY, subtitlePaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reattaching does not restart the intro, because the animator is kept after the first
        // attach.
        if (introAnimator == null) {
            startIntroAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fills the whole circle first so the stroked progress arc is drawn over a solid disc.
        canvas.drawArc(arcBounds, 0, 360, false, fillPaint);
        drawProgress(canvas);
    }

    public void setAgreeListener(EuropePrivacyDialog.ConsentListener listener) {
        agreeListener = listener;
    }

    public void setOnCompleteListener(CompletionListener listener) {
        completeListener = listener;
    }

    /**
     * In the dialog flow, the argument is used only when the user agreed and the 5000 ms phase is
     * running: the animation jumps to its end and the listener is called directly, and otherwise
     * the call does nothing. Without the dialog flow, the listener replaces completeListener and
     * the second phase starts unless it already has.
     */
    public void startCompletion(CompletionListener listener) {
        if (showAgreement) {
            // Skip the remaining long progress animation once the user has agreed
            if (agreed && progressAnimator != null && progressAnimator.isRunning()) {
                progressAnimator.setCurrentPlayTime(5000);
                if (listener != null) {
                    listener.onComplete();
                }
            }
        } else {
            completeListener = listener;
            startProgressAnimation();
        }
    }

    /**
     * While the dialog is showing, passes the press to it and returns false so the caller stays.
     * Returns true in every other case.
     */
    public boolean handleBackPress() {
        if (showAgreement && agreementDialog != null && agreementDialog.isShowing()) {
            agreementDialog.onBackPressed();
            return false;
        }
        return true;
    }

    public interface CompletionListener {
        void onComplete();
    }
}
