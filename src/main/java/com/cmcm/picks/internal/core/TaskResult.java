/*
 * Holds the raw list of Ad objects a PicksTask parsed and hands it to onSuccess.
 */
package com.cmcm.picks.internal.core;

import java.util.List;

public class TaskResult {
    private final List adList;

    public TaskResult(List adList) {
        this.adList = adList;
    }

    public List getAdList() {
        return adList;
    }
}
