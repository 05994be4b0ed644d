/*
 * Holds one student's record as plain strings plus a map of extra string key/value pairs. The
 * record is built by one of three constructors and then read or changed through getters and
 * setters. Which fields start empty or null depends on the constructor used.
 */
package com.galrebex.jolly.Models;

import java.util.HashMap;

public class Student {
    /**
     * A field that a constructor does not set stays null rather than empty; only the no-argument
     * constructor gives every string a value.
     */
    private  String ID,Name,Address,aClass,Roll,Section,Url, SchoolID;

    /**
     * Gives every string an empty value and creates an empty extras map, so no getter returns null
     * until a setter is passed null.
     */
    public Student(){
        this.ID="";
        this.Name="";
        this.Address="";
        this.aClass="";
        this.Roll="";
        this.Section="";
        this.Url="";
        this.SchoolID="";
        this.StudentExtras=new HashMap<>();

    }

    /**
     * Returns the stored map itself, so entries a caller adds or removes change this student.
     */
    public HashMap<String, String> getStudentExtras() {
        return StudentExtras;
    }

    public void setStudentExtras(HashMap<String, String> studentExtras) {
        StudentExtras = studentExtras;
    }

    private HashMap<String, String> StudentExtras;

    /**
     * Leaves class, roll and section null and keeps the caller's map reference, so passing a null
     * map makes getStudentExtras return null.
     */
    public Student(String id, String name, String address, String school_id, HashMap<String, String> studentExtras, String url) {
        this.ID=id;
        this.Name=name;
        this.Address=address;
        this.SchoolID=school_id;
        this.StudentExtras=studentExtras;
        this.Url=url;
    }

    /**
     * Gives the student its own new empty extras map instead of taking one from the caller.
     */
    public Student(String id, String name, String address, String aClass, String roll, String section, String school_id, String url) {
        this.ID=id;
        this.Name=name;
        this.Address=address;
        this.aClass=aClass;
        this.Roll=roll;
        this.Section=section;
        this.SchoolID=school_id;
        this.Url=url;
        this.StudentExtras=new HashMap<>();
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getaClass() {
        return aClass;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public void setaClass(String aClass) {
        this.aClass = aClass;
    }

    public String getRoll() {
        return Roll;
    }

    public void setRoll(String roll) {
        Roll = roll;
    }

    public String getSection() {
        return Section;
    }

    public void setSection(String section) {
        Section = section;
    }

    public String getSchoolID() {
        return SchoolID;
    }

    public void setSchoolID(String schoolID) {
        SchoolID = schoolID;
    }
}
