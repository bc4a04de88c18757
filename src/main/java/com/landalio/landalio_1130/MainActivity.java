package com.landalio.landalio_1130;

/**
 * The state that the app's screens share: how many screens have been opened since the last
 * interstitial, and the last GPS fix (0 while there is none).
 */
public class MainActivity {

    public static int count_activity = 0;
    public static double gpsLat = 0;
    public static double gpsLng = 0;
}
