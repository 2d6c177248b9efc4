/*
 * Launches the app through its manifest launcher intent and checks that, with no launcher package
 * installed, the detail screen shows the install tip and an install button.
 */
package com.telbenex.launcher.theme;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.telbenex.launcher.theme.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityShowsDetailWithInstallTipWhenNoLauncher() throws Exception {
        Activity activity = TestApp.launch().get();

        assertTrue(activity instanceof AdThemeActivity);
        TextView tip = activity.findViewById(R.Ids.theme_tips);
        assertEquals(View.VISIBLE, tip.getVisibility());
        // The tip shows the string with its line breaks removed.
        assertEquals(activity.getString(R.Strings.laucher_guide_uninstall_word).replace("\n", ""), tip.getText().toString());
        TextView button = activity.findViewById(R.Ids.theme_controll);
        assertEquals(activity.getString(R.Strings.launcher_guide_install), button.getText().toString());
    }
}
