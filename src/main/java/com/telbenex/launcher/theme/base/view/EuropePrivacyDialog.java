/*
 * Builds a consent dialog from two scrolling text pages in a ViewPager with a page indicator, plus
 * a separate retention dialog, and records the user's answer. The answer goes into a preference
 * flag, StatsReporter events, ConsentUtils and a ConsentListener. The constructor runs initView,
 * which builds the pages, the links and the retention dialog once. show and dismiss then add and
 * remove the page listener in pairs. Clicks are routed through onClick, and back through
 * onBackPressed and the retention key listener. retentionShown decides which report slot later
 * clicks use, and every report reads placeSecond.
 */
package com.telbenex.launcher.theme.base.view;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.util.DimenUtils;
import com.telbenex.base.util.ConsentUtils;
import com.telbenex.base.util.ViewEffectUtils;
import com.telbenex.launcher.theme.base.AppExitManager;
import com.telbenex.launcher.theme.base.R;
import com.telbenex.launcher.theme.base.WebViewActivity;
import com.telbenex.launcher.theme.base.report.StatsReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-page privacy consent dialog. The confirm button accepts. Back or the close icon opens a
 * retention dialog that offers continue or decline.
 */
public class EuropePrivacyDialog extends CustomAlertDialog implements View.OnClickListener {
    /**
     * Set to true by both accept paths; nothing in this class reads it back.
     */
    private static final String AGREE_EUROPE_PROTOCOL_KEY = "isAgreeEuropeUnionProtocol";
    /**
     * Name of the SharedPreferences file that holds the consent flag.
     */
    private static final String SHARE_PREFERENCE_NAME = "isFirstLauncher";
    private SharedPreferences preferences;

    private ViewPager viewPager;
    /**
     * Holds the two ScrollView pages. They are built once in initPages and reused across shows.
     */
    private List pages;
    /**
     * Gets one marker per page and is moved by pageChangeListener as the pager changes page.
     */
    private PageIndicator pageIndicator;
    private Resources resources;
    /**
     * May stay null; every use checks it first.
     */
    private ConsentListener listener;
    /**
     * closeIcon belongs to the retention dialog and is hidden there; protocolCloseIcon is this
     * dialog's own close control.
     */
    private ImageView themeIcon, closeIcon,protocolCloseIcon;
    private TextView themeNameView;
    /**
     * Chooses the place value of every report, and stays false until setPlaceSecond is called.
     */
    private boolean placeSecond;

    /**
     * negativeButton and positiveButton live in the retention dialog and confirmButton in this
     * one, and onClick tells them apart by reference.
     */
    private Button negativeButton, positiveButton, confirmButton;
    /**
     * Created once in setupRetentionDialog and reused by every back press and close tap.
     */
    private CustomAlertDialog retentionDialog;
    /**
     * Colour shared by every link label on both pages.
     */
    private int themeButtonTextColor;
    /**
     * Kept so show can scroll both pages back to the top.
     */
    private ScrollView firstPage,secondPage;
    /**
     * Set by show() and never cleared. The back-to-retention swap requires it.
     */
    private boolean shown = false;
    /**
     * Set only when back opens the retention dialog.
     */
    private boolean retentionShown = false;
    /**
     * -1 means no icon was given; any other value is set on the icon view.
     */
    private int themeIconRes = -1;
    private String themeName;
    /**
     * One instance, created in initPages before the create methods that attach it to each
     * paragraph.
     */
    private ResizableBulletSpan bulletSpan;

    public EuropePrivacyDialog(Context context) {
        super(context);
        // resources must be set before initView, which reads it while building the pages and the
        // retention dialog.
        resources = getContext().getResources();
        initView();
    }

