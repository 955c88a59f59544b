/*
 * Checks the path from location sources into the engine, and the NMEA parser. The first test
 * registers with a backend so GPS starts. It then feeds NMEA sentences to the plug-in's listener
 * and two fixes through the shadowed LocationManager, and reads what the engine shadow received.
 * The other two tests call NmeaResolver directly under a fixed default time zone. They restore
 * that zone in finally, because the default zone is shared by the whole process.
 */
package com.autonavi.socolsdk.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.autonavi.socolsdk.PluginProcess;
import com.autonavi.socolsdk.nmea.GPGSV;
import com.autonavi.socolsdk.nmea.GPSNmea;
import com.autonavi.socolsdk.nmea.GPSNmeaListener;
import com.autonavi.socolsdk.nmea.NmeaResolver;
import com.autonavi.socolsdk.utils.LocalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

import standins.Backend;
import standins.ShadowSymevo;

@RunWith(RobolectricTestRunner.class)
public class SymevoLocationManagerTest {

    /**
     * One GGA, one RMC, two of the four GSV pages and one GSA. The GSA names six satellites, 05,
     * 13, 15, 18, 20 and 21, and these are the ones expected to be kept.
     */
    private static final String[] NMEA = {
            "$GPGGA,075530.0,3959.315428,N,11628.479784,E,1,06,0.9,43.7,M,-7.0,M,,*7F",
            "$GPRMC,075530.0,A,3959.315428,N,11628.479784,E,0.0,0.1,161017,5.9,W,A*1C",
            "$GPGSV,4,1,14,04,,,19,05,32,088,39,13,57,045,24,15,81,288,31*41",
            "$GPGSV,4,2,14,18,24,292,29,20,74,023,31,21,47,300,29,24,24,172,19*71",
            "$GPGSA,A,2,05,13,15,18,20,21,,,,,,,1.2,0.9,0.8*3A"};

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Each fix carries the current wall-clock time.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Fixes (with NMEA when asked for) reach the engine in GCJ-02; one that does not convert is dropped. */
    @Test
    public void fixesAndNmeaReachTheEngineConverted() throws Exception {
        Backend backend = new Backend();
        LocalConfig.setUpLoadNmeaValue(RuntimeEnvironment.getApplication(), 1);  // the backend's isUpLoadNmea, kept
        Application app = PluginProcess.start(backend);  // registration starts GPS
        // API 30+ ignores GpsStatus.NmeaListener (Robolectric's NMEA shadow feeds only the newer
        // listener), so the sentences go to the plug-in's listener as an older platform sends them.
        for (String sentence : NMEA) {
            new GPSNmeaListener().onNmeaReceived(0, sentence);
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(39.90923, 116.397428));
        // Latitude 95 lies outside the range of -90 to 90, so this is the fix expected to be
        // dropped.
        shadowOf(lm).simulateLocation(fix(95, 116.397428));
        shadowOf(Looper.getMainLooper()).idle();

        ShadowSymevo engine = ShadowSymevo.engine();
        // Only one fix arrived, the valid one.
        assertEquals(1, engine.gps.size());
        double[] sent = engine.gps.get(0);  // the engine takes longitude first
        // The converted point moves north-east of the input: longitude grows by 0.004 to 0.008 and
        // latitude by 0.0005 to 0.003.
        assertTrue(sent[0] - 116.397428 > 0.004 && sent[0] - 116.397428 < 0.008);
        assertTrue(sent[1] - 39.90923 > 0.0005 && sent[1] - 39.90923 < 0.003);
        // Each satellite is given as id, elevation, azimuth and SNR, the last three as floats; the
        // list starts at 05, not at 04, which has no elevation or azimuth.
        assertTrue(engine.satellites.get(0).startsWith("05,32.0,88.0,39.0,13,57.0,45.0,24.0,"));
        backend.stop();
    }

    @Test
    public void nmeaSentencesAreParsed() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));  // the code reads NMEA time as UTC+8
        try {
            for (String sentence : NMEA) {
                NmeaResolver.resolve(sentence);
            }
            // This GGA lacks latitude, and the checks below still see the first GGA's values and
            // time, so it does not replace them.
            NmeaResolver.resolve("$GPGGA,075531.0,,N,11628.479784,E,1,06,0.9,43.7,M,-7.0,M,,*7F");  // no latitude
            GPSNmea n = NmeaResolver.getNewestGPSNmea();
            // ddmm.mmmm becomes degrees: 3959.315428 is 39 + 59.315428 / 60.
            assertEquals(39 + 59.315428 / 60, n.lat, 1e-9);
            assertEquals(116 + 28.479784 / 60, n.lon, 1e-9);
            assertEquals(List.of(1, 6, 1, 1, 6), List.of(n.gpsStatus, n.satelliteNO, n.locationStatus, n.locationMode, n.gpgsvList.size()));
            assertEquals(List.of(0.9f, 1.2f), List.of(n.HDOP, n.PDOP));
            assertEquals(1508140530L, n.satelliteTime);  // 2017-10-16 07:55:30 UTC
            GPGSV third = n.gpgsvList.get(2);
            // The third kept satellite is 15, the third one in the GSA list.
            assertEquals(List.of(81f, 288f, 31f), List.of(third.mElevation, third.mAzimuth, third.mSnr));
            NmeaResolver.resolve("$GPRMC,075532.0,V,3959.315428,N,11628.479784,E,0.0,0.1,161017,5.9,W,N*1C");
            // RMC status V gives locationStatus 0, where A gave 1.
            assertEquals(0, NmeaResolver.getNewestGPSNmea().locationStatus);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Southern and western fixes come out negative, the RMC mode is its letter (not the checksum's), the time UTC in any zone. */
    @Test
    public void nmeaHemispheresModeAndUtcTime() {
        TimeZone zone = TimeZone.getDefault();
        // Berlin differs both from UTC and from the UTC+8 used above, so the same epoch seconds
        // show the zone does not shift the time.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // S and W make latitude and longitude negative.
            NmeaResolver.resolve("$GPGGA,075530.0,3351.8000,S,15112.6000,W,2,06,0.9,43.7,M,-7.0,M,,*7D");
            NmeaResolver.resolve("$GPRMC,075530.0,A,3351.8000,S,15112.6000,W,0.2,0.1,161017,5.9,W,D*1A");  // differential
            GPSNmea n = NmeaResolver.getNewestGPSNmea();
            // 3351.8000 S gives -(33 + 51.8 / 60), about -33.863.
            assertEquals(-(33 + 51.8 / 60), n.lat, 1e-9);
            assertEquals(-(151 + 12.6 / 60), n.lon, 1e-9);
            // The RMC mode letter D gives 2, where A gave 1 in the test above.
            assertEquals(2, n.locationMode);
            assertEquals(1508140530L, n.satelliteTime);  // 2017-10-16 07:55:30 UTC
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
