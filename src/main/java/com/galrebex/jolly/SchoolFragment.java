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
import com.squareup.picasso.Picasso;

import java.util.HashMap;

/**
 * Shows the current session's school; it also updates the shared Utils.SCHOOL whenever it loads.
 */
public class SchoolFragment extends Fragment {
    // Database Objects
    private DatabaseHandler DB;
    // Data objects
    private String SName;
    private String SAddress;
    /**
     * A copy of the school's extras, so building the view never changes the model's map.
     */
    private HashMap<String, String> SInfo;

    private String SUrl;
    // Sync Data
    private SyncData SD;
    private boolean ExecuteOnResume = false;

    /**************************************** ON CREATE *********************************************/

    // A constant method to return instances
    public static SchoolFragment newInstance() {
        return new SchoolFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout
        final View rootView= inflater.inflate(R.layout.fragment_school, container, false);

        // Custom Database Methods that initialize Database Objects
        DB = new DatabaseHandler(getActivity());

        SD = new SyncData(getActivity(), Utils.SESSION_ID) {
            @Override
            public void preRun() {

            }

            @Override
            public void postRun(String student_id) {
                // A missing school is replaced with an empty School so the getters below can still
                // be called.
                Utils.SCHOOL = DB.GetSchool(Utils.SESSION_ID);
                if (Utils.SCHOOL == null) {
                    Utils.SCHOOL = new School();
                }

                SName = Utils.SCHOOL.getName();
                SAddress = Utils.SCHOOL.getAddress();
                SInfo = new HashMap<String, String>(Utils.SCHOOL.getSchoolExtras());
                SUrl = Utils.SCHOOL.getUrl();

                // Only the text is refreshed after a sync; the profile image stays as it was first
                // loaded.
                InitializeTextView(rootView);
            }
        };

        Utils.SCHOOL = DB.GetSchool(Utils.SESSION_ID);
        if (Utils.SCHOOL == null) {
            Utils.SCHOOL = new School();
        }

        SName = Utils.SCHOOL.getName();
        SAddress = Utils.SCHOOL.getAddress();
        SInfo = new HashMap<String, String>(Utils.SCHOOL.getSchoolExtras());
        SUrl = Utils.SCHOOL.getUrl();

        // Get display size to adjust profile image size;
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;

        ImageView SProfileImageView =
                (ImageView) rootView.findViewById(R.id.school_profile_image);
        // In case SUrl is empty we put Google.com so that Picasso proceeds to get the placeholder
        // url.
        String urlProfile =
                (SUrl.isEmpty()) ? "http://google.com" : SUrl;

        // Resizing to width by width gives a square image as wide as the screen.
        Picasso.with(getActivity()).load(urlProfile).centerCrop()
                .placeholder(R.drawable.school_placeholder)
                .error(R.drawable.school_placeholder).resize(width, width)
                .into(SProfileImageView);

        InitializeTextView(rootView);

        return rootView;
    }

    /************************************ ON CREATE FUNCTIONS ***************************************/

    private void InitializeTextView(View view) {

        // Initialise all textviews with correct data
        // Name
        TextView tv = (TextView) view.findViewById(R.id.school_name);
        tv.setText(SName);

        // Address
        tv = (TextView) view.findViewById(R.id.school_address);
        tv.setText(SAddress);

        String Fields = "";
        String Values = "";
        // The order of the extras follows HashMap iteration, so it is not fixed. Labels and values
        // are built in the same loop so each line of one matches the same line of the other.
        for(String key : SInfo.keySet()) {
            Fields += Utils.toTitleCase(key) + "\n\n";
            Values += SInfo.get(key) + "\n\n";
        }

        tv = (TextView) view.findViewById(R.id.school_info_label);
        // Only the trailing blank lines left after the last entry are cut, so an empty first
        // value keeps its line beside its label.
        tv.setText(Fields.replaceAll("\\s+$", ""));
        tv = (TextView) view.findViewById(R.id.school_info_value);
        tv.setText(Values.replaceAll("\\s+$", ""));
    }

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

    /**
     * Syncs the data every time the fragment is resumed, except the first time.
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
