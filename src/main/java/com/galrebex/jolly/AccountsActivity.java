/*
 * Lists the stored student accounts and lets the user switch to one, delete one, or add one
 * through a login screen. The adapter and every handler share one Students list, so each removal
 * edits that list in place and then notifies the adapter. Switching and deleting send requests
 * through HttpHandler subclasses whose pre and post hooks show and dismiss a progress dialog. A
 * switch ends the activity with the chosen SESSION_ID as its result, and a failed verification
 * turns into a delete. New logins come back through onActivityResult, are synced, and are passed
 * on as this activity's result.
 */
package com.galrebex.jolly;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galrebex.jolly.Models.Student;

import java.util.List;

import org.json.JSONObject;

public class AccountsActivity extends AppCompatActivity {

    DatabaseHandler DB;
    /**
     * Loaded once in onCreate and handed to the adapter as the same list instance. Positions from
     * taps, context menus and removals therefore index straight into it.
     */
    List<Student> Students;
    AccountListAdapter accountListAdapter;
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);

        //Setting toolbar
        mToolbar = (Toolbar) findViewById(R.id.accounts_appbar);
        setSupportActionBar(mToolbar);

        mToolbar.setTitle(R.string.label_accounts);

        DB = new DatabaseHandler(this);
        Students = DB.GetAllStudents();

        ListView AccountsListView = (ListView) findViewById(R.id.accounts_list_view);
        accountListAdapter = new AccountListAdapter(this, Students);
        AccountsListView.setAdapter(accountListAdapter);
        // A plain tap switches accounts. The long-press menu registered below offers both delete
        // and switch.
        AccountsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String session_id = Students.get(position).getID();
                SwitchAccount(session_id, position);
            }
        });
        registerForContextMenu(AccountsListView);
    }

    /**
     * Requires a network connection. The account is removed on the server first, and it leaves the
     * local database and the list only when the server reports success. The position must still
     * match this id's row in Students when the reply arrives, because that index is the one
     * removed.
     */
    private void DeleteStudent(final String id, final int position) {
        if (Utils.isNetworkAvailable(AccountsActivity.this)) {

            DB.GetStudent(id);
            String URL = getString(R.string.url_home);
            String Path = getString(R.string.url_delete_student);
            String[] paths = Path.split("/");

            SharedPreferences sp = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
            // A missing key yields the non-empty default, so the request is still sent. Only a
            // stored empty string makes the method return with no request and no message.
            String REG_ID = sp.getString("REG_ID", "EMPTY");

            if(!REG_ID.isEmpty()) {

                final ProgressDialog progress;

                // From Lollipop on, the dialog uses the light Material dialog theme. Older
                // versions use the default theme.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    progress = new ProgressDialog(AccountsActivity.this, android.R.style.Theme_Material_Light_Dialog);
                } else {
                    progress = new ProgressDialog(AccountsActivity.this);
                }

                // Headers and values are matched by index: session_id carries the account to
                // delete, and gcm_id carries the stored registration id.
                String[] qHeaders = {"session_id", "gcm_id"};
                String[] qValues = {id, REG_ID};

                new HttpHandler(AccountsActivity.this, URL, paths, qHeaders, qValues) {
                    @Override
                    protected void onPreExecute() {
                        progress.setMessage("Deleting selected account");
                        progress.setCancelable(false);
                        progress.show();
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        if(progress.isShowing())
                            progress.cancel();

                        boolean success = getSuccess();
                        if (success) {
                            // If the deleted account is the active one, both the stored and the
                            // in-memory session are cleared. onBackPressed will then refuse to
                            // leave until another account is chosen.
                            DB.DeleteStudent(id);
                            if(id.equals(Utils.SESSION_ID)) {
                                SharedPreferences sp = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
                                sp.edit().remove("SESSION_ID").apply();
                                Utils.SESSION_ID = "";
                            }

                            // Removing by index from the shared list and then notifying keeps the
                            // adapter's rows in step with it.
                            Students.remove(position);
                            accountListAdapter.notifyDataSetChanged();

                        } else {
                            new AlertDialog.Builder(context)
                                    .setTitle("Error")
                                    .setMessage("Could not delete selected account. Try again later")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        }
                    }
                }.execute();
            }
        }
        else {
            Toast.makeText(AccountsActivity.this, "Cannot delete account when network connection not available!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId()==R.id.accounts_list_view) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.account_menu, menu);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu is only inflated for the list view, so this is the adapter's menu info and its
        // position indexes Students.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemId = item.getItemId();
        switch (menuItemId) {
            case R.id.menu_delete_account:

                // At least one account must remain, so a delete from the menu is refused when only
                // one is stored.
                if(Students.size() > 1)
                    DeleteStudent(Students.get(info.position).getID(), info.position);
                else
                    Utils.showToast(AccountsActivity.this, "Cannot delete last account");
                break;
            case R.id.menu_switch_account:
                String session_id = Students.get(info.position).getID();
                SwitchAccount(session_id, info.position);
                break;
        }
        // Reports every item as handled, including items that match neither case.
        return true;
    }

    /**
     * Online, the session is checked against the login path before it is returned. Offline, it is
     * returned at once with no check.
     */
    private void SwitchAccount(final String session_id, final int position) {
        if (Utils.isNetworkAvailable(AccountsActivity.this)) {

            String URL = getString(R.string.url_home);
            String Path = getString(R.string.url_login);
            String[] paths = Path.split("/");

            final ProgressDialog progress;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progress = new ProgressDialog(AccountsActivity.this, android.R.style.Theme_Material_Light_Dialog);
            else
                progress = new ProgressDialog(AccountsActivity.this);

            String[] qHeaders = {"session_id"};
            String[] qValues = {session_id};

            new HttpHandler(AccountsActivity.this, URL, paths, qHeaders, qValues){
                @Override
                protected void onPreExecute() {
                    progress.setTitle("Please Wait");
                    progress.setMessage("Verifying your data");
                    progress.setCancelable(false);
                    progress.show();
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    Utils.showLog(getClass(), "onPostExecute");

                    if(progress.isShowing()) {
                        progress.cancel();
                    }
                    try {
                        JSONObject Response = new JSONObject(getResponse());
                        // The reply must hold a boolean user_verified. A missing key or a value of
                        // another type throws into the catch below, which leaves the activity open
                        // and shows a toast. A false value sends the account to DeleteStudent
                        // instead of switching to it.
                        final Boolean user_verified = (Boolean) Response.get("user_verified");
                        if(!user_verified) {
                            //Delete student
                            DeleteStudent(session_id, position);
                        }
                        else {
                            // preRun hands SESSION_ID back to the caller and finishes the
                            // activity. postRun is left empty.
                            new SyncData(AccountsActivity.this, session_id) {
                                @Override
                                public void preRun() {
                                    Intent OutputIntent = new Intent();
                                    OutputIntent.putExtra("SESSION_ID", session_id);
                                    setResult(RESULT_OK, OutputIntent);
                                    finish();
                                }
                                @Override
                                public void postRun(String student_id) {

                                }
                            }.run();
                        }

                    } catch (Exception e) {
                        Utils.showToast(context, "Error occured. Please try again");
                    }
                }
            }.execute();
        }
        else {
            // Without a network, the chosen session is returned unverified, exactly as the online
            // success path returns it.
            Intent OutputIntent = new Intent();
            OutputIntent.putExtra("SESSION_ID", session_id);
            setResult(RESULT_OK, OutputIntent);
            finish();
        }
    }

    public void add_accounts_button_clicked(View view) {
        Intent NewIntent = new Intent(this, LoginActivity.class);
        // Request code 3 is the value onActivityResult checks to recognise a finished login.
        startActivityForResult(NewIntent, 3);
    }

    @Override
    public void onBackPressed() {

        // Leaving is only allowed once Utils.SESSION_ID holds an account. That value becomes empty
        // after the active account is deleted.
        if(!Utils.SESSION_ID.isEmpty())
            super.onBackPressed();
        else
            Toast.makeText(AccountsActivity.this, "Please select an account to continue", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful login started by add_accounts_button_clicked. Its SESSION_ID
        // extra seeds the sync.
        if(resultCode == RESULT_OK && requestCode == 3) {
            new SyncData(AccountsActivity.this, data.getStringExtra("SESSION_ID")){
                // Kept on the anonymous SyncData so that postRun can dismiss the dialog that
                // preRun shows.
                ProgressDialog progress;
                @Override
                public void preRun() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        this.progress = new ProgressDialog(AccountsActivity.this, android.R.style.Theme_Material_Light_Dialog);
                    }
                    else {
                        this.progress = new ProgressDialog(AccountsActivity.this);
                    }
                    this.progress.setTitle("Please Wait");
                    this.progress.setMessage("Verifying your data");
                    this.progress.setCancelable(false);
                    this.progress.show();
                }

                @Override
                public void postRun(String student_id) {
                    progress.cancel();
                    // The login's own result intent, which holds its SESSION_ID, is passed on
                    // unchanged as this activity's result.
                    setResult(RESULT_OK, data);
                    finish();
                }
            }.run();
        }
    }
}
