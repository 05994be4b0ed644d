package com.galrebex.jolly.Models;

import java.util.HashMap;

/**
 * Plain data holder for the school of one student; all fields are strings, and a map holds any
 * extra key-value attributes beyond the fixed fields.
 */
public class School {
    private String ID, StudentID, Name, Address, Url;
    private HashMap<String, String> SchoolExtras;

    public School() {
        // Every field starts as an empty string and the map as an empty map, so getters on a
        // default instance return no nulls.
        this.ID = "";
        this.StudentID = "";
        this.Name = "";
        this.Address = "";
        this.Url = "";
        this.SchoolExtras = new HashMap<>();
    }

    /**
     * The given map is stored as is, so later changes to it show through this school.
     */
    public School(String id, String studentID, String name, String address, HashMap<String, String> schoolExtras, String url) {
        // schoolExtras comes before url in the parameters, unlike the field order.
        this.ID = id;
        this.StudentID = studentID;
        this.Name = name;
        this.Address = address;
        this.SchoolExtras = schoolExtras;
        this.Url = url;
    }

    public String getID() {
        return ID;
    }

    public String getStudentID() {
        return StudentID;
    }

    public String getName() {
        return Name;
    }

    public String getAddress() {
        return Address;
    }

    public String getUrl() {
        return Url;
    }

    /**
     * Returns the stored map itself, so changes made through it change this school.
     */
    public HashMap<String, String> getSchoolExtras() {
        return SchoolExtras;
    }
}
