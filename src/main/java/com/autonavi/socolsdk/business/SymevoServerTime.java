/*
 * Holds a server-provided epoch time together with the elapsed-realtime reading taken when it was
 * set, so the current server time can be estimated later without the device wall clock.
 * getServerTimeByGpsTimestamp keeps the time of day of a GPS timestamp and replaces its date with
 * the date of that estimate. Until setSymevoServerTime is called both fields are 0, and the
 * estimate is just the time since boot.
 */
package com.autonavi.socolsdk.business;

import android.os.SystemClock;

import com.autonavi.socolsdk.log.Logger;

import java.util.Calendar;
import java.util.Date;

public class SymevoServerTime {
    private long timestamp;
    private long baseElapsedRealtime;
    private static final Logger log = Logger.getLogger("SymevoServerTime");
    private SymevoServerTime() {

    }

    private static SymevoServerTime symevoServerTime = new SymevoServerTime();

    public static SymevoServerTime getInstance() {
        return symevoServerTime;
    }

    public void setSymevoServerTime(long time) {
        timestamp = time;
        // elapsedRealtime is monotonic and keeps counting in deep sleep, so wall-clock changes do
        // not shift the estimate.
        baseElapsedRealtime = SystemClock.elapsedRealtime();
        log.i("baseElapsedRealtime = "+baseElapsedRealtime);
    }

    private long getServerYYMMDDTimestamp(){
        long currentElapsedRealtime = SystemClock.elapsedRealtime();
        // Example: a server time T set at elapsed 10000 ms and read at 15000 ms gives T + 5000; a
        // zero or negative difference gives T itself.
        if((currentElapsedRealtime - baseElapsedRealtime) > 0)
        {
            currentElapsedRealtime = currentElapsedRealtime - baseElapsedRealtime;
        }
        else
        {
            currentElapsedRealtime = 0;
        }
        return currentElapsedRealtime + timestamp;
    }

    public long getServerTimeByGpsTimestamp(long gpsTimestamp) {
        Calendar gpsCalendar = Calendar.getInstance();
        Date gpsDate = new Date(gpsTimestamp);
        gpsCalendar.setTime(gpsDate);
        // Fields are read in the default time zone and written back in the same zone, so a GPS
        // time of 08:30:15.250 becomes 08:30:15.250 on the server's current day.
        final int gpsHour = gpsCalendar.get(Calendar.HOUR_OF_DAY);
        final int gpsMinute = gpsCalendar.get(Calendar.MINUTE);
        final int gpsSecond = gpsCalendar.get(Calendar.SECOND);
        final int gpsMillisecond = gpsCalendar.get(Calendar.MILLISECOND);

        Calendar serverCalendar = Calendar.getInstance();
        Date serverDate = new Date(getServerYYMMDDTimestamp());
        serverCalendar.setTime(serverDate);
        serverCalendar.set(Calendar.HOUR_OF_DAY, gpsHour);
        serverCalendar.set(Calendar.MINUTE, gpsMinute);
        serverCalendar.set(Calendar.SECOND, gpsSecond);
        serverCalendar.set(Calendar.MILLISECOND, gpsMillisecond);

        return serverCalendar.getTimeInMillis();
    }
}
