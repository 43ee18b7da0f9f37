// Stand-in for Play Core's update manager and for the Play Store behind it, an app-store service
// that is not rebuilt. The store publishes one versionCode (publish, called by the game example and
// the tests), compares it with the installed one and runs the flexible flow, reporting install
// states to the registered listeners through the main looper. setStoreReachable(false) makes the
// info requests fail, as without a store service or network.
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class AppUpdateManager {
    // The store's side, one for the device.
    private static int _publishedVersionCode = -1;
    private static boolean _flexibleAllowed = false;
    private static boolean _storeReachable = true;
    /** -1 until completeUpdate installs a version: the app's own PackageInfo tells it until then. */
    private static int _installedVersionCode = -1;
    private static int _installStatus = InstallStatus.UNKNOWN;
    private static final List<InstallStateUpdatedListener> _listeners = new ArrayList<>();

    private final Context _context;

    AppUpdateManager(Context context) { _context = context.getApplicationContext(); }

    /** Publishes a new release on the store, with a flexible update allowed for it or not. */
    public static void publish(int versionCode, boolean flexibleAllowed) {
        _publishedVersionCode = versionCode;
        _flexibleAllowed = flexibleAllowed;
        _installStatus = InstallStatus.UNKNOWN;
    }

    public static void setStoreReachable(boolean storeReachable) { _storeReachable = storeReachable; }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        if (!_storeReachable) {
            return new Task<>(null, new Exception("The store cannot be reached."));
        }
        // Play Core gets availability from the Play Store; this stub only compares the published
        // code with the installed one, so equal codes mean none.
        int availability = _publishedVersionCode > installedVersionCode()
                ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE;
        return new Task<>(new AppUpdateInfo(availability, _publishedVersionCode, _flexibleAllowed, _installStatus));
    }

    public void registerListener(InstallStateUpdatedListener listener) { _listeners.add(listener); }

    public void unregisterListener(InstallStateUpdatedListener listener) { _listeners.remove(listener); }

    /** The user accepts at once, and the download follows. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity,
                                            int requestCode) throws IntentSender.SendIntentException {
        if (appUpdateInfo._flowStarted
                || appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                || !appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            throw new IntentSender.SendIntentException("This update info cannot start an update flow.");
        }
        appUpdateInfo._flowStarted = true;
        // Play Core first asks the user and downloads in the background; this stub posts both
        // states at once.
        report(InstallStatus.DOWNLOADING);
        report(InstallStatus.DOWNLOADED);
        return true;
    }

    /** Installs a downloaded update; without one it does nothing. */
    public void completeUpdate() {
        if (_installStatus == InstallStatus.DOWNLOADED) {
            report(InstallStatus.INSTALLING);
            report(InstallStatus.INSTALLED);
        }
    }

    private int installedVersionCode() {
        if (_installedVersionCode >= 0) {
            return _installedVersionCode;
        }
        try {
            return _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private static void report(final int installStatus) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                _installStatus = installStatus;
                if (installStatus == InstallStatus.INSTALLED) {
                    _installedVersionCode = _publishedVersionCode;
                }
                for (InstallStateUpdatedListener listener : new ArrayList<>(_listeners)) {
                    listener.onStateUpdate(new InstallState(installStatus));
                }
            }
        });
    }
}
