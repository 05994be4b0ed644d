package com.galrebex.jolly.Models;

/**
 * One day's attendance record of a student. The presence flag is a Boolean so that a day with an
 * unknown presence can be held as null.
 */
public class Attendance {
    private String ID, StudentID, Date;
    private Boolean IsPresent;

    /**
     * Values are stored as given. isPresent may be null for an unknown day, and date must already
     * be in "yyyy MM dd" form.
     */
    public Attendance(String id, String studentID, String date, Boolean isPresent) {
        this.ID = id;
        this.StudentID = studentID;
        this.Date = date;
        this.IsPresent = isPresent;
    }

    public String getID() {
        return ID;
    }

    public String getStudentID() {
        return StudentID;
    }

    /**
     * The day in "yyyy MM dd" form, the form the database queries match on.
     */
    public String getDate() {
        return Date;
    }

    /**
     * True for present, false for absent, null when the record does not say.
     */
    public Boolean getIsPresent() {
        return IsPresent;
    }
}
