/*
 * Keeps the two reboot-check flags in a private SharedPreferences file. The constructor loads
 * both, with false for any missing key; the setters change only this instance's copy, and nothing
 * reaches the file until save. Each instance is a snapshot, so callers load, change and save under
 * a shared lock so that none writes back stale values.
 */
package net.soldarix.rebootchecker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

final class RebootCheckerStorage {
    private static final String LOCAL_FILE_NAME = "RebootCheckerStorage";
    private static final String HAS_REBOOTED_KEY = "HasRebooted";
    private static final String SUPPORTS_REBOOT_CHECK_KEY = "SupportsRebootCheck";

    private boolean _hasRebooted;
    private boolean _supportsRebootCheck;

    RebootCheckerStorage(Context context){
        load(context);
    }

    synchronized boolean getHasRebooted() { return _hasRebooted; }
    synchronized boolean getSupportsRebootCheck() { return _supportsRebootCheck; }

    synchronized void setHasRebooted(boolean hasRebooted) {
        this._hasRebooted = hasRebooted;
        Log.d(RebootChecker.LOG_TAG, "hasRebooted has been set to: " + _hasRebooted);
    }

    synchronized void setSupportsRebootCheck(){ this._supportsRebootCheck = true; }

    @SuppressLint("ApplySharedPref")
    synchronized void save(Context context){
        SharedPreferences.Editor editor = getStorage(context).edit();

        // Clearing first leaves only these two keys in the file; commit writes synchronously, so
        // the values are stored before save returns.
        editor.clear();
        editor.putBoolean(HAS_REBOOTED_KEY, _hasRebooted);
        editor.putBoolean(SUPPORTS_REBOOT_CHECK_KEY, _supportsRebootCheck);

        editor.commit();
    }

    // Privates

    private synchronized void load(Context context){
        _hasRebooted = getStorage(context).getBoolean(HAS_REBOOTED_KEY, false);
        _supportsRebootCheck = getStorage(context).getBoolean(SUPPORTS_REBOOT_CHECK_KEY, false);
    }

    private SharedPreferences getStorage(Context context) {
        // Going through the application context makes every caller's context resolve to the same
        // file.
        return context.getApplicationContext().
                getSharedPreferences(LOCAL_FILE_NAME, Context.MODE_PRIVATE);
    }
}
