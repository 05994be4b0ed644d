package com.galrebex.jolly.Models;

/**
 * A message between a student's guardian and a contact, usually the school. Type is SENT for
 * messages written on this device and RECEIVED for messages from the contact.
 */
public class Message {
    /**
     * The values of Type. The constructors store any int without a check.
     */
    public static final int SENT = 0;
    public static final int RECEIVED = 1;

    /**
     * Content and Read are the only fields that can change after construction.
     */
    private String ID, StudentID, Contact, Content, Date;
    private int Type;
    private boolean Read;

    /**
     * Type comes after content and before date.
     */
    public Message(String id, String studentID, String contact, String content, int type, String date, boolean read) {
        this.ID = id;
        this.StudentID = studentID;
        this.Contact = contact;
        this.Content = content;
        this.Type = type;
        this.Date = date;
        this.Read = read;
    }

    /**
     * Used for drafts about to be sent; such a message starts as not read.
     */
    public Message(String id, String studentID, String contact, String content, int type, String date) {
        this(id, studentID, contact, content, type, date, false);
    }

    public String getID() {
        return ID;
    }

    public String getStudentID() {
        return StudentID;
    }

    public String getContact() {
        return Contact;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public int getType() {
        return Type;
    }

    public String getDate() {
        return Date;
    }

    public boolean getRead() {
        return Read;
    }

    public void setRead(boolean read) {
        Read = read;
    }
}
