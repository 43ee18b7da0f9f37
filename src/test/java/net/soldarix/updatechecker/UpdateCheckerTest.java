/*
 * Tests UpdateChecker against the Play Core stubs, whose store state is static and shared by all
 * tests. Each test sets a fresh activity, records the game callbacks as short strings in
 * _callbacks and reads the plug-in's error log through errors(). Calls are followed by idle()
 * because the stub's tasks and install reports run only when the main looper is drained.
 * stopGame() deinitializes and makes the store reachable again, so the next test starts from an
 * uninitialized checker.
 */
package net.soldarix.updatechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    /** The store stand-in lives for the process: each release is above any that a test installed. */
    private static int _nextVersionCode = 2;

    /**
     * Entries look like "resolved true 2", "stalled false" or "ready", in the order the looper
     * delivered them.
     */
    private final List<String> _callbacks = new ArrayList<>();
    private final UpdateCheckerCallbackInterface _game = new UpdateCheckerCallbackInterface() {
        @Override
        public void updateCheckerLatestVersionResolved(boolean needUpdate, int availableVersionCode) {
            _callbacks.add("resolved " + needUpdate + " " + availableVersionCode);
        }

        @Override
        public void stalledUpdateCheckCompleted(boolean pendingUpdate) { _callbacks.add("stalled " + pendingUpdate); }

        @Override
        public void updateReadyForInstall() { _callbacks.add("ready"); }
    };

    @Before
    public void startGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopGame() {
        // Without this, the next test's initialize would be refused as already done.
        UpdateChecker.deinitialize();
        AppUpdateManager.setStoreReachable(true);
    }

    private void initialize() {
        UpdateChecker.initialize(_game, "Update", "A new version is ready", "Install", "Later");
    }

    private static int publish(boolean flexibleAllowed) {
        // Post-increment: the first call publishes 2, the next 3, and so on for the whole run.
        int versionCode = _nextVersionCode++;
        AppUpdateManager.publish(versionCode, flexibleAllowed);
        return versionCode;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> errors() {
        List<String> errors = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpdateChecker")) {
            // Only ERROR entries tagged "UpdateChecker" are kept, in log order, so an index picks
            // the n-th error logged.
            if (item.type == Log.ERROR) errors.add(item.msg);
        }
        return errors;
    }

    /** Downloads the published update as a game does: a check, then the user's consent. */
    private void download() {
        UpdateChecker.checkForUpdate();
        // Drains the check's result before the request, which relies on the checked info; the
        // second idle delivers DOWNLOADING and DOWNLOADED, giving "ready".
        idle();
        UpdateChecker.requestUpdateFromUser();
        idle();
    }

    @Test
    public void callsBeforeInitializeAndASecondInitializeAreRefused() {
        publish(true);
        UpdateChecker.checkForUpdate();
        UpdateChecker.checkForPendingUpdate();
        UpdateChecker.requestUpdateFromUser();
        UpdateChecker.installUpdate();
        UpdateChecker.showInstallUpdateDialog();
        UpdateChecker.deinitialize();
        idle();
        // Each of the six calls, deinitialize included, logs one error, and none of them shows the
        // dialog.
        assertEquals(6, errors().size());
        assertTrue(errors().get(5).contains("not initialized"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        initialize();
        // Refused whatever its arguments, leaving the first game as the one called back.
        UpdateChecker.initialize(null, "", "", "", "");
        assertTrue(errors().get(6).contains("already"));
        UpdateChecker.checkForUpdate();
        idle();
        UpdateChecker.deinitialize();
        UpdateChecker.checkForUpdate();
        idle();
        // The check after deinitialize adds nothing, so the one entry comes from the check before
        // it.
        assertEquals(1, _callbacks.size());
    }

    @Test
    public void checkForUpdateReportsANewerFlexibleVersion() {
        int versionCode = publish(true);
        initialize();
        UpdateChecker.checkForUpdate();
        idle();
        assertEquals(Arrays.asList("resolved true " + versionCode), _callbacks);
    }

    @Test
    public void checkForUpdateReportsNoneWhenNotFlexibleOrNotNewer() {
        initialize();
        publish(false);
        UpdateChecker.checkForUpdate();
        idle();
        // Version 1 is expected not to be above the installed code, so a flexible release still
        // resolves to false with -1.
        AppUpdateManager.publish(1, true);
        UpdateChecker.checkForUpdate();
        idle();
        assertEquals(Arrays.asList("resolved false -1", "resolved false -1"), _callbacks);
    }

    @Test
    public void aFailedInfoRequestStillAnswersTheGame() {
        publish(true);
        initialize();
        AppUpdateManager.setStoreReachable(false);
        UpdateChecker.checkForUpdate();
        UpdateChecker.checkForPendingUpdate();
        idle();
        // An unreachable store fails both requests, yet each still answers with false values.
        assertEquals(Arrays.asList("resolved false -1", "stalled false"), _callbacks);
    }

    @Test
    public void aStalledUpdateIsOneDownloadedAndNotInstalled() {
        publish(true);
        initialize();
        UpdateChecker.checkForPendingUpdate();
        idle();
        download();
        UpdateChecker.checkForPendingUpdate();
        idle();
        assertEquals("stalled false", _callbacks.get(0));
        // Before the download nothing is pending; a downloaded update not yet installed counts as
        // stalled.
        assertEquals("stalled true", _callbacks.get(_callbacks.size() - 1));
    }

    @Test
    public void requestUpdateFromUserDownloadsTheUpdateForInstall() {
        int versionCode = publish(true);
        initialize();
        download();
        assertEquals(Arrays.asList("resolved true " + versionCode, "ready"), _callbacks);
    }

    @Test
    public void aFlowThatCannotStartDropsTheCheckedInfo() {
        publish(true);
        initialize();
        download();
        // The same info starts no second flow, and the game has to check again.
        UpdateChecker.requestUpdateFromUser();
        UpdateChecker.requestUpdateFromUser();
        idle();
        // Index 1 is the first "ready", after the resolve at 0, so neither extra request
        // downloaded again.
        assertEquals(1, _callbacks.lastIndexOf("ready"));
        assertTrue(errors().get(0).contains("has no information"));
    }

    @Test
    public void installUpdateInstallsTheDownloadedVersion() {
        publish(true);
        initialize();
        download();
        // The stub installs the published version on completion, so the later check finds nothing
        // newer.
        UpdateChecker.installUpdate();
        idle();
        UpdateChecker.checkForUpdate();
        idle();
        assertEquals("resolved false -1", _callbacks.get(_callbacks.size() - 1));
    }

    @Test
    public void theInstallDialogClosesOnlyThroughItsButtons() {
        int versionCode = publish(true);
        initialize();
        download();

        UpdateChecker.showInstallUpdateDialog();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(dialog).getTitle().toString());
        assertEquals("A new version is ready", shadowOf(dialog).getMessage().toString());
        assertEquals("Install", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Not cancelable, so back or an outside tap cannot close it.
        assertFalse(shadowOf(dialog).isCancelable());

        // Later closes the dialog without installing: the check still reports the downloaded
        // version as newer.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        UpdateChecker.checkForUpdate();
        idle();
        assertEquals("resolved true " + versionCode, _callbacks.get(_callbacks.size() - 1));

        UpdateChecker.showInstallUpdateDialog();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Install installs it, so the next check finds no newer version.
        idle();
        UpdateChecker.checkForUpdate();
        idle();
        assertEquals("resolved false -1", _callbacks.get(_callbacks.size() - 1));
    }
}
