/*
 * Downloads a student's data from the server and stores it in the local database, with a progress
 * dialog that cannot be cancelled while the download runs. run() reads the session and the latest
 * notice, attendance and message markers, then sends them as query values. In the response
 * callback, each section is parsed by a Load* helper and written through DatabaseHandler, each in
 * its own try block so one bad section does not stop the others. The markers move forward only
 * after their records are stored, and the stop list is replaced or cleared according to the route
 * ID. After the data request is issued, run() also sends a registration request when a
 * registration ID is stored.
 */
package com.galrebex.jolly;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.galrebex.jolly.Models.Attendance;
import com.galrebex.jolly.Models.Location;
import com.galrebex.jolly.Models.Message;
import com.galrebex.jolly.Models.Notice;
import com.galrebex.jolly.Models.School;
import com.galrebex.jolly.Models.Student;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncData {
    private String URL;
    private Context context;
    private String sessionID;
    private ProgressDialog progress;
    private DatabaseHandler DB;
    /**
     * Markers sent with each request. They are overwritten by run() or setID(), except schoolID,
     * which keeps its earlier value (null at first) when no student row is found.
     */
    private String schoolID;
    private String noticeID;
    private String attendanceID;
    private String messageID;

    public SyncData(Context context, String sessionID) {
        this.sessionID = sessionID;
        this.context = context;

        // Lollipop and later get the Material light dialog theme; older versions get the default
        // theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            progress = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog);
        else
            progress = new ProgressDialog(context);

        DB = new DatabaseHandler(context);

        URL = context.getString(R.string.url_home);
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * The show is skipped when the dialog is already up, so calling this twice does not stack
     * dialogs. It cannot be cancelled, so only postRun() dismisses it.
     */
    public void preRun() {
        if (!progress.isShowing()) {
            progress.setTitle("Downloading Data");
            progress.setMessage("Please wait while we set everything up");
            progress.setCancelable(false);
            progress.show();
        }
    }

    public void postRun(String student_id) {
        if (progress.isShowing())
            progress.cancel();
    }

    /**
     * The data request's callback does all the parsing and database writes, then calls postRun().
     * That means the dialog stays up until the response has been handled.
     */
    public void run() {
        preRun();
        // With no session, it falls back to the stored "SESSION_ID", or the literal "EMPTY" when
        // none is stored. It keeps the result in the field, so later calls reuse it.
        if (sessionID == null)
            sessionID = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("SESSION_ID", "EMPTY");

        Student Student = DB.GetStudent(sessionID);
        if (Student != null)
            schoolID = Student.getSchoolID();
        noticeID = DB.GetLatestNotice(sessionID);
        attendanceID = DB.GetLatestAttendance(sessionID);
        messageID = DB.GetLatestMessage(sessionID);

        // Headers and values are parallel arrays, so each value must sit at the same index as its
        // header name.
        String[] qHeader = {"session_id", "school_id", "notice_id", "attendance_id", "message_id"};
        String[] qValue = {sessionID, schoolID, noticeID, attendanceID, messageID};
        // The request path is passed as segments, so a resource like "a/b" becomes {"a", "b"}.
        String[] Path = context.getString(R.string.url_get_student_data).split("/");

        HttpHandler getData = new HttpHandler(context, URL, Path, qHeader, qValue) {

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    JSONObject response = new JSONObject(getResponse());
                    Boolean success = getSuccess();
                    if (!success) {
                        // Throwing here jumps to the outer catch. That skips every database write,
                        // but postRun() still runs, so a failed request still dismisses the
                        // dialog.
                        throw new JSONException((String) null);
                    }
                    try {
                        // A missing "student" key or a value that is not an object throws here.
                        // The empty catch then leaves the stored student unchanged.
                        Student studentObject = LoadStudentData((JSONObject) response.get("student"));
                        DB.InsertStudent(studentObject);
                    } catch (Exception e) {
                    }
                    try {
                        School schoolObject = LoadSchoolData((JSONObject) response.get("school"));
                        DB.InsertSchool(schoolObject);
                    } catch (Exception e) {
                    }
                    try {
                        List<Notice> Notices = LoadNoticeData((JSONArray) response.get("notices"));
                        DB.InsertNotices(Notices);
                    } catch (Exception e) {
                        // The marker stays where it was, so these notices are asked for again.
                        response.remove("notice_id");
                    }
                    try {
                        List<Attendance> attendanceList = LoadAttendanceData((JSONArray) response.get("attendances"));
                        DB.InsertAttendances(attendanceList);
                    } catch (Exception e) {
                        response.remove("attendance_id");
                    }
                    try {
                        List<Message> Messages = LoadMessageData((JSONArray) response.get("messages"));
                        DB.InsertMessages(Messages);
                    } catch (Exception e) {
                        e.printStackTrace();
                        response.remove("message_id");
                    }
                    try {
                        // The places are parsed before the route check. A bad place entry
                        // therefore fails the whole block and lands in the clearing branch below.
                        ArrayList<Location> locationList = LoadLocationData((JSONArray) response.get("places"));
                        String newRouteID = (String) response.get("route_id");
                        String oldRouteID = DB.GetRouteID(sessionID);
                        // A new route ID means the old stops and location history belong to
                        // another route. They are dropped before the new ID and stop list are
                        // saved.
                        if (!newRouteID.equals(oldRouteID)) {
                            DB.RemoveStopList(sessionID);
                            DB.RemoveLocationHistory(sessionID);
                            DB.SaveRouteID(sessionID, newRouteID);
                        }
                        DB.SaveStopList(sessionID, locationList);
                    } catch (Exception e) {
                        // Any failure in this block, including a missing "route_id" or a
                        // non-string one, clears the stop list, the history and the stored route
                        // ID, rather than keeping partial data.
                        DB.RemoveStopList(sessionID);
                        DB.RemoveLocationHistory(sessionID);
                        DB.RemoveRouteID(sessionID);
                        e.printStackTrace();
                    }
                    try {
                        // The latest notice, attendance and message IDs are updated last, after
                        // their records have been inserted. A missing key, or one that is not a
                        // string, leaves the old marker in place, and the next run sends it again.
                        String LatestNotice = (String) response.get("notice_id");
                        DB.UpdateLatestNotice(sessionID, LatestNotice);
                    } catch (Exception e) {
                    }
                    try {
                        String LatestAttendance = (String) response.get("attendance_id");
                        DB.UpdateLatestAttendance(sessionID, LatestAttendance);
                    } catch (Exception e) {
                    }
                    try {
                        String LatestMessage = (String) response.get("message_id");
                        DB.UpdateLatestMessage(sessionID, LatestMessage);
                    } catch (Exception e) {
                    }
                } catch (JSONException e) {
                    Utils.showLog(getClass(), e.toString());
                }
                // This runs after both success and a JSONException. The session is passed in,
                // though postRun() only dismisses the dialog.
                postRun(sessionID);
            }
        };
        getData.execute();
        // The registration request is built only after getData.execute() has returned, and does
        // not depend on the data response.
        String reg_id = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("REG_ID", "EMPTY");
        TelephonyManager mngr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String IMEI = mngr.getDeviceId();
        // The "EMPTY" default means no registration ID was stored, and then no registration
        // request is sent.
        if (!reg_id.equals("EMPTY")) {
            Path = context.getString(R.string.url_add_student).split("/");
            String[] addStudentHeader = {"session_id", "gcm_id", "imei_id"};
            String[] addStudentValue = {sessionID, reg_id, IMEI};
            HttpHandler addStudent = new HttpHandler(context, URL, Path, addStudentHeader, addStudentValue);
            addStudent.execute();
        }
    }

    /**
     * Fills the same marker fields as run(), but reads the latest notice, attendance and message
     * IDs from shared preferences instead of the database. A missing key gives null. It looks up
     * the student with the given ID, or the stored session, but does not change the sessionID
     * field.
     */
    protected void setID(String ID) {
        String session_Id = ID;
        if (session_Id == null)
            session_Id = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("SESSION_ID", "EMPTY");
        Student Student = DB.GetStudent(session_Id);
        if (Student != null)
            schoolID = Student.getSchoolID();
        noticeID = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("LATEST_NOTICE_ID", null);
        attendanceID = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("LATEST_ATTENDANCE_ID", null);
        messageID = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).getString("LATEST_MESSAGE_ID", null);
    }

    /**
     * Walks every key, and getString coerces numbers and booleans to text. Known keys fill the
     * fields; any key not read stays "". For example, {"id":7,"phone_number":"x","grade":""} gives
     * ID "7" and Extras {"Phone Number":"x"}, and the empty grade is dropped.
     */
    private Student LoadStudentData(JSONObject Response) throws JSONException {
        try {
            String School = "";
            String Address = "";
            String Name = "";
            String ID = "";
            String Url = "";
            HashMap<String, String> Extras = new HashMap<>();
            Iterator<String> keys = Response.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = Response.getString(key);
                switch (key) {
                    case "id":
                        ID = value;
                        break;
                    case "name":
                        Name = value;
                        break;
                    case "address":
                        Address = value;
                        break;
                    case "school_id":
                        School = value;
                        break;
                    case "url":
                        Url = "http://" + context.getString(R.string.url_home) + value;
                        break;
                    case "phone_number":
                        Extras.put("Phone Number", value);
                        break;
                    default:
                        if (!value.isEmpty())
                            Extras.put(key, value);
                        break;
                }
            }
            return new Student(ID, Name, Address, School, Extras, Url);
        } catch (JSONException e) {
            Utils.showLog(getClass(), e.toString());
            throw e;
        }
    }

    private School LoadSchoolData(JSONObject Response) throws JSONException {
        try {
            String ID = "";
            String Student_ID = "";
            String Name = "";
            String Address = "";
            String Url = "";
            HashMap<String, String> Extras = new HashMap<>();
            Iterator<String> keys = Response.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = Response.getString(key);
                    switch(key) {
                        case "student_id": Student_ID = value; break;
                        case "id": ID = value; break;
                        case "name": Name = value; break;
                        case "address": Address = value; break;
                        case "url": Url = value; break;
                        default:
                            if (!value.isEmpty())
                                Extras.put(key, value);
                            break;
                    }
                }
            // School records are keyed per student
            ID = ID + "|" + Student_ID;
            return new School(ID, Student_ID, Name, Address, Extras, Url);
        } catch (JSONException e){
            Utils.showLog(getClass(), e.toString());
            throw e;
        }
    }

    /**
     * One bad element aborts the whole list, so nothing is inserted and the caller keeps the old
     * notice marker. A missing key throws JSONException. A non-string value throws
     * ClassCastException, which the second catch logs and rethrows.
     */
    private ArrayList<Notice> LoadNoticeData(JSONArray Notices) throws JSONException{
        ArrayList<Notice> output = new ArrayList<>();
        String Title, Content, Date, ID, Student;
        String Url;
        for(int i=0; i<Notices.length();i++){
            try {
                JSONObject t = Notices.getJSONObject(i);
                ID = (String) t.get("id");
                Student = (String) t.get("student_id");
                Title = (String) t.get("title");
                Content = (String) t.get("content");
                Date = (String) t.get("date");
                Url = (String) t.get("url");
                Notice n = new Notice(ID, Student, Title, Content, Date, Url, false);
                output.add(n);
            } catch (JSONException e) {
                Utils.showLog(getClass(), e.toString());
                throw e;
            }
            catch (Exception e) {
                Utils.showLog(getClass(), e.toString());
                throw e;
            }
        }
        return output;
    }

    private ArrayList<Attendance> LoadAttendanceData(JSONArray Attendances) throws JSONException{
        ArrayList<Attendance> output = new ArrayList<>();
        String Student, ID, Date;
        boolean IsPresent;
        for(int i=0; i<Attendances.length();i++){
            try {
                JSONObject t = Attendances.getJSONObject(i);
                ID = (String) t.get("id");
                Student = (String) t.get("student_id");
                Date = (String) t.get("date");
                // is_present must be a JSON boolean; a quoted "true" fails the cast and aborts the
                // list.
                IsPresent = (Boolean) t.get("is_present");
                Attendance a = new Attendance(ID, Student, Date, IsPresent);
                output.add(a);
            } catch (JSONException e) {
                Utils.showLog(getClass(), e.toString());
                throw e;
            }
        }
        return output;
    }

    private ArrayList<Message> LoadMessageData(JSONArray Messages) throws JSONException{
        ArrayList<Message> output = new ArrayList<>();
        String Student, ID, Date, Contact, Content;
        int Type;
        for(int i=0; i<Messages.length();i++){
            try {
                JSONObject t = Messages.getJSONObject(i);
                ID = (String) t.get("id");
                Student = (String) t.get("student_id");
                Contact = (String) t.get("contact");
                Content = (String) t.get("content");
                Date = (String) t.get("date");
                // type must be parsed as an Integer; a quoted number or a decimal fails the cast
                // and aborts the whole message list.
                Type = (Integer) t.get("type");
                Message m = new Message(ID, Student, Contact, Content, Type, Date, false);
                output.add(m);
            } catch (JSONException e) {
                Utils.showLog(getClass(), e.toString());
                throw e;
            }
        }
        return output;
    }

    private ArrayList<Location> LoadLocationData(JSONArray Locations) throws JSONException{
        ArrayList<Location> output = new ArrayList<>();
        String Student, ID, Place, Latitude, Longitude;
        for(int i=0; i<Locations.length();i++){
            try {
                JSONObject locationJSON = Locations.getJSONObject(i);
                ID = (String) locationJSON.get("id");
                Student = (String) locationJSON.get("student_id");
                Place = (String) locationJSON.get("name");
                // Latitude and longitude must arrive as JSON strings. Plain numbers fail the cast,
                // and the caller then clears the route data.
                Latitude = (String) locationJSON.get("latitude");
                Longitude = (String) locationJSON.get("longitude");
                output.add(new Location(ID, Student, Place, Latitude, Longitude));
            } catch (JSONException e) {
                Utils.showLog(getClass(), e.toString());
                throw e;
            }
        }
        return output;
    }
}
