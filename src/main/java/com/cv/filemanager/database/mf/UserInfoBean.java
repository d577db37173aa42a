/*
 * Plain holder of the signed-in account's details. Gson maps the answer's snake_case members onto
 * the camel-case fields, and any member the answer lacks stays null.
 */
package com.cv.filemanager.database.mf;

import com.google.gson.annotations.SerializedName;

/**
 * user/get_info.php: the account signed in.
 */
public class UserInfoBean {

    private String email;
    @SerializedName("first_name")
    private String firstName;
    @SerializedName("last_name")
    private String lastName;
    @SerializedName("display_name")
    private String displayName;

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
