/*
 * Keeps one account's profile in memory and stores it on the device. The JSON constructor reads
 * the id through updateId and then the other fields through update, which accepts the birthday
 * either as one string or as separate parts. update(Account) instead copies every field except the
 * id from another account. save wraps the account and user JSON together, encrypts it with a key
 * built from the device ANDROID_ID and writes it under a key made from the id; loadAccount
 * reverses this and checks the id. An account made with the User-only constructor has no id, so
 * updateId must run before save.
 */
package net.belnetec.androidsdk.accounts.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKey;

import net.belnetec.androidsdk.accounts.Account;
import net.belnetec.androidsdk.common.Cipher;
import net.belnetec.androidsdk.common.ClientConfig;
import net.belnetec.androidsdk.common.CurrentContextStorage;
import net.belnetec.androidsdk.common.EqualsHelper;
import net.belnetec.androidsdk.common.JsonHelper;
import net.belnetec.androidsdk.common.Log;
import net.belnetec.androidsdk.users.User;
import net.belnetec.androidsdk.users.UserProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountImpl implements Account {

    /**
     * Prefix of the preference key; appending the id gives net.belnetec.account.<uuid>.
     */
    public static final String AccountKey = "net.belnetec.account.";

    /**
     * JSON keys used both for server replies and for the saved form, which toJson writes and the
     * JSON constructor reads back, so renaming one makes earlier saved accounts unreadable.
     */
    private static final String Id = "uid";
    private static final String Email = "email";
    private static final String AuthToken = "authentication_token";
    private static final String MinAge = "min_age";
    private static final String Birthday = "birthday";
    private static final String BirthdayDay = "birthday_day";
    private static final String BirthdayMonth = "birthday_month";
    private static final String BirthdayYear = "birthday_year";
    private static final String FirstName = "first_name";
    private static final String LastName = "last_name";
    private static final String Gender = "gender";

    private User mUser;
    private String mAuthToken;
    private UUID mId;
    private String mEmail;
    private String mFirstName;
    private String mLastName;
    private String mGender;
    /**
     * -1 marks an unknown age or birthday part; update and parseBirthdayDate fall back to it when
     * no value arrives.
     */
    private int mMinAge = -1;
    private int mBirthdayDay = -1;
    private int mBirthdayMonth = -1;
    private int mBirthdayYear = -1;
    /**
     * Set only through setCredentials and not written by toJson, so save does not store it.
     */
    private Credentials mCredentials;
    private static DateFormat[] _birthdayFormats;

    /**
     * Leaves the id null, which hasId reports; saveAccount rejects such an account until updateId
     * runs.
     */
    public AccountImpl(User user) {
        mUser = user;
    }

    /**
     * Reads the id first, then every field with updateAuthToken true, so the JSON must contain
     * authentication_token or getString throws JSONException.
     */
    public AccountImpl(JSONObject json, User user) throws JSONException {
        updateId(json);
        update(json, user, true);
    }

    public void updateId(JSONObject json) throws JSONException {
        if (json == null) throw new AssertionError("json is null");
        mId = JsonHelper.getUuid(json, Id);
    }

    /**
     * With updateAuthToken false the current token is kept. With true, a missing token throws
     * JSONException before any other field changes, because the token is read first.
     */
    public void update(JSONObject json, User user, boolean updateAuthToken) throws JSONException {
        if (json == null) throw new AssertionError("json is null");
        if (user == null) throw new AssertionError("user is null");

        if (updateAuthToken) {
            mAuthToken = json.getString(AuthToken);
        }
        mFirstName = JsonHelper.optString(json, FirstName, "");
        mLastName = JsonHelper.optString(json, LastName, "");
        mEmail = JsonHelper.optString(json, Email, "");
        mGender = JsonHelper.optString(json, Gender, "");
        // An absent or non-numeric min_age yields -1.
        mMinAge = json.optInt(MinAge, -1);

        // Resets all three birthday parts before parsing, so an update without a birthday clears
        // the old one. Example: {"birthday":"03/15","birthday_year":1990} gives month 2 and day 15
        // from the string and year 1990 from the separate field.
        parseBirthdayDate(JsonHelper.optString(json, Birthday, null));

        // Separate day, month and year fields win; without them the parts parsed above stay.
        mBirthdayDay = json.optInt(BirthdayDay, mBirthdayDay);
        mBirthdayMonth = json.optInt(BirthdayMonth, mBirthdayMonth);
        mBirthdayYear = json.optInt(BirthdayYear, mBirthdayYear);
        mUser = user;

        Log.v("Updated account: " + mId);
    }

    /**
     * Copies every field except the id and credentials, so the receiving account keeps its own
     * identity and storage key.
     */
    public void update(Account account) {
        if (account == null) throw new AssertionError("account is null");
        if (account.getUser() == null) throw new AssertionError("account.user is null");

        mAuthToken = account.getAuthToken();
        mFirstName = account.getFirstName();
        mLastName = account.getLastName();
        mEmail = account.getEmail();
        mGender = account.getGender();
        mMinAge = account.getMinAge();
        mBirthdayDay = account.getBirthdayDay();
        mBirthdayMonth = account.getBirthdayMonth();
        mBirthdayYear = account.getBirthdayYear();
        mUser = account.getUser();

        Log.v("Updated account: " + mId);
    }

    public void resetAuthToken() {
        mAuthToken = null;
    }

    public Credentials credentials() { return mCredentials; }

    public void setCredentials(Credentials credentials) { mCredentials = credentials; }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // The birthday is written only as separate parts, so on reload it comes back through
            // those fields, with the birthday string absent.
            obj.put(Id, mId);
            obj.put(AuthToken, mAuthToken);
            obj.put(FirstName, mFirstName);
            obj.put(LastName, mLastName);
            obj.put(Email, mEmail);
            obj.put(Gender, mGender);
            obj.put(MinAge, mMinAge);
            obj.put(BirthdayDay, mBirthdayDay);
            obj.put(BirthdayMonth, mBirthdayMonth);
            obj.put(BirthdayYear, mBirthdayYear);
            return obj;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        try {
            // Adds the user for display only; any failure, such as a null user, leaves the JSON
            // without it instead of failing toString.
            json.put("user", getUser().toJson());
        } catch (Exception e) {
        }

        return json.toString();
    }

    public UUID getId() { return mId; }

    public String getAuthToken() {
        return mAuthToken;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getGender() {
        return mGender;
    }

    public int getMinAge() {
        return mMinAge;
    }

    public int getBirthdayDay() {
        return mBirthdayDay;
    }

    public int getBirthdayMonth() {
        return mBirthdayMonth;
    }

    public int getBirthdayYear() {
        return mBirthdayYear;
    }

    public User getUser() { return mUser; }

    public boolean hasId() { return mId != null; }

    // Tries "MM/dd/yyyy", then "MM/dd", then "yyyy"
    private void parseBirthdayDate(String str) {
        // All parts start at -1, and each format fills only the parts it contains.
        mBirthdayYear = -1;
        mBirthdayMonth = -1;
        mBirthdayDay = -1;

        if (str != null)
        {
            str = str.trim();
            // Blank input or the literal text null leaves every part unknown.
            if (str.length() == 0 || "null".equals(str)) return;

            if (AccountImpl._birthdayFormats == null) {
                AccountImpl._birthdayFormats = new DateFormat[] {
                        new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH),
                        new SimpleDateFormat("MM/dd", Locale.ENGLISH)
                };
            }

            Calendar date = Calendar.getInstance();
            try {
                // Calendar months are zero-based, so "03/15/1990" gives year 1990, month 2 and day
                // 15.
                Date d = (new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)).parse(str);
                date.setTime(d);
                mBirthdayYear = date.get(Calendar.YEAR);
                mBirthdayMonth = date.get(Calendar.MONTH);
                mBirthdayDay = date.get(Calendar.DAY_OF_MONTH);
            } catch (ParseException e) {
                try {
                    // Text without a year, such as "03/15", fails the first format and lands here,
                    // setting month 2 and day 15 and leaving the year at -1.
                    Date d = (new SimpleDateFormat("MM/dd", Locale.ENGLISH)).parse(str);
                    date.setTime(d);
                    mBirthdayMonth = date.get(Calendar.MONTH);
                    mBirthdayDay = date.get(Calendar.DAY_OF_MONTH);
                } catch (ParseException e1) {
                    try {
                        // A lone "1990" fails both earlier formats, which need a slash after the
                        // month digits, and sets only the year.
                        Date d = (new SimpleDateFormat("yyyy", Locale.ENGLISH)).parse(str);
                        date.setTime(d);
                        mBirthdayYear = date.get(Calendar.YEAR);
                    }
                    catch (ParseException e2) {
                        // Text no format accepts is logged, and all parts stay -1.
                        Log.e("Can't parse date from '" + str + "'");
                    }
                }
            }
        }
    }

    public void save() {
        AccountImpl.saveAccount(this);
    }

    /**
     * Builds the JSON while holding the account's monitor, so writers that also lock the account
     * cannot interleave with it. Encryption and the write happen outside the lock; apply writes in
     * the background, so the data may not be on disk when save returns.
     */
    private static void saveAccount(AccountImpl account) {
        if (account == null) throw new AssertionError("account is null");
        if (account.getId() == null) throw new AssertionError("account.id is null");

        Log.fd("Save account '%s'", account.getId());
        try {
            String json;
            synchronized (account) {
                json = new JSONObject()
                        .put("account", account.toJson())
                        .put("user", account.getUser().toJson())
                        .toString();
            }

            Log.fv("Saved account '%s'", account.getId());
            // The stored value is the encrypted text of {"account":…,"user":…}, the shape
            // loadAccount expects.
            String data = Cipher.encrypt(json, AccountImpl.getCipherKey());
            SharedPreferences.Editor prefs = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext()).edit();
            prefs.putString(AccountImpl.getAccountKey(account.getId()), data);
            prefs.apply();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null, and only logs, when nothing is stored under the id or when decryption, JSON
     * parsing, user lookup or the constructor throws an Exception.
     */
    public static AccountImpl loadAccount(UUID accountId, UserProvider userProvider) {
        Log.fd("Load account '%s'", accountId);
        SharedPreferences prefs = ClientConfig.getSharedPrefs(CurrentContextStorage.getAppContext());
        String data = prefs.getString(AccountImpl.getAccountKey(accountId), null);
        if (data != null) {
            try {
                JSONObject json = new JSONObject(Cipher.decrypt(data, AccountImpl.getCipherKey()));
                AccountImpl account = new AccountImpl(
                        json.getJSONObject("account"),
                        userProvider.getUser(json.getJSONObject("user"))
                );

                Log.fv("Account '%s' loaded", account.getId());
                // These AssertionErrors are Errors, not Exceptions, so they pass the catch below
                // and reach the caller instead of producing null.
                if (account.getId() == null)  throw new AssertionError("account.id is null");
                if (!EqualsHelper.equals(account.getId(), accountId)) throw new AssertionError("loaded account.id is not match");
                return account;
            } catch (Exception e) {
                Log.fe("Failed to load account '%s': '%s'", accountId, e.getMessage());
            }
        } else {
            Log.fe("Account '%s' not exists", accountId);
        }

        return null;
    }

    private static String getAccountKey(UUID accountId) {
        return AccountImpl.AccountKey + accountId.toString();
    }

    // Key is derived from the device's ANDROID_ID
    private static SecretKey getCipherKey() {
        try {
            Context ctx = CurrentContextStorage.getAppContext();
            // The key is rebuilt on every save and load from the UTF-8 bytes of the ANDROID_ID, so
            // saving and loading on the same device use the same input.
            return Cipher.GenerateKey(Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
    }
}
