package net.soldarix.rebootchecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Receives the reboot broadcast and records it in shared preferences, so a later call from the
 * game can tell whether the device restarted since its last check.
 */
public final class RebootChecker extends BroadcastReceiver{
    static final String LOG_TAG = "SoldaRix-RC";

    /**
     * Static, so it lives only for this process; once the game has checked, broadcasts arriving
     * later in the same process no longer raise the reboot flag.
     */
    private static boolean _hasBeenChecked = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Received reboot broadcast");

        // Under the class lock that getHasRebootedSinceLastCheck holds, so neither saves over the
        // other's keys with stale values.
        synchronized (RebootChecker.class) {
            RebootCheckerStorage persistentData = new RebootCheckerStorage(context);
            // Receiving any broadcast here is what marks the device as able to report reboots;
            // supportsRebootCheck returns false until this has happened at least once.
            persistentData.setSupportsRebootCheck();

            if(!_hasBeenChecked){
                persistentData.setHasRebooted(true);
            }

            persistentData.save(context);
        }
    }

    /*
        Returns true if there has been a reboot event since the last time this method was called.
        The reboot broadcast received in onReceive sets this value to true (unless a check has
        already been made in this process), and it is cleared when getHasRebootedSinceLastCheck
        is called.
     */
    public static synchronized boolean getHasRebootedSinceLastCheck(){
        // Set before reading so that a broadcast arriving while the game is running does not raise
        // the flag again for this process.
        _hasBeenChecked = true;
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        RebootCheckerStorage persistentData = new RebootCheckerStorage(context);

        boolean result = persistentData.getHasRebooted();

        // Reading consumes the flag: a second call returns false until another reboot broadcast is
        // stored.
        persistentData.setHasRebooted(false);
        persistentData.save(context);

        return result;
    }

    /**
     * Returns false if the app sits on external storage, if no broadcast has ever been received,
     * or if the package lookup fails.
     */
    public static boolean supportsRebootCheck() {
        try{
            // Reboot check is unsupported when the app is installed on external storage
            Context context = UnityPlayer.currentActivity.getApplicationContext();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
            // Flag test: true only when the external storage bit is set in ai.flags.
            boolean isOnExternalStorage = ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE);

            return !isOnExternalStorage
                    && new RebootCheckerStorage(context).getSupportsRebootCheck();
        }
        catch (PackageManager.NameNotFoundException e){
            Log.d(LOG_TAG, "Package name could not be found: " + e.getMessage());
            return false;
        }
    }
}
