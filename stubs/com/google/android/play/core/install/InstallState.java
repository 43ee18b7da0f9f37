// Stand-in for Play Core's install state, as the Play Store stand-in reports it.
package com.google.android.play.core.install;

public class InstallState {
    private final int _installStatus;

    public InstallState(int installStatus) { _installStatus = installStatus; }

    public int installStatus() { return _installStatus; }
}
