/*
 * Tests the in-app update. On start the app learns of a newer release from the stub server, shows
 * a notice and offers the update in settings. The downloaded file's digest decides whether an
 * install session is created. The last test checks AndroidReleaseInfo.isUpdateFor directly against
 * the stub's release.
 */
package com.melvenix.android.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.melvenix.android.Await;
import com.melvenix.android.app.App;
import com.melvenix.stubs.AccountStubs;
import com.melvenix.stubs.StubServer;
import com.melvenix.stubs.UpdateStubs;
import com.melvenix.stubs.YouTubePageShadow;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Kept so that restore can put back the APK a test replaced.
     */
    private byte[] served;
    private App app;

    @Before
    public void arm() throws Exception {
        StubServer.start();
        served = UpdateStubs.apk;
        // Declaring arm64-v8a as the supported ABI lets the stub release match this device.
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
    }

    @After
    public void restore() {
        UpdateStubs.apk = served;
        if (app != null) app.close();
    }

    private PackageInstaller installer() {
        return app.activity().getPackageManager().getPackageInstaller();
    }

    @Test
    public void aNewerReleaseIsOfferedDownloadedCheckedAndInstalled() throws Exception {
        YouTubePageShadow.reset();
        YouTubePageShadow.captions("updatevideo", YouTubePageShadow.Track.file(".en", "en", false, App.SAMPLE));
        app = App.start("https://m.youtube.com/watch?v=updatevideo");
        Await.until(() -> app.text("A new version 1.0.1 is available.") != null);
        // A tap on the message closes the notice; the settings panel still offers the update.
        TextView message = app.text("A new version 1.0.1 is available.");
        // The tap lands five pixels inside the message's top-left corner, as a down and an up 50
        // ms apart.
        int[] at = new int[2];
        message.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        app.activity().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        app.activity().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
        app.idle();
        assertNull(app.text("A new version 1.0.1 is available."));
        app.openSettings();
        assertNotNull(app.text("New version 1.0.1 available"));
        // Without install permission the click would not reach the installer.
        shadowOf(app.activity().getPackageManager()).setCanRequestPackageInstalls(true);
        app.text("Update version").performClick();
        // An install session appearing shows the update was downloaded and handed over.
        Await.until(() -> !installer().getAllSessions().isEmpty());
        assertEquals(null, app.text("Unable to open the installer."));
    }

    @Test
    public void aDownloadWithAnotherDigestFailsAndInstallsNothing() throws Exception {
        byte[] tampered = served.clone();
        // Flipping the lowest bit of the first byte changes the digest, so the check must fail and
        // no session is made.
        tampered[0] ^= 1;
        UpdateStubs.apk = tampered;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        app = App.start("https://m.youtube.com/");
        Await.until(() -> app.text("Update now") != null);
        app.text("Update now").performClick();
        Await.until(() -> app.text("Download failed. Please try again.") != null);
        assertTrue(installer().getAllSessions().isEmpty());
    }

    @Test
    public void onlyANewerReleaseForASharedAbiIsAnUpdate() throws Exception {
        // A copy of the stub's release JSON is parsed.
        AndroidReleaseInfo release = AndroidReleaseInfo.parse(new JSONObject(AccountStubs.release.toString()));
        // Only this case is true: version 1 with a shared ABI and 26 as second value; versions 2
        // and 3 are not older, x86_64 alone shares no ABI, and 25 is refused where 26 passes.
        assertTrue(release.isUpdateFor(1, 26, new String[]{"x86_64", "armeabi-v7a"}));
        assertFalse(release.isUpdateFor(2, 34, new String[]{"arm64-v8a"}));
        assertFalse(release.isUpdateFor(3, 34, new String[]{"arm64-v8a"}));
        assertFalse(release.isUpdateFor(1, 34, new String[]{"x86_64"}));
        assertFalse(release.isUpdateFor(1, 25, new String[]{"arm64-v8a"}));
    }
}
