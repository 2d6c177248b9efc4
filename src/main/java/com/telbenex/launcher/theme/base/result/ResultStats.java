/*
 * Thin wrappers that send result-page events to StatsReporter, each with a fixed event name and
 * key and the caller's info string as the value; all three pass false as the first argument.
 */
package com.telbenex.launcher.theme.base.result;

import com.telbenex.launcher.theme.base.report.StatsReporter;

public class ResultStats {
    public static void reportLine(String info) {
        StatsReporter.report(false, "beautify_theme_result_line", "showline", info);
    }

    public static void reportShowResult(String info) {
        StatsReporter.report(false, "beautify_theme_showresult", "showresult", info);
    }

    public static void reportClick(String info) {
        StatsReporter.report(false, "beautify_theme_result", "click", info);
    }
}
