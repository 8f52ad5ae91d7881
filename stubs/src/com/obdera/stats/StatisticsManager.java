package com.obdera.stats;

/**
 * STAND-IN for the maker's statistics (analytics) SDK, which no registry serves. It records nothing;
 * only the calls the app makes are here. (The code also named it com.obdera.statistics.StatisticsManager
 * with other method names; the callers now use this one class.)
 */
public class StatisticsManager {

    /** A user logged in. */
    public static void onLogin(String uid, String userName) {
    }

    /** A login was refused (device limit, device error). */
    public static void onLoginDenied(String uid, String userName) {
    }

    /** A user registered. */
    public static void onRegister(String uid, String phone, String userName) {
    }
}
