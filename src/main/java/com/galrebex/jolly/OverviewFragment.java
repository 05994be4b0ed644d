package com.galrebex.jolly;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galrebex.jolly.Models.Attendance;
import com.galrebex.jolly.Models.Notice;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Shows one day's attendance and notices next to a calendar limited to the current year up to the
 * end of this month; a sync on every resume but the first redraws the notice list.
 */
public class OverviewFragment extends Fragment {

    /**
     * Indexed by Calendar.MONTH, which is zero-based, so SelectedMonth 0 gives "January".
     */
    private String[] Months = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    /**************************************** VARIABLES *********************************************/

    // Skips the sync on the first onResume
    private boolean ExecuteOnResume = false;


    // Database Objects
    private DatabaseHandler DB;

    /**
     * Reloaded on every call to InitializeListView; null when the database has no record for the
     * selected day.
     */
    private Attendance SelectedAttendance;
    /**
     * The click handler reads this list by adapter position, so it must stay the same list that
     * was handed to the current adapter.
     */
    private ArrayList<Notice> Notices;

    // Calendar object
    private CaldroidFragment calendarView;

    // Data objects
    private Integer SelectedDay;
    /**
     * Zero-based like Calendar.MONTH; it is used straight as an index into Months.
     */
    private Integer SelectedMonth;
    private Integer SelectedYear;

    private Integer CurrentYear;
    private Integer CurrentMonth;

    // recyclerview and adapter objects
    private RecyclerView overviewRecyclerView;

    // Sync Data
    private SyncData SD;

    // TextView Items to update
    private TextView infoMsg;
    private View infoMsgView;
    private Integer CurrentDay;


    // A constant method to return instances
    public static OverviewFragment newInstance() {
        return new OverviewFragment();
    }

