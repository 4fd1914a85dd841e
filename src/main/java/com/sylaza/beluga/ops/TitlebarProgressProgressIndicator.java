/*
 * Maps operation start and stop onto the title bar's progress spinner as a plain on/off switch
 * with no count, so a single stop turns it off.
 */
package com.sylaza.beluga.ops;

import com.sylaza.beluga.common.TitleBar;

/**
 * Shows the title bar's progress spinner while the operation runs.
 */
public class TitlebarProgressProgressIndicator implements OperationProgressIndicator {
    private final TitleBar titleBar;

    public TitlebarProgressProgressIndicator(TitleBar titleBar) {
        this.titleBar = titleBar;
    }

    @Override
    public void onOperationStarted() {
        titleBar.enableProgress(true);
    }

    @Override
    public void onOperationStopped() {
        titleBar.enableProgress(false);
    }
}
