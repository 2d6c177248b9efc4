/*
 * Service with no behavior of its own; onBind returns null, so it offers no binding interface.
 */
package com.telbenex.launcher.theme.base;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class IdleService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
