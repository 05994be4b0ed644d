package com.galrebex.jolly.Models;

/**
 * A notice from the school to one student. Read tells whether the user has opened it; an empty
 * url means the notice has no link and its content is shown instead.
 */
public class Notice {
    /**
     * Only Read can change after construction.
     */
    private String ID, StudentID, Title, Content, Date, Url;
    private boolean Read;

    /**
     * A notice without a link needs url as an empty string; the class comment gives that meaning
     * only to empty.
     */
    public Notice(String id, String studentID, String title, String content, String date, String url, boolean read) {
        this.ID = id;
        this.StudentID = studentID;
        this.Title = title;
        this.Content = content;
        this.Date = date;
        this.Url = url;
        this.Read = read;
    }

    public String getID() {
        return ID;
    }

    public String getStudentID() {
        return StudentID;
    }

    public String getTitle() {
        return Title;
    }

    public String getContent() {
        return Content;
    }

    public String getDate() {
        return Date;
    }

    public String getUrl() {
        return Url;
    }

    public boolean getRead() {
        return Read;
    }

    /**
     * Changes this object only. Anything stored elsewhere is untouched by this call.
     */
    public void setRead(boolean read) {
        Read = read;
    }
}
