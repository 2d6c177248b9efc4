/*
 * Hook that AppExitManager.exit runs before ending the process.
 */
package com.telbenex.launcher.theme.base;

public interface ExitCallback {
    public void exit();
}