    private void initView() {

        // Goes through CustomAlertDialog, which wraps the layout in a frame and centres the
        // window, and the lines below then widen that window.
        setContentView(R.Layout.europe_policy_layout);
        Window dialogWindow = getWindow();
        dialogWindow.setBackgroundDrawableResource(R.Drawable.custom_dialog_bg);
        // 获取对话框当前的参数值
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        // 获得宽度
        lp.width = (int) (DimenUtils.getScreenWidth(getContext()) * 0.92f);
        // The width works out to 92% of the screen, truncated: a 1080 px screen gives 993 px.
        dialogWindow.setAttributes(lp);

        // MODE_PRIVATE keeps the preference file private to this app.
        preferences = getContext().getSharedPreferences(SHARE_PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // These lookups rely on the content view having been set above.
        viewPager = (ViewPager) findViewById(R.Ids.europe_policy_viewpager);
        // The list must exist before initPages, which appends the two pages to it.
        pages = new ArrayList<>();
        initPages();
        PageAdapter adapter = new PageAdapter(pages);
        viewPager.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        pageIndicator = (PageIndicator) findViewById(R.Ids.indicator_view);
        // Two markers, one per page added in initPages. Keep the count in step with the pages
        // list.
        for (int i = 0; i < 2; i++) {
            pageIndicator.addMarker(i, new PageIndicator.Marker(
                    R.Drawable.theme_indecator_current, R.Drawable.theme_indecator_default), true);
        }

        // Keeps the layout's text until setThemeInfo sets the name or hides the view.
        themeNameView = (TextView) findViewById(R.Ids.tv_theme_name);
        themeIcon = (ImageView) findViewById(R.Ids.iv_theme_icon);
        if (themeIconRes != -1)
        themeIcon.setImageResource(themeIconRes);
        confirmButton = (Button) findViewById(R.Ids.btn_confirm_protocol);
        // This dialog is the click listener for its own controls and for the retention dialog's
        // buttons, and onClick routes them all.
        confirmButton.setOnClickListener(this);
        protocolCloseIcon = (ImageView) findViewById(R.Ids.iv_close_protocol);
        protocolCloseIcon.setOnClickListener(this);
        // The retention dialog is built here but only shown on back or close.
        setupRetentionDialog();
    }

    /**
     * suppress background touch event
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true without calling super skips Dialog's own touch handling, including any
        // cancel on an outside touch.
        return true;
    }

    private void setupRetentionDialog() {
        // The drawable is loaded only for its intrinsic size, which gives the header its aspect
        // ratio below.
        Drawable headerDrawable = resources.getDrawable(R.Drawable.theme_quit_dialog_img);
        retentionDialog = new CustomAlertDialog(getContext());
        // Built through CustomAlertDialog, so the retention dialog gets the same frame and centred
        // window.
        retentionDialog.setContentView(R.Layout.custom_alert_dialog);
        TextView contentText = (TextView) retentionDialog.findViewById(R.Ids.title_text);
        // The layout's title view holds the body text in this dialog.
        contentText.setText(R.Strings.theme_europe_privacy_retention_content);
        negativeButton = (Button) retentionDialog.findViewById(R.Ids.btn_negative);
        negativeButton.setText(R.Strings.theme_europe_privacy_retention_negative);
        negativeButton.setOnClickListener(this);
        positiveButton = (Button) retentionDialog.findViewById(R.Ids.btn_positive);
        positiveButton.setText(R.Strings.theme_continue);

        // Continue and the negative button share this dialog's onClick rather than having their
        // own listeners.
        positiveButton.setOnClickListener(this);
        closeIcon = (ImageView) retentionDialog.findViewById(R.Ids.dialog_iv_close);
        // With the close icon hidden, the retention dialog can only be left through its two
        // buttons or back, and each of these is reported.
        closeIcon.setVisibility(View.GONE);

        retentionDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Re-enables the press effect on the continue button every time the retention
                // dialog appears.
                ViewEffectUtils.setEffectEnabled(positiveButton, true);
            }
        });

        // Back on the retention dialog counts as a decline, just like the negative button, but is
        // reported with retentionclick "3". Only the back key is consumed; all other keys return
        // false and keep their default handling.
        retentionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean eventHandled = false;
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    reportClick("1", "0", "0", "3", "0");
                    Toast.makeText(getContext(), R.Strings.theme_europe_privacy_tips,
                            Toast.LENGTH_SHORT).show();
                    if (retentionDialog != null && retentionDialog.isShowing()) {
                        // Guarded by isShowing so a second dismiss is not attempted.
                        retentionDialog.dismiss();
                    }

                    if (listener != null) {
                        listener.onDeclined();
                    }
                    StatsReporter.getInstance().pause();
                    eventHandled = true;
                }
                return eventHandled;
            }
        });
        // An outside touch must not dismiss the dialog without a reported choice.
        retentionDialog.setCanceledOnTouchOutside(false);
        int width = headerDrawable.getIntrinsicWidth();
        int height = headerDrawable.getIntrinsicHeight();
        DisplayMetrics display = resources.getDisplayMetrics();
        // The retention header is 90% of the display width. For example, 1080 gives 972 px.
        int displayWidth = (int) (display.widthPixels * 0.90f);
        // The header keeps the drawable's aspect ratio. For example, a 600x300 drawable on a 1080
        // px screen gives a width of 972 and a height of 300 * 972 / 600 = 486. The multiplication
        // runs before the integer division so precision is not lost.
        int displayHeight = height * displayWidth / width;
        // The outer content view and the header both get the 90% width, but only the header gets
        // the scaled height.
        View headerLayout = retentionDialog.findViewById(R.Ids.dialog_content);
        ViewGroup.LayoutParams headerLayoutParams = headerLayout.getLayoutParams();
        headerLayoutParams.width = displayWidth;
        // setLayoutParams is called so the changed size leads to a new layout.
        headerLayout.setLayoutParams(headerLayoutParams);
        View headerContent = retentionDialog.findViewById(R.Ids.header_layout);
        ViewGroup.LayoutParams headerParams = headerContent.getLayoutParams();
        headerParams.width = displayWidth;
        headerParams.height = displayHeight;
        headerContent.setLayoutParams(headerParams);
    }

    private void initPages() {
        // Passed to ResizableBulletSpan below as radius and gap, converted from dp to pixels for
        // the current screen.
        int radius = DimenUtils.dp2px(getContext(), 2);
        int gap = DimenUtils.dp2px(getContext(), 8);
        // Read before any create method runs, because every link label is coloured with it.
        themeButtonTextColor = resources.getColor(R.Color.theme_btn_txt_color);

        // A single span instance is set on every bullet paragraph. The colour is black with alpha
        // 0x4c, about 30%.
        bulletSpan = new ResizableBulletSpan(radius, gap, Color.argb(0x4c, 0x00, 0x00, 0x00));

        // Inflated with no parent; the adapter adds it to the pager when the pager asks for it.
        firstPage = (ScrollView) LayoutInflater.from(getContext()).inflate(R.Layout.europe_viewapger_item, null);
        // Views are added in order, so the page reads top to bottom as title, purpose, sharing and
        // rights.
        LinearLayout firstPageContainer = (LinearLayout) firstPage.findViewById(R.Ids.ll_europe_viewpager_container);
        // This one params object is shared by every text view on both pages, so changing it
        // changes all of them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = DimenUtils.dp2px(getContext(), 12);
        layoutParams.leftMargin = DimenUtils.dp2px(getContext(), 12);
        layoutParams.bottomMargin = DimenUtils.dp2px(getContext(), 8);
        // Title views use 14 sp with the title colour, and body views below use 12 sp with the
        // subtitle colour.
        TextView firstTitleView = new TextView(getContext());
        int titleTextColor = resources.getColor(R.Color.launcher_guide_word_color);
        firstTitleView.setTextColor(titleTextColor);
        firstTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // A ClickableSpan only receives taps when the view has LinkMovementMethod, so any view
        // holding links needs this.
        firstTitleView.setMovementMethod(LinkMovementMethod.getInstance());
        firstTitleView.setText(createTitleText());
        // Highlight colour 0 stops a tapped link from painting a selection background.
        firstTitleView.setHighlightColor(0);
        firstPageContainer.addView(firstTitleView, layoutParams);

        TextView secondContentView = new TextView(getContext());
        int contentTextColor = resources.getColor(R.Color.launcher_subtitle_word_color);
        secondContentView.setTextColor(contentTextColor);
        secondContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Body paragraphs without links need no movement method, because their only span is the
        // bullet.
        secondContentView.setText(createPurposeText());
        firstPageContainer.addView(secondContentView, layoutParams);

        TextView thirdContentView = new TextView(getContext());
        thirdContentView.setTextColor(contentTextColor);
        thirdContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        thirdContentView.setText(createThirdSharingText());
        firstPageContainer.addView(thirdContentView, layoutParams);

        TextView fourthContentView = new TextView(getContext());
        fourthContentView.setTextColor(contentTextColor);
        fourthContentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        fourthContentView.setText(createRightsText());
        firstPageContainer.addView(fourthContentView, layoutParams);

        // The second page comes from the same item layout, with its own container.
        secondPage = (ScrollView) LayoutInflater.from(getContext()).inflate(R.Layout.europe_viewapger_item, null);
        LinearLayout secondPageContainer = (LinearLayout) secondPage.findViewById(R.Ids.ll_europe_viewpager_container);

        TextView revokeTitleView = new TextView(getContext());
        revokeTitleView.setTextColor(titleTextColor);
        revokeTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The revoke title has no links, so unlike the first page's title it gets no movement
        // method.
        revokeTitleView.setText(R.Strings.theme_europe_privacy_revoke_title);
        secondPageContainer.addView(revokeTitleView, layoutParams);

        TextView revokeAppChoicesView = new TextView(getContext());
        revokeAppChoicesView.setTextColor(contentTextColor);
        revokeAppChoicesView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        revokeAppChoicesView.setMovementMethod(LinkMovementMethod.getInstance());
        revokeAppChoicesView.setText(createAppChoicesText());
        revokeAppChoicesView.setHighlightColor(0);
        secondPageContainer.addView(revokeAppChoicesView, layoutParams);

        TextView adjustingSettingsView = new TextView(getContext());
        adjustingSettingsView.setTextColor(contentTextColor);
        adjustingSettingsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        adjustingSettingsView.setText(createAdjustSettingsText());
        secondPageContainer.addView(adjustingSettingsView, layoutParams);

        TextView privacyRevokeView = new TextView(getContext());
        privacyRevokeView.setTextColor(contentTextColor);
        privacyRevokeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        privacyRevokeView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyRevokeView.setText(createLearnMoreText());
        privacyRevokeView.setHighlightColor(0);
        secondPageContainer.addView(privacyRevokeView, layoutParams);

        // The order here sets page positions: index 0 matches the indicator's first marker and the
        // setCurrentItem(0) call in show.
        pages.add(firstPage);
        pages.add(secondPage);

    }

    private SpannableString createLearnMoreText() {
        String termsText = getContext().getString(R.Strings.theme_terms_of_use);
        String privacyText = getContext().getString(R.Strings.theme_privacy_policy);
        String adChoicesText = getContext().getString(R.Strings.theme_advertis_choices);

        // The format arguments go in the order ad choices, privacy, terms. Each label is located
        // by its first occurrence in the formatted text.
        SpannableString content = new SpannableString(getContext().getString(R.Strings.theme_europe_privacy_learn_more, adChoicesText,privacyText, termsText));

        // For example, a 6-character label found at index 10 gets spans over 10 to 16, the end
        // being exclusive.
        int adChoicesStartIndex = content.toString().indexOf(adChoicesText);
        int adChoicesEndIndex = adChoicesStartIndex + adChoicesText.length();
        int termsStartIndex = content.toString().indexOf(termsText);
        int termsEndIndex = termsStartIndex + termsText.length();
        int privacyStartIndex = content.toString().indexOf(privacyText);
        int privacyEndIndex = privacyStartIndex + privacyText.length();

        // Each range needs its own span object, because setting one instance again moves it
        // instead of adding a second.
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(themeButtonTextColor);
        ForegroundColorSpan termsForgroundSpan = new ForegroundColorSpan(themeButtonTextColor);
        ForegroundColorSpan privacyForgroundSpan = new ForegroundColorSpan(themeButtonTextColor);

        // Each LinkSpan carries its label as the title that the web page receives.
        LinkSpan appchoicesLinkSpan = new LinkSpan("http://www.vendor.example/protocol/site/ad-choice.html", adChoicesText);
        LinkSpan termsLinkSpan = new LinkSpan("http://www.vendor.example/protocol/site/tos.html", termsText);
        LinkSpan privacyLinkSpan = new LinkSpan("http://www.vendor.example/protocol/site/privacy.html", privacyText);

        // indexOf returns -1 when a translation does not contain the label verbatim. That label
        // then simply stays plain text.
        if (adChoicesStartIndex>=0) {
            // The text of a SpannableString never changes, so the inclusive flags behave here as
            // exclusive ones would.
            content.setSpan(foregroundSpan, adChoicesStartIndex, adChoicesEndIndex,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            content.setSpan(appchoicesLinkSpan, adChoicesStartIndex, adChoicesEndIndex,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (termsStartIndex>=0) {
            content.setSpan(termsForgroundSpan, termsStartIndex, termsEndIndex,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            content.setSpan(termsLinkSpan, termsStartIndex, termsEndIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if (privacyStartIndex>=0) {
            content.setSpan(privacyForgroundSpan, privacyStartIndex, privacyEndIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            content.setSpan(privacyLinkSpan, privacyStartIndex, privacyEndIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return content;
    }

    private SpannableString createTitleText() {
        String termsText = getContext().getString(R.Strings.theme_terms_of_use);
        String privacy = getContext().getString(R.Strings.theme_privacy_policy);

        // Privacy is the first format argument and terms the second. Both are found by their first
        // occurrence, so the code below works whatever order a translation places them in.
        SpannableString content = new SpannableString(getContext().getString(R.Strings.theme_europe_privacy_title, privacy, termsText));
        int termsStartIndex = content.toString().indexOf(termsText);
        int termsEndIndex = termsStartIndex + termsText.length();
        int privacyStartIndex = content.toString().indexOf(privacy);
        int privacyEndIndex = privacyStartIndex + privacy.length();

        // Two colour spans for the two ranges, for the same reason as in createLearnMoreText.
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(themeButtonTextColor);
        ForegroundColorSpan privacyForgroundSpan = new ForegroundColorSpan(themeButtonTextColor);
        LinkSpan linkSpan = new LinkSpan("http://www.vendor.example/protocol/site/tos.html", termsText);
        LinkSpan privacyLinkSpan = new LinkSpan("http://www.vendor.example/protocol/site/privacy.html", privacy);

        if (termsStartIndex>=0) {
            content.setSpan(foregroundSpan, termsStartIndex, termsEndIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            content.setSpan(linkSpan, termsStartIndex, termsEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if (privacyStartIndex>=0) {
            content.setSpan(privacyForgroundSpan, privacyStartIndex, privacyEndIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            content.setSpan(privacyLinkSpan, privacyStartIndex, privacyEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return content;
    }

    private SpannableString createPurposeText() {
        String text = resources.getString(R.Strings.theme_europe_privacy_purpose_collection);
        SpannableString content = new SpannableString(text);
        // The bullet span covers the whole text. An empty string gives a zero-length span.
        content.setSpan(bulletSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return content;
    }


    private SpannableString createThirdSharingText() {
        String text = resources.getString(R.Strings.theme_europe_privacy_third_sharing);
        SpannableString content = new SpannableString(text);
        // The one shared bulletSpan is attached to a different string each time, so every
        // paragraph draws the same bullet.
        content.setSpan(bulletSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return content;
    }

    private SpannableString createRightsText() {
        String text = resources.getString(R.Strings.theme_europe_privacy_rights);
        SpannableString content = new SpannableString(text);
        content.setSpan(bulletSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return content;
    }

    private SpannableString createAppChoicesText() {
        // The address goes in as a format argument and is then searched for, so the link lands
        // wherever the translation puts it.
        String adChoices =
                resources.getString(R.Strings.theme_europe_privacy_download_appchoices,
                        "www.aboutads.info/appchoices");

        SpannableString content = new SpannableString(adChoices);
        int appChoicesStartIndex = content.toString().indexOf("www.aboutads.info/appchoices");
        // With a start of -1, this end value is never used, because the spans below are skipped.
        int appChoicesEndIndex = appChoicesStartIndex + "www.aboutads.info/appchoices".length();

        // The bullet covers the whole paragraph, while the colour and link cover only the embedded
        // address.
        content.setSpan(bulletSpan, 0, adChoices.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(themeButtonTextColor);
        // The link opens the address with a scheme added, while the text shown stays bare.
        LinkSpan linkSpan = new LinkSpan("http://www.aboutads.info/appchoices", "www.aboutads.info/appchoices");
        if (appChoicesStartIndex >= 0) {
            content.setSpan(foregroundSpan, appChoicesStartIndex, appChoicesEndIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            content.setSpan(linkSpan, appChoicesStartIndex, appChoicesEndIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return content;
    }

    private SpannableString createAdjustSettingsText() {
        String text = resources.getString(R.Strings.theme_europe_privacy_adjusting_settings);
        SpannableString content = new SpannableString(text);
        content.setSpan(bulletSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return content;
    }

    @Override
    public void show() {
        super.show();
        shown = true;
        if (firstPage != null) {
            // Reopening always starts each page scrolled to the top.
            firstPage.scrollTo(0, 0);
        }
        if (secondPage != null) {
            secondPage.scrollTo(0, 0);
        }
        // The null checks cover show being reached before initView has assigned the pager and
        // pages.
        if (viewPager != null) {
            // The listener is added on every show and removed on every dismiss, so show and
            // dismiss must stay paired or it would be registered twice.
            viewPager.addOnPageChangeListener(pageChangeListener);
            if (pages != null && pages.isEmpty() == false) {
                // The listener is registered before this call, so the indicator follows if the
                // pager really moves back to the first page.
                viewPager.setCurrentItem(0);
            }
        }
    }

    @Override
    public void dismiss() {
        // Every path that hides this dialog comes through here, including confirm, close and back.
        // So while the dialog is hidden, no page listener stays registered.
        super.dismiss();
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
    }

    public void setThemeInfo(int themeIconRes, String themeName) {
        this.themeIconRes = themeIconRes;
        this.themeName = themeName;
        // Only a real resource is set; -1 leaves the icon already in the layout.
        if (this.themeIconRes != -1 && themeIcon != null) {
            themeIcon.setImageResource(this.themeIconRes);
        }

        // An empty or null name hides the name view instead of showing blank text.
        if (themeNameView != null) {
            if(!TextUtils.isEmpty(themeName))
                themeNameView.setText(themeName);
            else
                themeNameView.setVisibility(View.GONE);
        }
    }

    public void setListener(ConsentListener listener) {
        this.listener = listener;
    }

    public void setPlaceSecond(boolean placeSecond) {
        this.placeSecond = placeSecond;
        // Each call also emits a window-show event with every click slot set to "0".
        reportClick("1", "0", "0", "0", "0");
    }

    /**
     * The "place" value is "1" when placeSecond is true and "2" otherwise, so setPlaceSecond must
     * run before the other reports. Codes in use: firstclick 1 confirm, 3 back, 4/5 link;
     * retentionclick 1 continue, 2 negative, 3 back; secondclick repeats the firstclick codes once
     * the retention dialog has appeared.
     */
    private void reportClick(String windowShow, String firstClick, String retentionShow, String retentionClick,String secondClick) {
        // For example, confirm before any back press with placeSecond true sends windowshow 1,
        // place 1, firstclick 1 and 0 in the other slots.
        StatsReporter.report(true, "beautify_privacyrequest",
                "windowshow", windowShow,
                "place", placeSecond? "1" : "2",
                "firstclick", firstClick,
                "retentionshow", retentionShow,
                "retentionclick", retentionClick,
                "secondclick", secondClick);
    }

    /**
     * Only onPageSelected acts, so marker indexes must match page indexes.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (pageIndicator != null) {
                pageIndicator.setActiveMarker(position);
            }
        }

    };

    /**
     * Serves the two prebuilt page views instead of creating new ones, so the same ScrollViews are
     * added and removed as the pager asks.
     */
    class PageAdapter extends PagerAdapter {

        public PageAdapter(List pages) {
            this.pages = pages;
        }

        /**
         * Field initializers run before the constructor body, so this null is set first and then
         * replaced by the constructor.
         */
        private List pages = null;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view lets the same cached page be added again later.
            if (null != object && object instanceof View) {
                container.removeView((View) object);
            }
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as stale on a data change, so
            // instantiateItem re-adds the same cached ScrollView. destroyItem must remove it
            // first, or the view would get a second parent.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // Any position outside the list gets a blank placeholder, which is not added to the
            // container.
            if (pages != null && position >= 0 && position < pages.size()) {
                view = (View) pages.get(position);
                container.addView(view);
            } else {
                view = new View(getContext());
            }
            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are matched by reference, because instantiateItem returns the view itself as
            // the key.
            return view == object;
        }
    }

