/*
 * Gets a session id by checking an access token, either typed in or returned by QrLoginActivity,
 * and hands it back to the starting activity as the "SESSION_ID" extra with RESULT_OK. The
 * authenticate button sends the typed token to the login URL through HttpHandler. It finishes only
 * when the response marks the user verified, while the QR path forwards the scanner's result as
 * is. Errors show up as a toast, a log line or an error on the token field.
 */
package com.galrebex.jolly;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private String token;
    /**
     * Compared with the entered text in ValidateResult; while it is null that shortcut never
     * applies and every token goes to the server.
     */
    private String verified_qr = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ImageButton loginHelpButton = (ImageButton) findViewById(R.id.loginHelpButton);
        loginHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String helpText = "You cannot login without an authentication token. " +
                        "Contact your school admin to get your token.";

                EditText tokenText = (EditText) findViewById(R.id.tokenText);
                // The help button toggles: pressed once it shows the help text as the field's
                // error, pressed again it clears whatever error is showing.
                if (tokenText.getError() != null) tokenText.setError(null);
                else tokenText.setError(helpText);
            }
        });

        ImageButton scanQRButton = (ImageButton) findViewById(R.id.scanQRButton);
        scanQRButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resetting Token Error Field
                EditText tokenText = (EditText) findViewById(R.id.tokenText);
                tokenText.setError(null);
                // Request code 5 is the one onActivityResult checks before forwarding the scan
                // result.
                startActivityForResult(new Intent(LoginActivity.this, QrLoginActivity.class), 5);
            }
        });

        Button authenticateButton = (Button) findViewById(R.id.authenticateButton);
        authenticateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ValidateResult(((EditText) findViewById(R.id.tokenText)).getText().toString());
            }
        });

    }

    private void ValidateResult(String resultString) {

        // A token equal to verified_qr is accepted without a network call; otherwise a missing
        // network stops the attempt before any request is made.
        if (verified_qr != null && verified_qr.equals(resultString)) {
            Intent OutputIntent = new Intent();
            OutputIntent.putExtra("SESSION_ID", verified_qr);
            setResult(Activity.RESULT_OK, OutputIntent);
            finish();
        } else if (!Utils.isNetworkAvailable(getBaseContext())) {
            Utils.showToast(getBaseContext(), "Network not available");
        } else {

            final String URL = getString(R.string.url_home);
            final String[] Path = getString(R.string.url_login).split("/");

            Utils.showLog(getClass(), "Attempting to connect to " + URL);

            final ProgressDialog dialog;
            // Lollipop and later get the Material light dialog theme; older versions use the
            // default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                dialog = new ProgressDialog(LoginActivity.this, android.R.style.Theme_Material_Light_Dialog);
            else
                dialog = new ProgressDialog(LoginActivity.this);

            // The token travels as the value of the "session_id" key.
            String[] qHeaders = {"session_id"};
            String[] qValues = {resultString};

            new HttpHandler(this, URL, Path, qHeaders, qValues) {

                @Override
                public void onPreExecute() {
                    dialog.setTitle("Verifying");
                    dialog.setMessage("Please wait while we verify your Access Code");
                    // Not cancelable, so the user cannot dismiss it while the request runs;
                    // onPostExecute closes it.
                    dialog.setCancelable(false);
                    dialog.show();
                }

                @Override
                protected void onPostExecute(Void vd) {

                    // Closed first so the dialog goes away on every outcome below.
                    if (dialog.isShowing()) dialog.cancel();

                    try {
                        // Getting Response JSON
                        JSONObject Response = new JSONObject(this.getResponse());
                        Boolean success = this.getSuccess();
                        // user_verified is read before success is checked, so a response without
                        // it, or with a non-boolean value, fails here whatever the connection
                        // result. A missing key raises JSONException, which is only logged, and a
                        // wrong type raises ClassCastException, which is shown as an invalid
                        // token.
                        Boolean user_verified = (Boolean) Response.get("user_verified");
                        if (!success) throw new NetworkErrorException("Connection Error");
                        else if (!user_verified) throw new Exception();
                        else {
                            // On success the server's session_id, not the typed token, goes back
                            // to the caller.
                            String session_id = (String) Response.get("session_id");
                            Intent OutputIntent = new Intent();
                            OutputIntent.putExtra("SESSION_ID", session_id);
                            LoginActivity.this.setResult(Activity.RESULT_OK, OutputIntent);
                            LoginActivity.this.finish();
                        }
                    } catch (JSONException e) {
                        Utils.showLog(this.getClass(), e.toString());
                    } catch (NetworkErrorException e) {
                        Utils.showToast(this.context, "Connection Error");
                    } catch (Exception e) {
                        e.printStackTrace();
                        showTokenError("Invalid access token");
                    }

                }
            }.execute();

        }

    }

    private void showTokenError(String message) {
        EditText tokenText = (EditText) findViewById(R.id.tokenText);
        tokenText.setError(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 5: {
                if (resultCode == Activity.RESULT_OK) {
                    // The QR activity's result and data Intent are passed on unchanged, so its
                    // extras reach the caller as they are; a cancelled scan leaves this activity
                    // open.
                    setResult(resultCode, data);
                    finish();
                }
                break;
            }
        }
    }
}
