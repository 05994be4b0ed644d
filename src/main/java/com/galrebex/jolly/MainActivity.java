/*
 * Hosts the app's main screen: a navigation drawer whose items either swap a fragment into the
 * container through SetView or start another activity. onCreate sets the global Utils.SESSION_ID
 * from the launch intent, builds the drawer, shows the student screen and passes the launch intent
 * to HandleIntents. HandleIntents may first ask for pickup and dropoff stops, then
 * HandleNotification stores a pushed notice or message and switches to the matching screen. While
 * resumed, a local broadcast receiver feeds later pushes through the same path. The current and
 * previous drawer ids are also written to SharedPreferences so onActivityResult can restore the
 * earlier screen.
 */
package com.galrebex.jolly;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrebex.jolly.Models.Location;
import com.galrebex.jolly.Models.Message;
import com.galrebex.jolly.Models.Notice;
import com.galrebex.jolly.Models.Student;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

	/**
	 * Set on the first back press and cleared by a Timer 3500 ms later; a second press while it is
	 * still set finishes the activity.
	 */
	private boolean backTimerIsRunning;
	/**
	 * Created once in onCreate so the exit press can cancel the same toast that the first press
	 * showed.
	 */
	private Toast ExitToast;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the ad from being shown again after recreation once it was consumed; onCreate
		// reads this back.
		outState.putBoolean("PENDING_AD",PendingAd);
		Utils.showLog(getClass(),"Instance Saved!");
	}

	private NavigationView navigationView;
	private Toolbar mToolbar;
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	/**
	 * Both hold drawer menu item ids; they are compared with R.id ints through unboxing, so they
	 * must be set before any comparison, which onCreate does.
	 */
	private Integer currentFragment,previousFragment;//current and previous fragments
	private SyncData SD;

	private StudentFragment mStudentFragment;
	private OverviewFragment mOverviewFragment;

	/*Navigation Drawer Fragments*/
	private NoticeBoardFragment mNoticeBoardFragment;
	private InboxFragment mInboxFragment;
	private LocationFragment mLocationFragment;
	private SchoolFragment mSchoolFragment;

	private DatabaseHandler DB;
	/**
	 * Id of the stop picked in the set-stop spinner, shared between the spinner listener and the
	 * Done button handler.
	 */
	String stopId;
	CircleImageView StudentProfileImage;
	ImageView HeaderBackgroundImage;
	TextView StudentProfileName;
	/**
	 * True when the ad dialog should still be shown; ShowAdvertisement clears it before showing.
	 */
	private boolean PendingAd;

	/**
	 * Sends the session id and stop id to the server; the path resource is split on "/" into
	 * segments, so "a/b" becomes {"a","b"}.
	 */
	private void notifyServerForStop(String stop_id)
	{
		String [] header={"session_id","notify_stop"};
		String [] value={Utils.SESSION_ID,stop_id};
		String [] path=getString(R.string.url_notify_stop).split("/");
		String url=getString(R.string.url_home);
		HttpHandler h=new HttpHandler(this,url,path,header,value);
		h.execute();
	}

	/**
	 * Registered in onResume and unregistered in onPause, so it only receives pushes while the
	 * activity is in the foreground.
	 */
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * For each of the three known actions, the screen that is already showing gets the same intent
	 * rebroadcast locally so it can refresh; otherwise the current id becomes the previous one and
	 * the view switches. The action is then replaced so a later pass over the same Intent object
	 * falls into the default branch instead of storing the item again.
	 */
	private void HandleNotification(Intent intent) {
		Bundle extras=intent.getExtras();
		// Cleared first so a notification launch suppresses the ad; only the default branch puts
		// back what onCreate set, so a recreation keeps its saved flag.
		boolean adWasPending=PendingAd;
		PendingAd=false;
		if(DB==null)
			DB=new DatabaseHandler(this);
		String action=intent.getAction();
		// A switch on a null String throws NullPointerException, so a missing action is mapped to
		// "" and ends in the default branch.
		if(action==null)
			action="";
		switch (action)
		{
			case "notices":
				String id=extras.getString("id");
				String student_id=extras.getString("student_id");
				String title=extras.getString("title");
				String content=extras.getString("content");
				String date=extras.getString("date");
				// Only the url has a fallback; the other missing keys come back as null and are
				// stored that way.
				String url=extras.getString("url","");
				DB.InsertNotice(new Notice(id,student_id,title,content,date,url,true));
				if(currentFragment==R.id.drawer_notice_board)
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				else {
					previousFragment=currentFragment;
					currentFragment=R.id.drawer_notice_board;
					SetView(currentFragment);
				}
				intent.setAction("com.galrebex.jolly");
				showNoticeDialog(extras);
				break;
			case "messages":
				id=extras.getString("id");
				student_id=extras.getString("student_id");
				String contact=extras.getString("contact");
				content=extras.getString("content");
				// "type" names the kind of push; the message's own type is in "message_type".
				String type=extras.getString("message_type");
				date=extras.getString("date");
				// A non-numeric or missing message_type throws NumberFormatException here, after
				// the extras were read but before anything is stored.
				DB.InsertMessage(new Message(id,student_id,contact,content, Integer.parseInt(type),date,true));
				if(currentFragment==R.id.drawer_messages)
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				else {
					previousFragment=currentFragment;
					currentFragment=R.id.drawer_messages;
					SetView(currentFragment);
				}
				intent.setAction("com.galrebex.jolly");
				showMessageDialog(extras);
				break;
			case "location":
				if(currentFragment==R.id.drawer_location)
					LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				else {
					previousFragment=currentFragment;
					currentFragment=R.id.drawer_location;
					SetView(currentFragment);
				}
				intent.setAction("com.galrebex.jolly");
				break;
			default:
				// Reached for launches that carry no push, such as a plain start or recreation, so
				// the value onCreate chose is kept.
				PendingAd=adWasPending;
		}



	}

	/**
	 * When STOP_NOT_SET is true, asks for the pickup stop, then the dropoff stop, one dialog at a
	 * time; each Done button calls this method again with the same intent, so the next unset stop
	 * is asked for, and once both are stored the intent goes on to HandleNotification.
	 */
	private void HandleIntents(Intent intent) {
		Boolean showStopDialog=intent.getExtras().getBoolean("STOP_NOT_SET",false);
		final ArrayList<Location> stopList=DB.GetStopList(Utils.SESSION_ID);
		ArrayList<String> stopListString=new ArrayList<>();//displays stop list as 1. Swayambhu , 2. Kathmandu
		for(Location l : stopList)
		{
			// Numbering comes from the list's current size, so the first stop reads "1. name", the
			// second "2. name".
			stopListString.add((stopListString.size()+1)+". "+l.getLocation());
		}
		final SharedPreferences sp=getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE);
		String pickup_stop=sp.getString("pickup_stop_"+Utils.SESSION_ID,"");
		String dropoff_stop=sp.getString("dropoff_stop_"+Utils.SESSION_ID,"");
		if(showStopDialog) {

			View setStopView = getLayoutInflater().inflate(R.layout.layout_set_stop,null);

			Spinner locationSpinner= (Spinner) setStopView.findViewById(R.id.location_pickup_spinner);
			ArrayAdapter<String> locationSpinnerAdapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,stopListString);
			locationSpinner.setAdapter(locationSpinnerAdapter);
			locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					stopId = stopList.get(position).getId();
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			// Defaults to the first stop so pressing Done without touching the spinner still saves
			// a valid stop.
			stopId=stopList.get(0).getId();
			if(pickup_stop.isEmpty())//pickup stop not set
			{
				// Written before the dialog appears, so the key is already non-empty if the dialog
				// is lost; the Done handler overwrites it with the chosen stop.
				sp.edit().putString("pickup_stop_"+Utils.SESSION_ID,stopId).apply();
				new AlertDialog.Builder(this).setTitle("Remind you when bus arrives at stop for picking up "+DB.GetStudent(Utils.SESSION_ID).getName())
						.setCancelable(false).setView(setStopView)
						.setNeutralButton("Done", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sp.edit().putString("pickup_stop_"+Utils.SESSION_ID,stopId).apply();
								HandleIntents(intent);
							}
						}).show();
			}
			else if(dropoff_stop.isEmpty())
			{
				sp.edit().putString("dropoff_stop_"+Utils.SESSION_ID,stopId).apply();
				new AlertDialog.Builder(this).setTitle("Remind you when bus arrives at stop for dropping off "+DB.GetStudent(Utils.SESSION_ID).getName())
						.setCancelable(false).setView(setStopView)
						.setNeutralButton("Done", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								sp.edit().putString("dropoff_stop_"+Utils.SESSION_ID,stopId).apply();
								HandleIntents(intent);
							}
						}).show();
			}
			else
				//pickup and dropoff stops already set
				HandleNotification(intent);
		}
		else
			HandleNotification(intent);
	}

	/**
	 * Also switches the global session to the notice's student, so later database lookups and
	 * fragments use that student.
	 */
	private void showNoticeDialog(Bundle extras) {
		Utils.SESSION_ID=extras.getString("student_id");
		String title=extras.getString("title")+" - "+DB.GetStudent(Utils.SESSION_ID).getName();
		String content=extras.getString("content");
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		Dialog d=adb.setTitle(title).setMessage(content).create();
		WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		d.show();
		// The widened attributes, copied before show(), are written back after show() so they
		// apply to the shown window.
		d.getWindow().setAttributes(lp);
	}

	/**
	 * The dialog body is the push title, a blank line, then the content. A Reply button is added
	 * only for received messages whose contact equals the current school's name; it opens the
	 * compose dialog with an empty SENT Message addressed to that contact.
	 */
	private void showMessageDialog(Bundle extras) {
		String content=extras.getString("content");
		String title=extras.getString("title");
		final String contact=extras.getString("contact");
		// Integer.parseInt throws NumberFormatException if message_type is missing or not numeric.
		final int type=Integer.parseInt(extras.getString("message_type"));
		Utils.SESSION_ID=extras.getString("student_id");
		AlertDialog.Builder adb=new AlertDialog.Builder(this);
		StringBuilder contentBuilder=new StringBuilder();
		contentBuilder.append(title).append("\n\n").append(content);
		title="Message - "+DB.GetStudent(Utils.SESSION_ID).getName();
		content=contentBuilder.toString();
		adb=adb.setTitle(title).setMessage(content);
		String schoolName = DB.GetSchool(Utils.SESSION_ID).getName();
		if(type== Message.RECEIVED&&contact.equals(schoolName)) {
			adb = adb.setPositiveButton("Reply", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Message m = new Message("", Utils.SESSION_ID, contact, "", Message.SENT, "");
					ShowNewMessageDialog(MainActivity.this, m);
				}
			});
		}
		Dialog d=adb.create();
		WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
		lp.copyFrom(d.getWindow().getAttributes());
		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		d.show();
		d.getWindow().setAttributes(lp);
	}

	/**
	 * Clears the flag first so each pending ad is handled only once. The dialog is shown only from
	 * Picasso's success callback, so a failed load shows nothing. On a 1080x1920 display the
	 * window is 1536 high and 1536*9/16 = 864 wide, and the image is resized to 864x1536 (80% of
	 * each side) and center-cropped.
	 */
	private void ShowAdvertisement()
	{
		if(PendingAd) {
			PendingAd=false;
			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.layout_ad);
			ImageView AdView = (ImageView) dialog.findViewById(R.id.ad_image);
			Button SkipAdButton = (Button) dialog.findViewById(R.id.ad_back_button);
			SkipAdButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog.isShowing()) dialog.cancel();
				}
			});
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			int height = (int) (size.y * 0.8);
			int width = height * 9 / 16;
			dialog.getWindow().setLayout(width, height);
			width = (int) (size.x * 0.8);
			height = (int) (size.y * 0.8);
			Picasso.with(this).load("http://vendor.example/ad.jpg").resize(width, height).centerCrop().into(AdView, new Callback() {
				@Override
				public void onSuccess() {
					dialog.show();
				}
				@Override
				public void onError() {

				}
			});
		}
	}

	/**
	 * Fills the drawer header from the current session's student and hides the location item when
	 * that session has no stops. It is called again after an account change.
	 */
	private void SetNavigationView()
	{
		Student tempStudent=DB.GetStudent(Utils.SESSION_ID);
		if(tempStudent != null) {
			StudentProfileName.setText(tempStudent.getName());
			Picasso.with(this).load(tempStudent.getUrl()).centerCrop().placeholder(R.drawable.school_placeholder)
					.error(R.drawable.school_placeholder).resize(75, 75).into(StudentProfileImage);
		}
		final ArrayList<Location> stopList=DB.GetStopList(Utils.SESSION_ID);
		Menu navigationMenu=navigationView.getMenu();
		if(stopList.isEmpty())
			navigationMenu.findItem(R.id.drawer_location).setVisible(false);
		else
			navigationMenu.findItem(R.id.drawer_location).setVisible(true);

		Picasso.with(this).load(R.drawable.material_back).resize(240,180).into(HeaderBackgroundImage);
	}

	private void Tests()
	{

	}

	/**
	 * The order matters: the session id and DB must exist before SetNavigationView, SetView and
	 * HandleIntents, and HandleIntents runs before ShowAdvertisement so a notification launch can
	 * clear PendingAd first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		String gcm_id=getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE).getString("REG_ID","");

		Utils.showLog(getClass(),"GCM ID: "+gcm_id);

		/*Set global variables here*/

		Utils.SESSION_ID=getIntent().getStringExtra("student_id");
		// True on a first creation, otherwise the saved value.
		PendingAd=savedInstanceState==null||savedInstanceState.getBoolean("PENDING_AD");
		Utils.showLog(getClass(),Utils.SESSION_ID);
		DB=new DatabaseHandler(this);
		// Persists the session id so other code reading SESSION_ID from preferences sees the same
		// student.
		getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE).edit().putString("SESSION_ID",Utils.SESSION_ID).apply();

		currentFragment=R.id.drawer_student;
		previousFragment=currentFragment;

		/*Test for development purpose*/

		Tests();

		mToolbar = (Toolbar) findViewById(R.id.main_appbar);

		setSupportActionBar(mToolbar);

		ExitToast=Toast.makeText(this,"Press again to exit",Toast.LENGTH_LONG);

		/*Get all the layout references*/

		StudentProfileImage=(CircleImageView)findViewById(R.id.header_profile_image);
		HeaderBackgroundImage=(ImageView)findViewById(R.id.header_background_image);
		StudentProfileName=(TextView)findViewById(R.id.header_profile_name);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationView = (NavigationView) findViewById(R.id.navigation_view);



		/*Navigation Drawer Listener*/

		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem) {

				Utils.showLog(getClass(),menuItem.getTitle().toString());
				menuItem.setChecked(true);
				// About, accounts and feedback open other activities, so leaving them does not
				// overwrite previousFragment; it keeps pointing at the last fragment screen to
				// return to.
				if(!(currentFragment==R.id.drawer_about||currentFragment==R.id.drawer_accounts||currentFragment==R.id.drawer_feedback))
					previousFragment=currentFragment;
				currentFragment=menuItem.getItemId();
				// Persisted because onActivityResult restores both ids from here instead of from
				// the fields.
				getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE).edit()
						.putInt("PREVIOUS_FRAGMENT",previousFragment)
						.putInt("CURRENT_FRAGMENT",currentFragment)
						.apply();
				SetView(currentFragment);
				mDrawerLayout.closeDrawers();
				return true;
			}



		});
		// Pushes received while resumed take the same stop-check and notification path as the
		// launch intent.
		mBroadcastReceiver=new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				HandleIntents(intent);
			}
		};
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		SetNavigationView();

		SetView(currentFragment);

		//OPENING MESSAGES
		HandleIntents(getIntent());

		ShowAdvertisement();

	}
	/**
	 * Fragment ids replace the container with a new fragment instance each call and set the
	 * toolbar title; accounts, feedback, about and privacy start other activities, exit finishes,
	 * and any other id does nothing.
	 */
	private void SetView(int id)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		Log.i("Switch Activity","Switching Activity");
		ActionBar actionbar=getSupportActionBar();
		assert actionbar != null;

		switch (id)
		{
			case R.id.drawer_student:
				mStudentFragment=StudentFragment.newInstance();
				fragmentManager.beginTransaction().replace(R.id.container, mStudentFragment).commit();
				actionbar.setTitle(getString(R.string.title_student));
				break;
			case R.id.drawer_overview:
				mOverviewFragment=OverviewFragment.newInstance();
				fragmentManager.beginTransaction().replace(R.id.container, mOverviewFragment).commit();
				actionbar.setTitle(getString(R.string.title_overview));
				break;
			case R.id.drawer_notice_board:
				mNoticeBoardFragment=NoticeBoardFragment.newInstance();
				fragmentManager.beginTransaction().replace(R.id.container, mNoticeBoardFragment).commit();
				actionbar.setTitle(getString(R.string.title_notice_board));
				break;
			case R.id.drawer_messages:
				mInboxFragment=InboxFragment.newInstance();
				fragmentManager.beginTransaction().replace(R.id.container, mInboxFragment).commit();
				actionbar.setTitle(getString(R.string.title_messages));
				break;
			case R.id.drawer_location:
				mLocationFragment=LocationFragment.newInstance();
				fragmentManager.beginTransaction().replace(R.id.container, mLocationFragment).commit();
				actionbar.setTitle(getString(R.string.title_location));
				break;
			case R.id.drawer_school:
				mSchoolFragment = SchoolFragment.newInstance();
				fragmentManager.beginTransaction().replace(R.id.container, mSchoolFragment).commit();
				actionbar.setTitle(getString(R.string.title_school));
				break;
			case R.id.drawer_accounts:
				// Request code 0 is the one onActivityResult checks for an account change.
				startActivityForResult(new Intent(this,AccountsActivity.class),0);
				break;
			case R.id.drawer_feedback:
				Intent emailIntent=new Intent(Intent.ACTION_SEND);
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL,new String[]{"info@vendor.example"});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,"Concerning Sample App");
				try {
					// The chooser lists only apps that handle message/rfc822; if none resolve, the
					// toast below is shown.
					startActivity(Intent.createChooser(emailIntent,"Send mail..."));
				}
				catch (ActivityNotFoundException e)
				{
					Toast.makeText(this,"No email clients installed.",Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.drawer_about:
				startActivity(new Intent(this,AboutActivity.class));
				break;
			case R.id.drawer_privacy:
				Intent browserIntent=new Intent(Intent.ACTION_VIEW,Uri.parse("http://home.vendor.example/join-hands/2022-2/"));
				startActivity(browserIntent);
				break;
			case R.id.drawer_exit:
				Intent in=new Intent();
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Returns RESULT_OK with FLAG_ACTIVITY_CLEAR_TOP to whoever started this activity;
				// the exit back press does the same.
				setResult(RESULT_OK,in);
				finish();
				break;
		}
	}
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}
	/**
	 * Restores both ids from preferences, where a missing value reads as -1. After a successful
	 * accounts result, switches to the returned session and targets the student screen. Otherwise
	 * it returns to the screen shown before the activity-launching item; for example, messages
	 * then accounts saves previous=messages, so messages is shown again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		previousFragment=getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE).getInt("PREVIOUS_FRAGMENT",-1);
		currentFragment=getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE).getInt("CURRENT_FRAGMENT",-1);
		if(resultCode==RESULT_OK&&requestCode==0) {
			Utils.SESSION_ID=data.getExtras().getString("SESSION_ID");
			getSharedPreferences(getString(R.string.app_name),MODE_PRIVATE).edit().putString("SESSION_ID",Utils.SESSION_ID).apply();
			previousFragment=R.id.drawer_student;
		}
		currentFragment=previousFragment;
		SetNavigationView();
		SetView(currentFragment);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {

		// An open drawer is closed first; only with the drawer closed do the two-press exit steps
		// apply.
		if(mDrawerLayout.isDrawerOpen(GravityCompat.START))
			mDrawerLayout.closeDrawers();
		else if(backTimerIsRunning)
		{
			ExitToast.cancel();
			Intent in=new Intent();
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			setResult(RESULT_OK,in);
			finish();
		}
		else
		{
			backTimerIsRunning=true;
			// The TimerTask runs on the Timer's own thread, so the flag is cleared off the main
			// thread after 3500 ms.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					backTimerIsRunning=false;
				}
			},3500);
			ExitToast.show();
		}
	}
	/**
	 * Uses the Material light dialog theme on API 21 and above. Send copies the typed text into
	 * the given Message, starts sendMessage and dismisses at once without waiting for the result.
	 */
	protected void ShowNewMessageDialog(Context c, final Message message) {
		final Dialog dialog;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			dialog=new Dialog(c, android.R.style.Theme_Material_Light_Dialog);
		else dialog=new Dialog(c);
		final LayoutInflater layoutInflater=LayoutInflater.from(c);
		View dialogView=layoutInflater.inflate(R.layout.layout_send_message,null);
		TextView contact=(TextView)dialogView.findViewById(R.id.recepient);
		final EditText content=(EditText)dialogView.findViewById(R.id.send_text);
		ImageButton send=(ImageButton)dialogView.findViewById(R.id.send_button);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		contact.setText(message.getContact());
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				message.setContent(content.getText().toString());
				sendMessage(message);
				dialog.dismiss();
			}
		});
		WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width=WindowManager.LayoutParams.MATCH_PARENT;
		dialog.show();
		dialog.getWindow().setAttributes(lp);
	}
	/**
	 * Posts the student id and text through an HttpHandler subclass that shows a non-cancelable
	 * progress dialog while the request runs. The message counts as sent only when getSuccess() is
	 * true and the JSON response has "status" true.
	 */
	private void sendMessage(final Message targetMessage) {
		String [] header={"session_id","message"};
		String [] value={targetMessage.getStudentID(),targetMessage.getContent()};
		String [] path=this.getString(R.string.url_send_message).split("/");
		String url=this.getString(R.string.url_home);
		new HttpHandler(this,url,path,header,value)
		{
			ProgressDialog p;
			@Override
			protected void onPreExecute() {
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
					p = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog);
				else p = new ProgressDialog(context);
				p.setTitle("Sending Message");
				p.setMessage("Please wait till the message is being sent.");
				p.setCancelable(false);
				p.show();
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				p.dismiss();
				Boolean success=getSuccess();
				try {
					// A null success also lands in the catch, since unboxing it throws
					// NullPointerException.
					if (!success) throw new Utils.MessageNotSentException("");
					Boolean status = new JSONObject(getResponse()).getBoolean("status");
					if(!status)
						throw new Utils.MessageNotSentException("");
					Utils.showToast(context,"Message sent!");
				}
				catch(Exception e)
				{
					Utils.showToast(context,"Message not sent. Try again later.");
				}
			}
		}.execute();
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Cleared here and set in onResume, so it is true only between those two calls.
		Utils.appInForeground=false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.appInForeground=true;
		IntentFilter intentFilter=new IntentFilter();
		// These three actions are the ones HandleNotification acts on.
		intentFilter.addAction("notices");
		intentFilter.addAction("messages");
		intentFilter.addAction("location");
		LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,intentFilter);
	}
}
