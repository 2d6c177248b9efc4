// Stand-in for the kinfoc analytics SDK (com.cm.kinfoc): every report is written to the log (tag
// Infoc) and goes nowhere else.
package com.cm.kinfoc;

import android.util.Log;

public class InfocReporter {
    private static final InfocReporter instance = new InfocReporter();

    public static InfocReporter getInstance() {
        return instance;
    }

    public void report(String table, String data) {
        Log.i("Infoc", table + " " + data);
    }

    /** A report sent at once rather than batched; logged the same way. */
    public void reportDirect(String table, String data) {
        Log.i("Infoc", "direct " + table + " " + data);
    }
}
