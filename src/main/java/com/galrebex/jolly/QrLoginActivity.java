/*
 * Scans a code with a camera fragment limited to QR format and posts its text as session_id to the
 * login URL through HttpHandler. If the JSON reply marks the user verified, the server's
 * session_id goes back to the caller with RESULT_OK and the activity finishes. No network, an
 * unparsable reply, a failed request or an unverified user each show a toast and restart the
 * scanner. Going back sets RESULT_CANCELED instead.
 */
package com.galrebex.jolly;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.abhi.barcode.frag.libv2.BarcodeFragment;
import com.abhi.barcode.frag.libv2.IScanResultHandler;
import com.abhi.barcode.frag.libv2.ScanResult;
import com.google.zxing.BarcodeFormat;

import java.util.EnumSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity is used to scan the QrCode and send it to server to verify.
 * On success the session id is returned to the calling Activity.
 */
public class QrLoginActivity extends FragmentActivity implements IScanResultHandler {


    Boolean Result = false;
    BarcodeFragment fragment;
    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_login);


        fragment = (BarcodeFragment)
                getSupportFragmentManager().findFragmentById(R.id.camera_fragment);
        // Registers this activity so that each decode reaches scanResult.
        fragment.setScanResultHandler(this);

        backButton = (ImageButton) findViewById(R.id.qr_back_button);
        // Only QR codes are decoded; other barcode formats are ignored.
        fragment.setDecodeFor(EnumSet.of(BarcodeFormat.QR_CODE));
    }

    /**
     * This function is called when a Qr is Scanned
     * @param Result the scanned code
     */
    @Override
    public void scanResult(ScanResult Result) {
        Utils.showLog(getClass(), "Checking result");
        // The raw decoded text is sent unchanged as the session id to verify.
        String SessionID = Result.getRawResult().getText();
        ValidateResult(SessionID);
    }

    private void ValidateResult(String SessionID) {
        // First check if Network is available or not
        if (!Utils.isNetworkAvailable(getBaseContext())) {
            Utils.showToast(getBaseContext(), "Network not available");
            // Restarting the fragment lets the user scan another code without leaving the screen.
            scanAgain();
            return;
        }

        // Declare URL to connect
        String URL = getString(R.string.url_home);
        // The login path is split on slashes into segments that HttpHandler receives apart from
        // the base URL.
        String[] Path = getString(R.string.url_login).split("/");

        Utils.showLog(getClass(), "Attempting to connect to " + URL);

        // Dialog stuff that shows while loading
        final ProgressDialog dialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            // change your theme here
            dialog = new ProgressDialog(this, android.R.style.Theme_Material_Light_Dialog);
        else
            dialog = new ProgressDialog(this);


        // Make HTTP Request
        HttpHandler hh = new HttpHandler(this, URL, Path, new String[] {"session_id"},
                new String[] {SessionID} ) {

            @Override
            public void onPreExecute() {
                dialog.setTitle("Verifying");
                dialog.setMessage("Please wait while we verify your QR Code");
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            protected void onPostExecute(Void vd) {

                // Canceling the dialogue to show loading
                if (dialog.isShowing()) {
                    dialog.cancel();
                }

                try {
                    // The reply is parsed before the success flag is checked, so an unparsable
                    // reply from a failed request reaches the JSONException branch and shows
                    // "Invalid Qr Code".
                    JSONObject ResponseObject = new JSONObject(getResponse());

                    Boolean Success = getSuccess();
                    // A missing key raises JSONException; a value that is not a Boolean raises
                    // ClassCastException, which falls to the generic catch.
                    Boolean Verified = (Boolean) ResponseObject.get("user_verified");

                    if (!Success)
                        throw new NetworkErrorException("Connection Error");
                    // An unverified user is thrown as a plain Exception so that it ends in the
                    // last catch, which shows a toast and rescans.
                    if (!Verified)
                        throw new Exception();

                    String SessionId =  (String)ResponseObject.get("session_id");

                    Intent OutputIntent = new Intent();
                    OutputIntent.putExtra("SESSION_ID", SessionId);
                    // The server's session id, not the scanned text, is what the caller receives
                    // under SESSION_ID.
                    QrLoginActivity.this.setResult(Activity.RESULT_OK, OutputIntent);
                    QrLoginActivity.this.finish();
                }
                catch(JSONException e) {
                    Utils.showToast(context, "Invalid Qr Code");
                    scanAgain();
                    Utils.showLog(getClass(), e.toString());
                }
                catch (NetworkErrorException e) {
                    Utils.showToast(context, "Connection Error");
                    scanAgain();
                }
                catch (Exception e) {
                    Utils.showToast(context, "Invalid Qr Code");
                    e.printStackTrace();
                    scanAgain();
                }

            }
        };
        hh.execute();
    }

    /**
     * Scan again is called when we didn't get valid session id from the Qr Scan
     */
    public void scanAgain() {
        fragment.restart();
    }

    public void backButtonClicked(View v) {
        // Routed through onBackPressed so the on-screen button also sets the cancel result.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller sees
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }
}
