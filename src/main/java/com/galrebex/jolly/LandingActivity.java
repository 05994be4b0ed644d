/*
 * Launcher screen that decides where the app starts. It checks for Play Services, registers for
 * GCM if needed and reads the stored SESSION_ID. Depending on the stored session, the network and
 * a server check, it shows an intro with a login button, opens AccountsActivity or LoginActivity,
 * or runs a SyncData pass that ends in MainActivity. Every outcome is a string constant carried as
 * an Exception message or passed directly into HandleNavigation. Results from the activities it
 * started come back through onActivityResult: a session ID restarts SD, and a return from
 * MainActivity finishes this activity.
 */
package com.galrebex.jolly;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrebex.jolly.Models.Location;
import com.galrebex.jolly.Models.Student;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LandingActivity extends AppCompatActivity {

    /**
     * Outcome codes that are thrown as Exception messages or passed straight to HandleNavigation,
     * which switches on them.
     */
    private static final String NO_RECORDED_SESSIONS = "NO_RECORDED_SESSIONS",
            NO_ACTIVE_SESSION = "NO_ACTIVE_SESSION",
            NETWORK_NOT_AVAILABLE = "NETWORK_NOT_AVAILABLE",
            USER_VERIFIED = "USER_VERIFIED",
            UNKNOWN_ERROR = "UNKNOWN_ERROR",
            USER_NOT_VERIFIED = "USER_NOT_VERIFIED";
    TextView IntroTextView;
    Button GetStartedButton;

    private String session_ID;
    private Toolbar mToolbar;
    private DatabaseHandler DB;
    private SyncData SD;
    ProgressBar LoginProgressBar;
    private View AboutLayout;
    private Animation FlyUp;
    /**
     * Set to true after a sync when the student has stops but no stored pickup or dropoff choice.
     * It is passed to MainActivity as STOP_NOT_SET.
     */
    private boolean stopNotSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);

        mToolbar = (Toolbar) findViewById(R.id.landing_appbar);
        setSupportActionBar(mToolbar);

        AboutLayout = findViewById(R.id.about_layout);
        FlyUp = AnimationUtils.loadAnimation(this, R.anim.bounce);
        IntroTextView = (TextView) findViewById(R.id.login_info);
        GetStartedButton = (Button) findViewById(R.id.login_button);
        LoginProgressBar = (ProgressBar) findViewById(R.id.login_progress_bar);
        DB = new DatabaseHandler(this);

        // Built with no session ID. It is used after LoginActivity or AccountsActivity returns,
        // when onActivityResult sets the ID and runs it.
        SD = new SyncData(this, null) {
            @Override
            public void postRun(String student_id) {
                super.postRun(student_id);
                Utils.SESSION_ID = student_id;
                ArrayList<Location> stopList = LandingActivity.this.DB.GetStopList(Utils.SESSION_ID);
                String pickupStopId = LandingActivity.this.getSharedPreferences(LandingActivity.this.getString(R.string.app_name), MODE_PRIVATE).getString("pickup_stop_" + Utils.SESSION_ID, "");
                String dropoffStopId = LandingActivity.this.getSharedPreferences(LandingActivity.this.getString(R.string.app_name), MODE_PRIVATE).getString("dropoff_stop_" + Utils.SESSION_ID, "");
                // For example, if stops exist and a pickup ID is stored but the dropoff key is
                // empty, the flag is set. If the student has no stops, it stays false whatever is
                // stored.
                if (!stopList.isEmpty()) {
                    if (pickupStopId.isEmpty() || dropoffStopId.isEmpty()) {
                        stopNotSet = true;
                    }
                }
                HandleNavigation(USER_VERIFIED);
            }
        };

        // Without Play Services nothing navigates, and the screen stays in its initial layout
        // state.
        if (Utils.isGooglePlayServicesAvailable(this)) {
            Log.i("Play Services", "Play services available");
            Boolean gcmRegistered = Utils.GCMRegistered(this);
            if (!gcmRegistered) Utils.RegisterGCM(this);
            InitiateApp();
        } else {
            Log.i("Play Services", "Play services not available");
        }
    }

    private void InitiateApp() {
        try {
            // "EMPTY" is the default used when no session was ever stored.
            Utils.SESSION_ID = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).getString("SESSION_ID", "EMPTY");
            session_ID = Utils.SESSION_ID;

            // With no stored session, zero students in the database means a first run and shows
            // the intro. Any stored student sends the user to account selection instead.
            if (session_ID.equals("EMPTY")) {
                List<Student> Students = DB.GetAllStudents();
                if (Students.size() == 0)
                    throw new Exception(NO_RECORDED_SESSIONS);
                else
                    throw new Exception(NO_ACTIVE_SESSION);
            } else if (!Utils.isNetworkAvailable(this)) {
                // Offline, the stored session goes to MainActivity without being checked by the
                // server.
                throw new Exception(NETWORK_NOT_AVAILABLE);
            } else {
                String URL = getString(R.string.url_home);
                String[] Path = getString(R.string.url_login).split("/");
                final ProgressDialog dialog;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    dialog = new ProgressDialog(this, android.R.style.Theme_Material_Light_Dialog);
                else
                    dialog = new ProgressDialog(this);

                // The stored session ID is the only query parameter for the login check.
                String[] qHeaders = {"session_id"};
                String[] qValues = {session_ID};

                new HttpHandler(this, URL, Path, qHeaders, qValues) {
                    @Override
                    protected void onPreExecute() {
                        dialog.setTitle("Please Wait");
                        dialog.setMessage("Verifying your data");
                        dialog.setCancelable(false);
                        dialog.show();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        Utils.showLog(getClass(), "onPostExecute");
                        if (dialog.isShowing()) dialog.cancel();

                        try {
                            JSONObject Response = new JSONObject(getResponse());
                            Boolean success = getSuccess();
                            // The cast needs user_verified to be a JSON boolean; any other type
                            // throws ClassCastException, which the generic catch turns into
                            // UNKNOWN_ERROR.
                            Boolean user_verified = (Boolean) Response.get("user_verified");
                            // Only a successful request that reports the user as unverified goes
                            // to AccountsActivity. Otherwise the code reads session_id, and a
                            // missing key there becomes a JSONException.
                            if (success && !user_verified) {
                                throw new Exception(USER_NOT_VERIFIED);
                            }
                            String Session_ID = (String) Response.get("session_id");
                            // Replaces SD with a sync bound to the session ID from the server. Its
                            // postRun repeats the stop check and navigation of the SyncData built
                            // in onCreate, and later onActivityResult calls reuse this instance.
                            LandingActivity.this.SD = new SyncData(LandingActivity.this, Session_ID) {
                                @Override
                                public void postRun(String student_id) {
                                    super.postRun(student_id);
                                    Utils.SESSION_ID = student_id;
                                    ArrayList<Location> stopList = LandingActivity.this.DB.GetStopList(Utils.SESSION_ID);
                                    String pickupStopId = LandingActivity.this.getSharedPreferences(LandingActivity.this.getString(R.string.app_name), MODE_PRIVATE).getString("pickup_stop_" + Utils.SESSION_ID, "");
                                    String dropoffStopId = LandingActivity.this.getSharedPreferences(LandingActivity.this.getString(R.string.app_name), MODE_PRIVATE).getString("dropoff_stop_" + Utils.SESSION_ID, "");
                                    if (!stopList.isEmpty()) {
                                        if (pickupStopId.isEmpty() || dropoffStopId.isEmpty()) {
                                            stopNotSet = true;
                                        }
                                    }
                                    HandleNavigation(USER_VERIFIED);
                                }
                            };
                            // Navigation happens in postRun once the sync finishes, not here.
                            LandingActivity.this.SD.run();
                        } catch (JSONException e1) {
                            // An unparseable reply or a missing key still opens MainActivity
                            // through UNKNOWN_ERROR.
                            HandleNavigation(UNKNOWN_ERROR);
                            return;
                        } catch (Exception e1) {
                            if (USER_NOT_VERIFIED.equals(e1.getMessage())) HandleNavigation(USER_NOT_VERIFIED);
                            else HandleNavigation(UNKNOWN_ERROR);
                        }
                    }
                }.execute();
            }
        } catch (Exception e) {
            // Carries NO_RECORDED_SESSIONS, NO_ACTIVE_SESSION or NETWORK_NOT_AVAILABLE from the
            // checks above.
            HandleNavigation(e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Removes the stored fragment keys when this activity is destroyed. Any failure is
            // ignored.
            getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit().remove("PREVIOUS_FRAGMENT").remove("CURRENT_FRAGMENT").apply();
        }
        catch (Exception e) {
        }
    }

    /**
     * The default label sits with USER_VERIFIED, so any unknown string opens MainActivity.
     * NO_RECORDED_SESSIONS still matches its own case even though it comes after default. Request
     * codes 0, 2 and 4 tell the results apart in onActivityResult.
     */
    private void HandleNavigation(String message) {
        switch (message) {
            case USER_NOT_VERIFIED:
            case NO_ACTIVE_SESSION:
                Intent i = new Intent(this, AccountsActivity.class);
                startActivityForResult(i, 0);
                break;

            case USER_VERIFIED:
            case NETWORK_NOT_AVAILABLE:
            case UNKNOWN_ERROR:
            default:
                i = new Intent(this, MainActivity.class);
                i.putExtra("STOP_NOT_SET", stopNotSet);
                i.putExtra("student_id", Utils.SESSION_ID);
                startActivityForResult(i, 4);
                break;

            case NO_RECORDED_SESSIONS:
                IntroTextView.setVisibility(View.VISIBLE);
                GetStartedButton.setEnabled(true);
                LoginProgressBar.setVisibility(ProgressBar.INVISIBLE);

                AboutLayout.startAnimation(FlyUp);
                break;
        }
    }

    /**
     * Hides the intro and disables the button while LoginActivity is open. A result that is not
     * RESULT_OK makes onActivityResult restore both.
     */
    public void login_button_clicked(View view) {
        IntroTextView.setVisibility(View.INVISIBLE);
        GetStartedButton.setEnabled(false);
        LoginProgressBar.setVisibility(ProgressBar.VISIBLE);

        Intent i = new Intent(this, LoginActivity.class);
        startActivityForResult(i, 2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0://AccountActivity
            case 2://LoginActivity
                if (resultCode == RESULT_OK) {
                    // A RESULT_OK from AccountsActivity or LoginActivity must carry SESSION_ID in
                    // its extras. The sync then runs with it, and its postRun opens MainActivity.
                    Utils.SESSION_ID = data.getExtras().getString("SESSION_ID");
                    SD.setSessionID(Utils.SESSION_ID);
                    SD.run();
                } else {
                    IntroTextView.setVisibility(View.VISIBLE);
                    GetStartedButton.setEnabled(true);
                    LoginProgressBar.setVisibility(ProgressBar.INVISIBLE);
                }
                break;
            case 4://MainActivity
                // Returning from MainActivity for any reason finishes this activity.
                finish();
        }
    }
}
