/*
 * Keeps the signed-in account and session flags in static fields shared by the whole process, read
 * and written through static getters and setters. Instances only carry that state across a Parcel.
 * writeToParcel copies five strings and two booleans out of the statics, and the Parcel
 * constructor writes them back into the same statics, so unparceling replaces the current values.
 * setAccountId also persists the id through AppPreferences, and setLoggedIn(false) wipes the
 * identity fields.
 */
package com.obdera.chinaacc.ebook.app.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;

import com.obdera.chinaacc.ebook.app.config.AppPreferences;

public class PageExtra implements Parcelable {
    private static String accountId = "";
    private static String accountName = "";
    private static String accountPsw = "";
    private static String accountDomain,accountSid;
    private static String sessionToken;
    private static boolean privacyAccepted = false;
    private static boolean loggedIn = false;// 登录状态
    private static String accountPhone;
    private static int loginType;
    private static boolean shelfChanged = false;// 书架是否需要从服务器更新

    /**
     * createFromParcel goes through the Parcel constructor, so each unparceled object overwrites
     * the static account state as a side effect.
     */
    public static final Parcelable.Creator<PageExtra> CREATOR = ParcelableCompat
            .newCreator(new ParcelableCompatCreatorCallbacks<PageExtra>() {

                @Override
                public PageExtra createFromParcel(Parcel parcel, ClassLoader classLoader) {
                    return new PageExtra(parcel);
                }

                @Override
                public PageExtra[] newArray(int size) {
                    return new PageExtra[size];
                }
            });

    public PageExtra(Parcel in) {
        // 个数必须和 writeToParcel 写入的个数一致
        String[] names = new String[5];
        // Reads back in the order writeToParcel wrote: accountId, accountName, accountPsw,
        // accountDomain, accountSid, then privacyAccepted and loggedIn. sessionToken,
        // accountPhone, loginType and shelfChanged are not in the parcel and keep their current
        // values.
        in.readStringArray(names);
        accountId = names[0];
        accountName = names[1];
        accountPsw = names[2];
        accountDomain = names[3];
        accountSid = names[4];
        boolean bs[] = new boolean[2];
        in.readBooleanArray(bs);
        privacyAccepted = bs[0];
        loggedIn = bs[1];
    }

    public static String getAccountId() {
        // Callers get an empty string instead of null, for example after a null id has been
        // unparceled.
        if (accountId == null) {
            return "";
        } else {
            return accountId;
        }
    }

    public static void setAccountId(String id) {
        accountId = id;
        // The id is also saved through AppPreferences, and getStoredUid reads that saved value
        // back.
        AppPreferences.getInstance().setUid(id);
    }

    public static String getStoredUid() {
        return AppPreferences.getInstance().getUid();
    }


    public static String getSessionToken() {
        return sessionToken;
    }

    public static void setSessionToken(String sessionToken) {
        PageExtra.sessionToken = sessionToken;
    }

    public static String getAccountName() {
        return accountName;
    }

    public static void setAccountName(String name) {
        accountName = name;
    }

    public static String getAccountPsw() {
        return accountPsw;
    }

    public static void setAccountPsw(String psw) {
        accountPsw = psw;
    }

    public static boolean isPrivacyAccepted() {
        return privacyAccepted;
    }

    public static void setPrivacyAccepted(boolean privacyAccepted) {
        PageExtra.privacyAccepted = privacyAccepted;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    /** 当前是否可以购买：登录后才能下单 */
    public static boolean isPurchasable() {
        return loggedIn;
    }

    public static boolean isShelfChanged() {
        return shelfChanged;
    }

    public static void setShelfChanged(boolean shelfChanged) {
        PageExtra.shelfChanged = shelfChanged;
    }

    public static void setLoggedIn(boolean loggedIn) {
        PageExtra.loggedIn = loggedIn;
        // Logging out clears name, id, password, phone and login type. It leaves sessionToken,
        // accountDomain, accountSid, privacyAccepted, shelfChanged and the uid saved in
        // AppPreferences untouched.
        if (!loggedIn) {
            accountName = "";
            accountId = "";
            accountPsw = "";
            accountPhone = "";
            loginType = 0;
        }
    }

    public static String getAccountPhone() {
        return accountPhone;
    }

    public static void setAccountPhone(String accountPhone) {
        PageExtra.accountPhone = accountPhone;
    }

    public static int getLoginType() {
        return loginType;
    }

    public static void setLoginType(int loginType) {
        PageExtra.loginType = loginType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The array order must match the reads in the Parcel constructor.
        dest.writeStringArray(new String[]{accountId, accountName, accountPsw,
                accountDomain,accountSid});
        dest.writeBooleanArray(new boolean[]{privacyAccepted, loggedIn});
    }

}
