package com.galrebex.jolly;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.jolly.Models.School;
import com.galrebex.jolly.Models.Student;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Shows the current session's student and school name; it also updates the shared Utils.STUDENT
 * and Utils.SCHOOL.
 */
public class StudentFragment extends Fragment {
    // Database Objects
    private DatabaseHandler DB;
    // Data objects
    private String SName;
    private String SAddress;
    private String SSchool;
    /**
     * A copy of the student's extras, because InitializeTextView removes the basic keys from it.
     */
    private HashMap<String, String> SInfo;

    // ImageView Objects
    private ImageView SProfileImageView;
    // Sync Data
    private SyncData SD;
    private boolean ExecuteOnResume = false;
    private String SUrl;

    /**************************************** ON CREATE *********************************************/

    // A constant method to return instances
    public static StudentFragment newInstance() { return new StudentFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout
        Utils.showLog(getClass(), "Student Fragment Loaded");
        final View rootView= inflater.inflate(R.layout.fragment_student, container, false);

        // Custom Database Methods that initialize Database Objects
        DB = new DatabaseHandler(getActivity());

        SD = new SyncData(getActivity(), Utils.SESSION_ID) {
            @Override
            public void preRun() {

            }

            @Override
            public void postRun(String student_id) {
                // Null results are replaced with empty models so the getters below can still be
                // called.
                Utils.STUDENT = DB.GetStudent(Utils.SESSION_ID);
                if (Utils.STUDENT == null) {
                    Utils.STUDENT = new Student();
                }
                Utils.SCHOOL = DB.GetSchool(Utils.SESSION_ID);
                if (Utils.SCHOOL == null) {
                    Utils.SCHOOL = new School();
                }

                SName = Utils.STUDENT.getName();
                SAddress = Utils.STUDENT.getAddress();
                SSchool = Utils.SCHOOL.getName();
                SInfo = new HashMap<String, String>(Utils.STUDENT.getStudentExtras());

                // The new URL is stored, but the image is not loaded again after a sync.
                SUrl = Utils.STUDENT.getUrl();
                InitializeTextView(rootView);
                // TODO set profile_image properly
            }
        };

        Utils.STUDENT = DB.GetStudent(Utils.SESSION_ID);
        if (Utils.STUDENT == null) {
            Utils.STUDENT = new Student();
        }
        Utils.SCHOOL = DB.GetSchool(Utils.SESSION_ID);
        if (Utils.SCHOOL == null) {
            Utils.SCHOOL = new School();
        }

        SName = Utils.STUDENT.getName();
        SAddress = Utils.STUDENT.getAddress();
        SSchool = Utils.SCHOOL.getName();
        SInfo = new HashMap<String, String>(Utils.STUDENT.getStudentExtras());

        SUrl = Utils.STUDENT.getUrl();

        // Get display size to adjust profile image size;
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;

        // Load profile image from Url
        SProfileImageView = (ImageView) rootView.findViewById(R.id.student_profile_image);
        // In case SUrl is empty we put Google.com so that Picasso proceeds to get the placeholder
        // url.
        String urlProfile =
                (SUrl.isEmpty()) ? "http://google.com" : SUrl;

        // Resizing to width by width gives a square image as wide as the screen.
        Picasso.with(getActivity()).load(urlProfile).centerCrop()
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder).resize(width, width)
                .into(SProfileImageView);

        InitializeTextView(rootView);

        return rootView;
    }

    /************************************ ON CREATE FUNCTIONS ***************************************/

    private void InitializeTextView(View view) {

        // Initialise all textviews with correct data
        // Name
        TextView tv = (TextView) view.findViewById(R.id.student_name);
        tv.setText(SName);

        // Address
        tv = (TextView) view.findViewById(R.id.student_address);
        tv.setText(SAddress);

        // School
        tv = (TextView) view.findViewById(R.id.student_school);
        tv.setText(SSchool);

        String Fields = "";
        String Values = "";
        // Basic fields are shown first, in this order
        String[] BasicInfo = new String[] { "class", "section", "roll" };
        for (String key : BasicInfo) {
            if (SInfo.containsKey(key)) {
                Fields += Utils.toTitleCase(key) + "\n\n";
                Values += SInfo.get(key) + "\n\n";
                // Removing each basic key here keeps it from being listed a second time below.
                // This changes SInfo, so a sync must copy the map again before this method runs.
                SInfo.remove(key);
            }
        }

        // The remaining extras follow HashMap order, which is not fixed, and are shown after the
        // basic fields.
        for(String key : SInfo.keySet()) {
            Fields += Utils.toTitleCase(key) + "\n\n";
            Values += SInfo.get(key) + "\n\n";
        }

        // Only the trailing blank lines are cut, so an empty first value keeps its line beside
        // its label.
        tv = (TextView) view.findViewById(R.id.student_info_label);
        tv.setText(Fields.replaceAll("\\s+$", ""));
        tv = (TextView) view.findViewById(R.id.student_info_value);
        tv.setText(Values.replaceAll("\\s+$", ""));
    }

    /**
     * Syncs the data every time the fragment is resumed, except the first time, when
     * onCreateView has just loaded it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ExecuteOnResume) {
            try {
                // Any failure while syncing is ignored, and the fields already shown are kept.
                SD.run();
            } catch (Exception e) {

            }
        }
        else
            ExecuteOnResume = true;
    }
}
