/*
 * A service that does nothing and refuses binding by returning a null binder.
 */
package com.telbenex.launcher.theme;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class StubService3 extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
