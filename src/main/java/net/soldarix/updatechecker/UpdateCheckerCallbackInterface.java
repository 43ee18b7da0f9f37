package net.soldarix.updatechecker;

/**
 * Implemented on the game side. All three methods are called from Play task and listener
 * callbacks, never directly from the calling thread.
 */
public interface UpdateCheckerCallbackInterface {
    /** Callback from UpdateChecker, sent when the installed version has been compared with the
     *  newest version available
     * needUpdate: True if an update is available and a flexible update is allowed.
     * availableVersionCode: -1 If there is no new version.
     */
    void updateCheckerLatestVersionResolved(boolean needUpdate, int availableVersionCode);

    /** Callback from UpdateChecker, sent when the check for a stalled update has completed
     * pendingUpdate: True if an update has been downloaded but not installed
     */
    void stalledUpdateCheckCompleted(boolean pendingUpdate);

    /** Callback from UpdateChecker, sent when AppUpdateManager has notified UpdateChecker that
     * the update is ready for installation.
     */
    void updateReadyForInstall();
}
