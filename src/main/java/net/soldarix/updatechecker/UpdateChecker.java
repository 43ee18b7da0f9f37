/*
 * Bridges the Play in-app update API to a Unity game through static state and a callback
 * interface. initialize must run first: it creates the update manager from the current activity's
 * application context, stores the callback and dialog texts, and registers an install-state
 * listener. checkForUpdate and checkForPendingUpdate ask the store asynchronously, report through
 * the callback, and cache the returned info that requestUpdateFromUser needs to start a flexible
 * download. When the listener sees the download finish it notifies the game, which can then call
 * showInstallUpdateDialog or installUpdate; deinitialize unregisters the listener and drops the
 * callback.
 */
package net.soldarix.updatechecker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.unity3d.player.UnityPlayer;

public final class UpdateChecker {
    private final static String LOG_TAG = "UpdateChecker";
    /**
     * Guard read by every public entry point and every asynchronous callback; while false they log
     * and return without touching the manager or callback.
     */
    private static boolean _initialized = false;

    private static AppUpdateManager _appUpdateManager;
    private static InstallStateUpdatedListener _installStateUpdateListener;
    /**
     * Latest info from a successful check that found a flexible update or a downloaded one;
     * requestUpdateFromUser refuses to run while it is null.
     */
    private static AppUpdateInfo _appUpdateInfo;
    private static UpdateCheckerCallbackInterface _unityCallbackCollection;

    // Dialog data
    private static String _updateDialogTitle;
    /**
     * Texts for showInstallUpdateDialog, fixed by the first successful initialize call.
     */
    private static String _updateDialogMessage;
    private static String _updateDialogInstallButton;
    private static String _updateDialogIgnoreButton;

