/*
 * Acts as the game for the update and reboot plug-ins: play() sets the activity they read, prints
 * Android log output, then runs each comma-separated call from the "calls" property. Keywords
 * broadcast a reboot, publish on the store stub, initialize the update checker or press a dialog
 * button; any other name is invoked by reflection, and the main looper is drained after each call.
 */
package net.soldarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.unity3d.player.UnityPlayer;

import net.soldarix.rebootchecker.RebootChecker;
import net.soldarix.updatechecker.UpdateChecker;
import net.soldarix.updatechecker.UpdateCheckerCallbackInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * Plays the Unity game's part: sets the player activity, takes the plug-ins' callbacks as the
 * game's C# proxy does, and runs the calls named in the system property "calls", e.g.
 * mvn -q test -Dtest=UnityGameExample -Dcalls="boot,supportsRebootCheck,publish:7,initialize:T:M:Install:Later,checkForUpdate"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample implements UpdateCheckerCallbackInterface {
    @Override
    public void updateCheckerLatestVersionResolved(boolean needUpdate, int availableVersionCode) {
        System.out.println("  callback updateCheckerLatestVersionResolved(" + needUpdate + ", " + availableVersionCode + ")");
    }

    @Override
    public void stalledUpdateCheckCompleted(boolean pendingUpdate) {
        System.out.println("  callback stalledUpdateCheckCompleted(" + pendingUpdate + ")");
    }

    @Override
    public void updateReadyForInstall() {
        System.out.println("  callback updateReadyForInstall()");
    }

    @Test
    public void play() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.stream = System.out;
        // Arguments are split on colons, so none of them may hold a colon or a comma.
        for (String call : System.getProperty("calls", "").split(",")) {
            String[] parts = call.split(":");
            System.out.println("> " + call);
            switch (parts[0]) {
                case "boot":
                    UnityPlayer.currentActivity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                    break;
                case "publish":
                    // "publish:7" allows a flexible update for version 7; "publish:7:immediate"
                    // refuses it.
                    AppUpdateManager.publish(Integer.parseInt(parts[1]), !call.endsWith(":immediate"));
                    break;
                case "initialize":
                    // Needs four texts after the name: the dialog's title, message, install label
                    // and later label.
                    UpdateChecker.initialize(this, parts[1], parts[2], parts[3], parts[4]);
                    break;
                case "press":
                    press(parts[1]);
                    break;
                default:
                    // Any other word must name a public static method without parameters; null
                    // results, as from void methods, print nothing.
                    Object result = pluginMethod(parts[0]).invoke(null);
                    if (result != null) System.out.println("  = " + result);
            }
            // Runs the tasks and install reports posted during the call, so their callbacks print
            // before the next call starts.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Method pluginMethod(String name) throws NoSuchMethodException {
        try {
            // RebootChecker is searched first; a name that neither class has makes the second
            // lookup throw and ends the test.
            return RebootChecker.class.getMethod(name);
        } catch (NoSuchMethodException e) {
            return UpdateChecker.class.getMethod(name);
        }
    }

    private static void press(String button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("  no dialog on screen");
            return;
        }
        System.out.println("  dialog \"" + shadowOf(dialog).getTitle() + "\": \"" + shadowOf(dialog).getMessage()
                + "\" [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        // Only "install" clicks the positive button; any other word clicks the negative one.
        dialog.getButton("install".equals(button) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }
}
