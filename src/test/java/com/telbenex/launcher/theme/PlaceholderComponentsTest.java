/*
 * Walks the numbered placeholder activities, services and receivers by class name. Each
 * package-manager lookup throws NameNotFoundException if the manifest lacks the component. Each
 * component is then run through its lifecycle, so a crash or an early finish fails the test.
 */
package com.telbenex.launcher.theme;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PlaceholderComponentsTest {

    @Test
    public void placeholderComponentsAreDeclaredAndStart() throws Exception {
        PackageManager pm = TestApp.app().getPackageManager();
        for (int i = 1; i <= 10; i++) {
            Class<? extends Activity> c = Class.forName("com.telbenex.launcher.theme.BlankActivity" + i).asSubclass(Activity.class);
            pm.getActivityInfo(new ComponentName(TestApp.app(), c), 0);
            // The activity must not finish itself during create, start and resume.
            assertFalse(Robolectric.buildActivity(c).setup().get().isFinishing());
        }
        for (String name : new String[] {"StubService1", "StubService2", "StubService3", "StubService4", "base.IdleService"}) {
            Class<? extends Service> c = Class.forName("com.telbenex.launcher.theme." + name).asSubclass(Service.class);
            pm.getServiceInfo(new ComponentName(TestApp.app(), c), 0);
            // Each service is started once with start id 1 and then destroyed, so onStartCommand
            // and onDestroy both run.
            Robolectric.buildService(c, new Intent(TestApp.app(), c)).create().startCommand(0, 1).destroy();
        }
        for (int i = 1; i <= 5; i++) {
            Class<? extends BroadcastReceiver> c = Class.forName("com.telbenex.launcher.theme.StubReceiver" + i).asSubclass(BroadcastReceiver.class);
            pm.getReceiverInfo(new ComponentName(TestApp.app(), c), 0);
            // Receivers get an Intent with no action or extras, so onReceive must cope with an
            // empty one.
            c.getDeclaredConstructor().newInstance().onReceive(TestApp.app(), new Intent());
        }
    }
}
