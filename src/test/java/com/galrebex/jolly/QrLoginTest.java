/*
 * Checks QR login. LoginActivity's scan button starts QrLoginActivity for a result. scan hands a
 * decoded QR result straight to the BarcodeFragment in the camera_fragment slot, so no camera is
 * needed. A token the server accepts finishes QrLoginActivity with OK and a SESSION_ID, which
 * LoginActivity returns as its own result. A rejected token, a stopped server or no network shows
 * a toast and keeps scanning, and the back button cancels with no session.
 */
package com.galrebex.jolly;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in with a QR code. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest extends ServerTest {

    /**
     * Returns handleDecode's answer; each test expects true, meaning the fragment took the decode.
     */
    static boolean scan(QrLoginActivity qr, String text) {
        BarcodeFragment scanner = (BarcodeFragment) qr.getSupportFragmentManager()
                .findFragmentById(R.id.camera_fragment);
        // Only the text and the format are given; raw bytes and result points are null.
        return scanner.handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    @Test
    public void scannedTokenFromLoginReturnsTheStudentId() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.scanQRButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(QrLoginActivity.class.getName(), started.intent.getComponent().getClassName());

        final QrLoginActivity qr = Robolectric.buildActivity(QrLoginActivity.class, started.intent).setup().get();
        assertTrue(scan(qr, "TOKEN-ALICE-1"));
        // The token is checked by a request in the background, so the test waits for the activity
        // to finish.
        TestHost.until(qr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        Intent data = shadowOf(qr).getResultIntent();
        assertEquals("1", data.getStringExtra("SESSION_ID"));

        // Delivers the result to LoginActivity as the system would, with the same intent and data.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, data);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("1", shadowOf(login).getResultIntent().getStringExtra("SESSION_ID"));
    }

    @Test
    public void failedScansRestartTheScannerAndBackCancels() throws Exception {
        final QrLoginActivity qr = Robolectric.buildActivity(QrLoginActivity.class).setup().get();
        assertTrue(scan(qr, "NOT-A-TOKEN"));
        // The check is asynchronous, so the test waits for the toast; the activity stays open for
        // the next scan.
        TestHost.until(() -> "Invalid Qr Code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(qr.isFinishing());

        // restarted: the next scan is handed over; with the server gone it is invalid again
        ShadowToast.reset();
        // With the server stopped the request fails, and a valid token is reported the same way as
        // a bad one.
        server.stop();
        assertTrue(scan(qr, "TOKEN-ALICE-1"));
        TestHost.until(() -> "Invalid Qr Code".equals(ShadowToast.getTextOfLatestToast()));

        // offline: no request, scanner restarted
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is seen before any request, so the toast is there right after the
        // scan, with no wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(scan(qr, "TOKEN-ALICE-1"));
        assertEquals("Network not available", ShadowToast.getTextOfLatestToast());
        // A further scan is still accepted, so the scanner was restarted after the offline toast.
        assertTrue(scan(qr, "TOKEN-ALICE-1"));
        assertFalse(qr.isFinishing());

        // Back ends with RESULT_CANCELED and a result intent without SESSION_ID.
        qr.findViewById(R.id.qr_back_button).performClick();
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(qr).getResultCode());
        assertFalse(shadowOf(qr).getResultIntent().hasExtra("SESSION_ID"));
    }
}
