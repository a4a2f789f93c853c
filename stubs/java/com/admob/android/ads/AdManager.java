// Stand-in for the legacy AdMob SDK's AdManager (targeting settings; no registry serves it). It
// only keeps the values: the ad network is not rebuilt.
package com.admob.android.ads;

import java.util.GregorianCalendar;

public class AdManager {
    public enum Gender { MALE, FEMALE }

    private static Gender gender;
    private static GregorianCalendar birthday;

    public static void setGender(Gender g) {
        gender = g;
    }

    public static void setBirthday(int year, int month, int day) {
        birthday = new GregorianCalendar(year, month - 1, day);
    }
}
