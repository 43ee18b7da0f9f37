/*
 * Tests RebootChecker under Robolectric: before each test its _hasBeenChecked flag is cleared by
 * reflection and a fresh activity is set, and reboot() delivers a boot broadcast. The tests pin
 * three rules. A reboot is reported by the first check only. A check made before the broadcast
 * leaves a later one unreported. Support needs a received broadcast, internal storage and the
 * installed package.
 */
package net.soldarix.rebootchecker;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class RebootCheckerTest {
    private Context _context;

    @Before
    public void startGame() throws Exception {
        // Each test is a new game process: no check made yet.
        Field hasBeenChecked = RebootChecker.class.getDeclaredField("_hasBeenChecked");
        hasBeenChecked.setAccessible(true);
        // A null target means the field must be a static boolean.
        hasBeenChecked.setBoolean(null, false);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        _context = UnityPlayer.currentActivity.getApplicationContext();
    }

    private void reboot() {
        _context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric runs the receiver on the main looper, so idling delivers the broadcast
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRebootIsReportedOnceThroughTheManifestReceiver() {
        reboot();

        assertTrue(RebootChecker.supportsRebootCheck());
        assertTrue(RebootChecker.getHasRebootedSinceLastCheck());
        // The first read consumes the reboot, so the second gives false.
        assertFalse(RebootChecker.getHasRebootedSinceLastCheck());
    }

    @Test
    public void aBroadcastAfterACheckInTheSameProcessRaisesNothing() {
        assertFalse(RebootChecker.getHasRebootedSinceLastCheck());
        reboot();

        assertTrue(RebootChecker.supportsRebootCheck());
        assertFalse(RebootChecker.getHasRebootedSinceLastCheck());
    }

    @Test
    public void theCheckIsUnsupportedBeforeABroadcastOnExternalStorageOrWithoutThePackage() {
        assertFalse(RebootChecker.supportsRebootCheck());
        reboot();

        ApplicationInfo appInfo = shadowOf(_context.getPackageManager())
                .getInternalMutablePackageInfo(_context.getPackageName()).applicationInfo;
        // The flag is set and cleared on the stored package info, which later lookups return,
        // leaving the other flags as they were.
        appInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        assertFalse(RebootChecker.supportsRebootCheck());
        appInfo.flags &= ~ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        assertTrue(RebootChecker.supportsRebootCheck());

        shadowOf(_context.getPackageManager()).deletePackage(_context.getPackageName());
        assertFalse(RebootChecker.supportsRebootCheck());
    }
}