    /**
     * onAccepted fires from the confirm or continue button. onDeclined fires from the negative
     * button or back on the retention dialog.
     */
    public interface ConsentListener {
        void onAccepted();

        void onDeclined();
    }

    class LinkSpan extends ClickableSpan {
        private String url;
        /**
         * Passed to the web page as its title extra.
         */
        private String title;

        public LinkSpan(String url, String title) {
            this.url = url;
            this.title = title;
        }

        @Override
        public void onClick(View widget) {
            // Link clicks are reported in firstclick until the retention dialog has been shown,
            // and in secondclick afterwards.
            if (TextUtils.equals("http://www.vendor.example/protocol/site/tos.html",url)) {
                if (!retentionShown)
                    reportClick("1", "4", "0", "0", "0");
                else
                    reportClick("1", "0", "0", "0", "4");
            }
            // Only the terms and privacy links are reported, while the other links open without a
            // report.
            if (TextUtils.equals("http://www.vendor.example/protocol/site/privacy.html",url)) {
                if (!retentionShown)
                    reportClick("1", "5", "0", "0","0");
                else
                    reportClick("1", "0", "0", "0","5");
            }
            // Every link, whatever its URL, opens WebViewActivity with the span's title and URL as
            // extras.
            Intent intent = new Intent(getContext(), WebViewActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("url", url);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onClick(View view) {
        // Each branch is one user choice and sends exactly one report.
        if (view == negativeButton) {
            // retentionclick 2 marks the negative button.
            reportClick("1", "0", "0", "2", "0");
            Toast.makeText(getContext(), R.Strings.theme_europe_privacy_tips,
                    Toast.LENGTH_SHORT).show();
            if (retentionDialog != null && retentionDialog.isShowing()) {
                retentionDialog.dismiss();
            }
            if (listener != null) {
                listener.onDeclined();
            }
            // Declining pauses statistics reporting, and accepting resumes it.
            StatsReporter.getInstance().pause();
        } else if (view == positiveButton) {
            // The flag is written only when the retention dialog exists, which initView always
            // ensures.
            if (retentionDialog != null) {
                // retentionclick 1 marks continue. This dialog was already dismissed before the
                // retention dialog appeared, so only the retention dialog needs closing.
                reportClick("1", "0", "0", "1", "0");
                retentionDialog.dismiss();
                preferences.edit().putBoolean(AGREE_EUROPE_PROTOCOL_KEY, true).apply();
                if (listener != null) {
                    listener.onAccepted();
                }
                StatsReporter.getInstance().resume();
            }
        } else if (view == confirmButton) {
            // Both accept paths write the same flag to the "isFirstLauncher" preferences. apply()
            // writes it asynchronously.
            preferences.edit().putBoolean(AGREE_EUROPE_PROTOCOL_KEY, true).apply();
            if (listener != null) {
                listener.onAccepted();
            }
            // Only this accept path also records consent through ConsentUtils, and only when an
            // Application is available.
            EuropePrivacyDialog.this.dismiss();

            // The two conditions exclude each other, so exactly one of these reports is sent.
            if (!retentionShown)
                reportClick("1", "1", "0", "0", "0");
            if (retentionShown)
                reportClick("1", "0", "0", "0", "1");
            StatsReporter.getInstance().resume();
            Application application = AppExitManager.getApplication();
            if (application != null) {
                ConsentUtils.setUserConsent(application, true);
            }
        } else if (protocolCloseIcon == view) {
            // This path leaves retentionShown false and sends no report for the close tap, so
            // later clicks still report in the firstclick slot.
            EuropePrivacyDialog.this.dismiss();
            // Closing does not decline. It hands over to the retention dialog, where the decline
            // choice lives.
            retentionDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes this dialog by itself, because super is not called. The first time,
        // while the retention dialog is hidden and show() has run, back swaps to the retention
        // dialog. Otherwise the key is swallowed.
        if (retentionDialog != null && retentionDialog.isShowing() == false && shown) {
            reportClick("1", "3", "0", "0", "0");
            // From here on, link and confirm clicks are reported in the secondclick slot instead
            // of firstclick.
            retentionShown = true;
            // This dialog is dismissed before the retention dialog is shown, so only one is
            // visible at a time. dismiss() also unregisters the page listener.
            this.dismiss();
            retentionDialog.show();
            return;
        }
    }

}
