// Stand-in for the CM ad SDK (com.cmcm.adsdk): the SDK's entry, holding the application context
// it was initialised with and its report factory.
package com.cmcm.adsdk;

import android.content.Context;

public class CMAdManager {
    private static Context context;
    private static final ReportFactory factory = new ReportFactory();

    public static void applicationInit(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static ReportFactory createFactory() {
        return factory;
    }
}
