// Stand-in for Play Core's update info: what the Play Store stand-in said when it was asked.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.AppUpdateType;

public class AppUpdateInfo {
    private final int _updateAvailability;
    private final int _availableVersionCode;
    private final boolean _flexibleAllowed;
    private final int _installStatus;
    /** An info starts one update flow. */
    boolean _flowStarted = false;

    AppUpdateInfo(int updateAvailability, int availableVersionCode, boolean flexibleAllowed, int installStatus) {
        _updateAvailability = updateAvailability;
        _availableVersionCode = availableVersionCode;
        _flexibleAllowed = flexibleAllowed;
        _installStatus = installStatus;
    }

    public int updateAvailability() { return _updateAvailability; }
    public int availableVersionCode() { return _availableVersionCode; }
    public int installStatus() { return _installStatus; }
    /**
     * Unlike Play Core, this stub never allows an immediate update.
     */
    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return appUpdateType == AppUpdateType.FLEXIBLE && _flexibleAllowed;
    }
}