    public static void initialize(UpdateCheckerCallbackInterface callbackCollection, String title,
                                  String message, String installButton, String ignoreButton){
        // A repeated call returns here, so the callback and dialog texts from the first call stay
        // in effect until deinitialize.
        if(_initialized){
            Log.e(LOG_TAG, "UpdateChecker is already been initialized!");
            return;
        }

        _appUpdateManager = AppUpdateManagerFactory.
                create(UnityPlayer.currentActivity.getApplicationContext());

        _unityCallbackCollection = callbackCollection;

        _updateDialogTitle = title;
        _updateDialogMessage = message;
        _updateDialogInstallButton = installButton;
        _updateDialogIgnoreButton = ignoreButton;

        // Each install state update is passed on to installStateUpdatedListener, unless the
        // checker has been deinitialized in the meantime.
        _installStateUpdateListener = new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                if (!_initialized) {
                    Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
                    return;
                }
                installStateUpdatedListener(state);
            }
        };

        _appUpdateManager.registerListener(_installStateUpdateListener);

        // Set last, once the manager, callback and listener are all in place.
        _initialized = true;
        Log.i(LOG_TAG, "UpdateChecker initialized.");
    }

    public static void deinitialize(){
        if(_initialized) {
            // Cleared before the fields are nulled, so asynchronous results that arrive later stop
            // at their guard instead of calling a null callback.
            _initialized = false;

            _appUpdateManager.unregisterListener(_installStateUpdateListener);

            _installStateUpdateListener = null;
            _unityCallbackCollection = null;
            _appUpdateManager = null;

            Log.i(LOG_TAG, "Deinitialized UpdateChecker.");
        }else{
            Log.e(LOG_TAG, "UpdateChecker is not initialized, no need to deinitialize.");
        }
    }

    public static void checkForUpdate(){
        if (!_initialized) {
            Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
            return;
        }

        // The request runs asynchronously; the success or failure listener below later reports the
        // result to the game.
        Task<AppUpdateInfo> appUpdateInfoTask = _appUpdateManager.getAppUpdateInfo();
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>(){
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (!_initialized) {
                    Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
                    return;
                }

                // Both conditions must hold: an available update that the store allows only as an
                // immediate update is reported as no update, with -1, and leaves the cached info
                // unchanged.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    _appUpdateInfo = appUpdateInfo;
                    _unityCallbackCollection.updateCheckerLatestVersionResolved(true, _appUpdateInfo.availableVersionCode());
                    Log.i(LOG_TAG, "Resolved latest version, found an update!");
                }else{
                    // -1 marks that no newer version code is known.
                    _unityCallbackCollection.updateCheckerLatestVersionResolved(false, -1);
                    Log.i(LOG_TAG, "Resolved latest version, found no update.");
                }
            }
        });
        // A failed request, such as one without a store service or network, is reported as no update.
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (!_initialized) {
                    Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
                    return;
                }
                Log.e(LOG_TAG, "Could not resolve latest version: " + e.getMessage());
                _unityCallbackCollection.updateCheckerLatestVersionResolved(false, -1);
            }
        });
    }

    public static void checkForPendingUpdate(){
        if (!_initialized) {
            Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
            return;
        }

        // Requests the current update info.
        Task<AppUpdateInfo> appUpdateInfoTask = _appUpdateManager.getAppUpdateInfo();

        // Checks if the download has finished.
        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if (!_initialized) {
                    Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
                    return;
                }

                // DOWNLOADED means a flexible download has finished but was not installed; the
                // info is cached so requestUpdateFromUser can use it.
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    _appUpdateInfo = appUpdateInfo;
                    Log.i(LOG_TAG, "User had downloaded an update which has not been installed. Notified game.");
                }else{
                    Log.i(LOG_TAG, "No stalled update was found.");
                }
                // Sent in both branches, true only for the DOWNLOADED status, so the game gets one
                // answer per successful request.
                _unityCallbackCollection.stalledUpdateCheckCompleted(appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED);
            }
        });
        // A failed request is reported as no stalled update.
        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (!_initialized) {
                    Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
                    return;
                }
                Log.e(LOG_TAG, "Could not check for a stalled update: " + e.getMessage());
                _unityCallbackCollection.stalledUpdateCheckCompleted(false);
            }
        });
    }

    public static void requestUpdateFromUser(){
        if (!_initialized) {
            Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
            return;
        }

        if(_appUpdateInfo == null){
            Log.e(LOG_TAG, "UpdateChecker has no information about the app. " +
                    "Did you forget to run checkForUpdate()?");
            return;
        }

        try {
            Log.i(LOG_TAG, "Starting update flow.");
            // Starts the flexible flow on Unity's current activity with request code -1; the
            // download then proceeds while the game runs, and its progress reaches this class only
            // through the registered install state listener.
            _appUpdateManager.startUpdateFlowForResult(
                    _appUpdateInfo,
                    AppUpdateType.FLEXIBLE,
                    UnityPlayer.currentActivity,
                    -1);
        }
        catch (IntentSender.SendIntentException e){
            e.printStackTrace();
            // Dropping the cached info makes the next requestUpdateFromUser call refuse until a
            // new check succeeds.
            _appUpdateInfo = null;
        }
    }

    public static void installUpdate(){
        if (!_initialized) {
            Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
            return;
        }

        // Asks the update manager to install the update that the flexible flow has downloaded.
        _appUpdateManager.completeUpdate();
        Log.i(LOG_TAG, "Start installing update.");
    }

    /**
     * Only a finished download reaches the game, through updateReadyForInstall; a failure is just
     * logged and every other status is ignored.
     */
    private static void installStateUpdatedListener(InstallState state){
        switch (state.installStatus()){
            case InstallStatus.DOWNLOADED:
                Log.i(LOG_TAG, "Update downloaded, notifying game of availability.");
                _unityCallbackCollection.updateReadyForInstall();
                break;
            case InstallStatus.FAILED:
                Log.i(LOG_TAG, "Update installation failed.");
                break;
        }
    }

    /** Shows a dialog asking the user to install the downloaded update. It calls installUpdate
     * once the user has approved the install through this dialog.
     */
    public static void showInstallUpdateDialog(){
        if (!_initialized) {
            Log.e(LOG_TAG, "UpdateChecker has not been initialized! Did you forget to call initialize()?");
            return;
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(UnityPlayer.currentActivity);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setTitle(_updateDialogTitle);
        dialogBuilder.setMessage(_updateDialogMessage);

        // Approval installs at once through installUpdate, which checks the initialized guard
        // again at click time.
        dialogBuilder.setPositiveButton(_updateDialogInstallButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { UpdateChecker.installUpdate();}
        });

        // Ignoring only dismisses the dialog
        dialogBuilder.setNegativeButton(_updateDialogIgnoreButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        dialogBuilder.show();
    }
}
