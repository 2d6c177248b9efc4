/*
 * A broadcast receiver that accepts any delivered intent and does nothing with it.
 */
package com.telbenex.launcher.theme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class StubReceiver2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