    /**************************************** ON CREATE *********************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout
        View rootView= inflater.inflate(R.layout.fragment_overview, container, false);

        // Custom Database Methods that initialize Database Objects
        DB = new DatabaseHandler(getActivity());

        // After a sync, only the notice board and attendance banner for the selected day are
        // reloaded.
        SD = new SyncData(getActivity(), Utils.SESSION_ID) {
            @Override
            public void preRun() {

            }

            @Override
            public void postRun(String student_id) {
                InitializeListView();
            }
        };

        // Created before InitializeCalendar, which sets its arguments and attaches it, and before
        // the listener is set on it below.
        calendarView = new CustomCaldroidFragment();

        Calendar c = Calendar.getInstance();
        // Defaults to today, so the first load shows today's attendance and notices.
        SelectedDay = c.get(Calendar.DATE);
        SelectedMonth = c.get(Calendar.MONTH);
        SelectedYear = c.get(Calendar.YEAR);

        // recyclerview object
        overviewRecyclerView = (RecyclerView) rootView.findViewById(R.id.overview_recyclerview);
        infoMsgView = rootView.findViewById(R.id.info_overview_layout);
        infoMsg = (TextView) rootView.findViewById(R.id.info_overview_msg);
        // Needs calendarView to already exist, because it sets its arguments and commits it into
        // R.id.calendar_fragment.
        InitializeCalendar();

        CurrentYear = Calendar.getInstance().get(Calendar.YEAR);
        CurrentMonth = Calendar.getInstance().get(Calendar.MONTH);
        CurrentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

        // Calendar listener

        calendarView.setCaldroidListener(new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // The copy from the selected Date keeps the zero-based month, which matches what
                // InitializeListView and the database queries expect.
                Calendar c = Calendar.getInstance();
                c.setTime(date);
                SelectedMonth = c.get(Calendar.MONTH);
                SelectedYear = c.get(Calendar.YEAR);
                SelectedDay = c.get(Calendar.DATE);
                // Using the same date as start and end highlights only the tapped day.
                calendarView.setSelectedDates(c.getTime(), c.getTime());
                calendarView.refreshView();
                Utils.showLog(getClass(), "Caldroid Date Changed : " + c.getTime());
                Utils.showLog(getClass(), "Caldroid Date Changed : " + String.valueOf(SelectedYear) +
                        " " + String.valueOf(SelectedMonth) + " " + String.valueOf(SelectedDay));
                InitializeListView();
            }

            @Override
            public void onCaldroidViewCreated() {
                Calendar c = Calendar.getInstance();
                Calendar current = Calendar.getInstance();
                // January 1 of the current year becomes the earliest
                // date that can be picked.
                c.set(current.get(Calendar.YEAR), Calendar.JANUARY, 1);
                Date minDate = c.getTime();
                // Day 1 of the next month minus one day gives the last day of this month. For
                // example, in March this is April 1 minus one, which is March 31. December rolls
                // over to January 1 of the next year, so the result is still December 31.
                c.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH) + 1, 1);
                c.add(Calendar.DAY_OF_YEAR, -1);
                Date maxDate = c.getTime();
                calendarView.setSelectedDates(current.getTime(), current.getTime());
                calendarView.setMinDate(minDate);
                calendarView.setMaxDate(maxDate);
                calendarView.refreshView();
                Utils.showLog(getClass(), "Caldroid View Created");
                super.onCaldroidViewCreated();
            }
        });

        // Manages click on the notice board
        overviewRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(),
                overviewRecyclerView, new ClickListener() {
            // Called when we click on a specific view inside overview_recyclerview
            @Override
            public void onClick(View view, int position) {
                // When clicking on a notice item name
                if (position == RecyclerView.NO_POSITION)
                    return;
                Notice notice = Notices.get(position);
                // Only unread notices are written back, so tapping an already read notice does not
                // touch the database.
                if (notice.getRead() == false) {
                    notice.setRead(true);
                    DB.InsertNotice(notice);
                    overviewRecyclerView.getAdapter().notifyItemChanged(position);
                }
                // A notice with a URL opens in a viewer app. Without one, its content is shown in
                // a dialog.
                if (!notice.getUrl().isEmpty()) {
                    // Open the link present in notice
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(notice.getUrl()));
                    startActivity(i);
                }
                else {
                    // Assumes GetStudent returns a student for the current session; a null result
                    // would throw here.
                    String title = notice.getTitle() + " - " + DB.GetStudent(Utils.SESSION_ID).getName();
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    final Dialog d = adb.setTitle(title).
                            setMessage(notice.getContent()).create();
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(d.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    // The width is applied after show(), once the dialog window has been laid out,
                    // so it stretches to the full screen width.
                    d.show();
                    d.getWindow().setAttributes(lp);
                }
            }
        }));

        // Calls the custom function 'InitializedListView()' which updates the notice board
        InitializeListView();

        return rootView;
    }

    /************************************ ON CREATE FUNCTIONS ***************************************/

