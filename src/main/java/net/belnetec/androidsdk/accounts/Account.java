/*
 * Read-only view of one account: its UUID, auth token, email, name, gender, minimum age and
 * birthday parts as ints, plus the User it belongs to and a JSON form.
 */
package net.belnetec.androidsdk.accounts;

import java.util.UUID;

import net.belnetec.androidsdk.users.User;

import org.json.JSONObject;

public interface Account {

    public abstract UUID getId();

    public abstract String getAuthToken();

    public abstract String getEmail();

    public abstract String getFirstName();

    public abstract String getLastName();

    public abstract String getGender();

    public abstract int getMinAge();

    public abstract int getBirthdayDay();

    public abstract int getBirthdayMonth();

    public abstract int getBirthdayYear();

    public abstract User getUser();

    public abstract JSONObject toJson();
}
