/*
 * Forwards each NMEA sentence the platform reports to the shared NmeaResolver parser and drops its
 * timestamp.
 */
package com.autonavi.socolsdk.nmea;

import android.location.GpsStatus;

public class GPSNmeaListener implements GpsStatus.NmeaListener {

    @Override
    public void onNmeaReceived(long timestamp, String nmea) {
        NmeaResolver.resolve(nmea);
    }

}
