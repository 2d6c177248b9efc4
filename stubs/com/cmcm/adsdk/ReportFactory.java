// Stand-in for the CM ad SDK (com.cmcm.adsdk): its reports, written to the log (tag Infoc) and
// sent nowhere.
package com.cmcm.adsdk;

import android.util.Log;

import java.util.Map;

public class ReportFactory {

    public void doReportPicks(String posId, int errorCode, long elapsedTime, int source) {
        Log.i("Infoc", "picks posid=" + posId + " error=" + errorCode + " time=" + elapsedTime + " source=" + source);
    }

    public void doVideoReport(Const.Event event, String extra, String type, long position,
            InternalAdError error, Map<String, Object> extraInfos) {
        Log.i("Infoc", "video " + event + " extra=" + extra + " type=" + type + " pos=" + position
                + " error=" + error + " info=" + extraInfos);
    }
}
