/*
 * Plain holder for one label and value pair; both fields start null and are filled through the
 * setters after construction.
 */
package com.cv.filemanager.database;

/**
 * One row of the properties dialog: a label and its value.
 */
public class ProBean {

    private String nameField;
    private String valueField;

    public ProBean() {
    }

    public String getNameField() {
        return nameField;
    }

    public void setNameField(String nameField) {
        this.nameField = nameField;
    }

    public String getValueField() {
        return valueField;
    }

    public void setValueField(String valueField) {
        this.valueField = valueField;
    }
}
