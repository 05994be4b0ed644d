package com.galrebex.jolly.Models;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A named place on a student's bus route with its coordinates as strings. Bus stops carry no date
 * or time; a place the bus reached carries the date ("yyyy MM dd") and time ("HH:mm:ss") of
 * arrival.
 */
public class Location {
    /**
     * The field Location shares the class's name. Inside this class, that name in an expression
     * means the field.
     */
    private String Id, StudentID, Location, Latitude, Longitude, Date, Time;

    /**
     * A bus stop; date and time start as empty strings.
     */
    public Location(String id, String studentID, String location, String latitude, String longitude) {
        this(id, studentID, location, latitude, longitude, "", "");
    }

    public Location(String id, String studentID, String location, String latitude, String longitude, String date, String time) {
        this.Id = id;
        this.StudentID = studentID;
        this.Location = location;
        this.Latitude = latitude;
        this.Longitude = longitude;
        this.Date = date;
        this.Time = time;
    }

    /**
     * Rebuilds a location from the form toString() gives. Text that is not in that form throws
     * JSONException.
     */
    public Location(String location) throws JSONException {
        // Fields are read by index 0 to 6, in the order toString() writes them.
        JSONArray fields = new JSONArray(location);
        this.Id = field(fields, 0);
        this.StudentID = field(fields, 1);
        this.Location = field(fields, 2);
        this.Latitude = field(fields, 3);
        this.Longitude = field(fields, 4);
        this.Date = field(fields, 5);
        this.Time = field(fields, 6);
    }

    private static String field(JSONArray fields, int index) throws JSONException {
        // isNull is checked first because getString would turn a JSON null into the text "null",
        // and the field would not come back as null.
        return fields.isNull(index) ? null : fields.getString(index);
    }

    /**
     * All seven fields as a JSON array of strings, e.g. ["4","s1","Kathmandu","27.7","85.3","",""],
     * with null for a null field. JSON quoting keeps any text in a field, "|" and "," included,
     * from being mistaken for a separator, so Location(String) gives back the same fields.
     */
    @Override
    public String toString() {
        // The put order must match the indices Location(String) reads, or fields come back
        // swapped.
        return new JSONArray().put(Id).put(StudentID).put(Location).put(Latitude).put(Longitude)
                .put(Date).put(Time).toString();
    }

    public String getId() {
        return Id;
    }

    public String getStudentID() {
        return StudentID;
    }

    public String getLocation() {
        return Location;
    }

    public String getLatitude() {
        return Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public String getDate() {
        return Date;
    }

    public String getTime() {
        return Time;
    }
}
