/*
 * An empty activity that only runs the platform's default creation step.
 */
package com.telbenex.launcher.theme;

import android.app.Activity;
import android.os.Bundle;

public class BlankActivity1 extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
