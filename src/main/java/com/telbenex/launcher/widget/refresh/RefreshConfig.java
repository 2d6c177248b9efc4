/*
 * Holds the Mode values passed to LoadMoreListView.setMode, which ignores them.
 */
package com.telbenex.launcher.widget.refresh;

/**
 * Settings of LoadMoreListView.
 */
public class RefreshConfig {

    /**
     * Which pulls refresh the list; DISABLED: none.
     */
    public enum Mode {
        DISABLED
    }
}