    /** The first onResume after creation is skipped; ExecuteOnResume is reset here so that
     *  only later resumes run the sync.
     * */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resetting here means a recreated fragment again skips its first resume, which already
        // loads data in onCreateView.
        ExecuteOnResume = false;
    }

    /** Syncs the data every time the fragment is resumed, except the first time.
     * */
    @Override
    public void onResume() {
        super.onResume();
        if (ExecuteOnResume) {
            try {
                // Any failure while syncing is ignored, and the view keeps the data already on
                // screen.
                SD.run();
            } catch (Exception e) {

            }
        }
        else
            ExecuteOnResume = true;
    }

    /** Shows the attendance of the selected day and fills the notice board.
     *  First it gets data from database, and then sets the adapter to get the view I want in
     *  conjunction with data.
     * */
    private void InitializeListView() {
        // get data from our database
        SelectedAttendance = DB.GetAttendance(Utils.SESSION_ID, SelectedYear, SelectedMonth, SelectedDay);
        // Both queries use the same zero-based month and day of month as the calendar selection.
        Notices = DB.GetNotices(Utils.SESSION_ID, SelectedYear, SelectedMonth, SelectedDay);

        // A record whose present flag is null is handled like a missing record and shows the gray
        // "no attendance" banner.
        if (SelectedAttendance != null && SelectedAttendance.getIsPresent() != null) {
            if (SelectedAttendance.getIsPresent()) {
                String Message = getActivity().getResources().getString(R.string.message_present) + " " +
                        Months[SelectedMonth] + " " + SelectedDay + ", " + SelectedYear;
                infoMsgView.setBackgroundColor(getActivity().getResources().getColor(R.color.LimeGreen));
                infoMsg.setTextColor(getActivity().getResources().getColor(R.color.Black));
                infoMsg.setText(Message);
            } else {
                String Message = getActivity().getResources().getString(R.string.message_absent) + " " +
                        Months[SelectedMonth] + " " + SelectedDay + ", " + SelectedYear;
                infoMsgView.setBackgroundColor(getActivity().getResources().getColor(R.color.DarkRed));
                infoMsg.setTextColor(getActivity().getResources().getColor(R.color.White));
                infoMsg.setText(Message);
            }
        }
        else {
            String no_attendance_msg = getActivity().getResources().getString(R.string.message_no_attendance);
            String Message =  no_attendance_msg + " " +
                    Months[SelectedMonth] + " " + SelectedDay + ", " + SelectedYear;
            infoMsgView.setBackgroundColor(getActivity().getResources().getColor(R.color.Gray));
            infoMsg.setTextColor(getActivity().getResources().getColor(R.color.White));
            infoMsg.setText(Message);
        }
        // NoticesAdapter structure
        NoticeListAdapter noticeListAdapter =
                new NoticeListAdapter(getActivity(), R.layout.layout_notice_board_small, Notices);

        // set adapter and layoutManager to our objects
        overviewRecyclerView.setAdapter(noticeListAdapter);
        // A new adapter and layout manager are set on each reload, so the list always shows the
        // latest Notices.
        overviewRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

    }

    public interface ClickListener {
        void onClick(View view, int position);
    }

    /**
     * Turns confirmed single taps on list rows into ClickListener.onClick calls with the adapter
     * position of the tapped row.
     */
    class RecyclerTouchListener extends RecyclerView.SimpleOnItemTouchListener {

        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        // getChildAdapterPosition can return NO_POSITION (-1) while the adapter is
                        // changing; the listener drops such a tap.
                        clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            gestureDetector.onTouchEvent(e);
            // Returns false so that scrolling and child touches still reach the list; the detector
            // only watches the events.
            return false;
        }

    }


    /** A function that initializes the calendar and sets parameters for view
     *  also does the definition of calendar */
    private void InitializeCalendar() {

        // SetCaldroid parameters
        Calendar cal = Calendar.getInstance();
        Bundle args = new Bundle();
        // Caldroid expects months from 1 to 12, while Calendar.MONTH runs from 0 to 11, hence the
        // +1.
        args.putInt(CaldroidFragment.MONTH, cal.get(Calendar.MONTH) + 1);
        args.putInt(CaldroidFragment.YEAR, cal.get(Calendar.YEAR));
        args.putBoolean(CaldroidFragment.SQUARE_TEXT_VIEW_CELL, false);
        // Swiping is turned off, so moving between months is only possible with the calendar's own
        // controls, within the min and max dates set later.
        args.putBoolean(CaldroidFragment.ENABLE_SWIPE, false);
        args.putBoolean(CaldroidFragment.SIX_WEEKS_IN_CALENDAR, true);
        args.putInt(CaldroidFragment.START_DAY_OF_WEEK, CaldroidFragment.SUNDAY);
        args.putInt(CaldroidFragment.THEME_RESOURCE, R.style.Caldroid);
        calendarView.setArguments(args);

        // Attach to the activity
        FragmentTransaction t = getChildFragmentManager().beginTransaction();
        // Replacing, rather than adding, keeps a single calendar in the container when the view is
        // recreated.
        t.replace(R.id.calendar_fragment, calendarView);
        t.commit();
    }
}
