/*
 * Lets the user either open the data-deletion web page or revoke consent to data collection.
 * onCreate reads the "from" extra, then initViews builds the confirmation dialog and wires both
 * rows, the dialog buttons and the title bar to this activity's click and back handlers.
 * Confirming revocation clears the stored agreement flag, stops StatsReporter, records consent as
 * false and ends the process through AppExitManager. Each interaction sends a stat whose place
 * value is "1" when opened with from_detail and "2" otherwise.
 */
package com.telbenex.launcher.theme.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbenex.base.util.ConsentUtils;
import com.telbenex.base.util.ViewEffectUtils;
import com.telbenex.launcher.theme.base.report.StatsReporter;
import com.telbenex.launcher.theme.base.view.CustomAlertDialog;
import com.telbenex.launcher.theme.base.view.KTitle;

public class PrivacyConsentActivity extends Activity implements View.OnClickListener, KTitle.OnBackListener {
    private KTitle titleBar;
    private String fromSource;//来源
    private LinearLayout revokeLayout, deleteLayout;
    private ImageView dialogCloseIcon;
    private Button retainButton,revokeButton;//保留用户数据，撤销用户协议
    private CustomAlertDialog dialog;

    /**
     * Must run before onClick can show the dialog, because it assigns the button fields that
     * onClick compares views against.
     */
    private void buildDialog() {
        dialog = new CustomAlertDialog(PrivacyConsentActivity.this);
        dialog.setContentView(R.Layout.custom_alert_dialog);
        //设置对话框标题
        ((TextView) dialog.findViewById(R.Ids.title_text)).setText(
                R.Strings.theme_revoke_dialog_content);

        // The layout's negative slot carries revoke and its positive slot carries retain.
        revokeButton = (Button) dialog.findViewById(R.Ids.btn_negative);
        revokeButton.setText(R.Strings.theme_europe_privacy_revoke_positive);
        revokeButton.setOnClickListener(this);

        retainButton = (Button) dialog.findViewById(R.Ids.btn_positive);
        retainButton.setText(R.Strings.theme_europe_privacy_retention_negative);
        retainButton.setOnClickListener(this);
        // 关闭按钮
        dialogCloseIcon = (ImageView) dialog.findViewById(R.Ids.dialog_iv_close);
        dialogCloseIcon.setVisibility(View.GONE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                ViewEffectUtils.setEffectEnabled(
                        retainButton, true);
            }
        });

        // Touching outside the dialog doesn't dismiss it, so the choice goes through the buttons.
        dialog.setCanceledOnTouchOutside(false);
        // 弹窗宽度
        int w = (int) (getResources().getDisplayMetrics().widthPixels * 0.9f);
        View root = dialog.findViewById(R.Ids.dialog_content);
        ViewGroup.LayoutParams p = root.getLayoutParams();
        p.width = w;
        root.setLayoutParams(p);

        // 标题
        View titleHeader = dialog.findViewById(R.Ids.header_layout);
        titleHeader.setVisibility(View.GONE);
    }

    private void initViews() {
        // Built before the rows get listeners so that dialog is already set when the first click
        // arrives.
        buildDialog();
        titleBar = (KTitle)findViewById(R.Ids.k_title);
        titleBar.setTitle(R.Strings.theme_delete_data_title);
        titleBar.setOnBackListener(this);

        deleteLayout = (LinearLayout)findViewById(R.Ids.ll_europe_delete);
        revokeLayout = (LinearLayout)findViewById(R.Ids.ll_europe_revoke);
        deleteLayout.setOnClickListener(this);
        revokeLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v == revokeLayout) {
            // The isShowing check keeps repeated taps from reporting and showing the dialog again.
            if (dialog != null && !dialog.isShowing()) {
                StatsReporter.report(
                        true, "beautify_privacy", "showcase",
                        "0", "place",
                        TextUtils.equals("from_detail", fromSource) ? "1" : "2",
                        "click", "1");
                dialog.show();
            }
        } else if(v == deleteLayout) {
            StatsReporter.report(
                    true, "beautify_privacy", "showcase",
                    "0", "place",
                    TextUtils.equals("from_detail", fromSource) ? "1" : "2",
                    "click", "2");
            // Hands the deletion page to WebViewActivity through its title and url extras.
            Intent intent = new Intent(PrivacyConsentActivity.this, WebViewActivity.class);
            intent.putExtra("title", getString(R.Strings.theme_delete_data_web_title));
            intent.putExtra("url", "http://www.launcher-vendor.example/en-us/opt-out/index.html");
            startActivity(intent);
        } else if(v == retainButton) {
            if (dialog != null) {
                dialog.dismiss();
            }
        } else if (v == revokeButton) {
            SharedPreferences preferences =
                    getSharedPreferences("isFirstLauncher", Context.MODE_PRIVATE);
            // Only the agreement key is removed; other values in that preferences file remain.
            preferences.edit().remove("isAgreeEuropeUnionProtocol")
                    .apply(); // 撤销协议,删除isFirstLauncher保存的数据
            if (dialog != null) {
                dialog.dismiss();
            }

            // Collection is stopped and consent set to false before exit, because exit ends the
            // process once a callback is registered.
            StatsReporter.getInstance().stop();
            // getApplication() is null when the registered callback isn't an Application.
            ConsentUtils.setUserConsent(
                    AppExitManager.getApplication(), false);

            // If no ExitCallback is registered, exit does nothing and this screen stays open.
            new AppExitManager().exit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.Layout.activity_data_collection);
        // Null when the extra is absent, which reports place "2".
        fromSource = getIntent().getStringExtra("from");
        initViews();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only reports; super.onKeyUp still handles the back key.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            StatsReporter.report(
                    true, "beautify_privacy", "showcase",
                    "0", "place",
                    TextUtils.equals("from_detail", fromSource) ? "1" : "2", "click", "3");
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reported on every resume, including when returning from the deletion web page.
        StatsReporter.report(
                true, "beautify_privacy", "showcase",
                "0");
    }

    @Override
    public void onTitleBack() {
        StatsReporter.report(
                true, "beautify_privacy", "showcase",
                "0", "place",
                TextUtils.equals("from_detail", fromSource) ? "1" : "2", "click", "4");
        finish();
    }
}
