// Stand-in for the legacy AdMob SDK's AdManager (targeting settings; no registry serves it). The
// ad network is not rebuilt, so the settings go nowhere.
package com.admob.android.ads;

public class AdManager {
    public enum Gender { MALE, FEMALE }

    public static void setGender(Gender g) {
    }

    public static void setBirthday(int year, int month, int day) {
    }
}
