/*
 * Receives GPS fixes, converts their coordinates through Jni_wgs2gcj (or passes them through in
 * mock mode), attaches satellite data from the newest NMEA parse when NMEA upload is on, and
 * forwards each fix to Symevo while remembering the last converted position. One lazily created
 * instance owns the LocationManager registration. registerGPS and unRegisterGPS toggle it under
 * the instance lock, and onNmeaConfigChanged adds or removes the NMEA listener to match the
 * setting. In mock mode a timer also replays points read from a file on external storage.
 */
package com.autonavi.socolsdk.business;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.autonavi.MarsCoordinate.Jni_wgs2gcj;
import com.autonavi.socolsdk.Constants;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.nmea.GPGSV;
import com.autonavi.socolsdk.nmea.GPSNmea;
import com.autonavi.socolsdk.nmea.GPSNmeaListener;
import com.autonavi.socolsdk.nmea.NmeaResolver;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.TestReadFile;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 处理定位信息
 */
public class SymevoLocationManager {
    /**
     * Process-wide singleton. It registers for GPS fixes on the main looper, converts each fix and
     * forwards it, with satellite data, to Symevo.
     */
    private static final Logger log = Logger.getLogger("SymevoLocationManager");

    /**
     * Guarded by the instance lock; it stops locationListener from being requested twice.
     */
    private boolean isRegisterGPS = false;
    private LocationManager mLocationManager;
    private static SymevoLocationManager mInstance;
    private GPSNmeaListener gpsNmeaListener;
    /**
     * Read from native config in the constructor and changed afterwards only by
     * onNmeaConfigChanged.
     */
    private boolean isUploadNmea = false;
    /**
     * Hold -1 until the first converted fix, then the last converted longitude (X) and latitude
     * (Y), since latLng[0] is longitude.
     */
    private double latestX = -1;
    private double latestY = -1;

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            double[] latLng = new double[2];
            // Mock mode passes raw values on; otherwise a failed conversion drops the whole fix,
            // so neither Symevo nor latestX/latestY is updated.
            if (Constants.MOLOCK_GPS) {
                latLng[0] = location.getLongitude();
                latLng[1] = location.getLatitude();
            } else {
                boolean result = Jni_wgs2gcj.latLngtoConert(new double[]{location.getLongitude(), location.getLatitude()}, latLng, 0);
                if (!result) {
                    log.i("coord convert fail!");
                    return;
                }
            }
            GPSNmea gpsNmea;
            // With NMEA upload off, a new GPSNmea is used, so the satellite fields carry that
            // object's initial values.
            if (!isUploadNmea) {
                gpsNmea = new GPSNmea();
            } else {
                gpsNmea = NmeaResolver.getNewestGPSNmea();
            }
            long currentTime = System.currentTimeMillis();
            StringBuffer satelliteInfo = new StringBuffer();
            // Each satellite adds prn, elevation, azimuth and snr, and only entries before the
            // last one get a trailing comma; two satellites give eight comma-separated values.
            for (GPGSV gpgsv : gpsNmea.gpgsvList) {
                satelliteInfo.append(gpgsv.mPrn);
                satelliteInfo.append(",");
                satelliteInfo.append(gpgsv.mElevation);
                satelliteInfo.append(",");
                satelliteInfo.append(gpgsv.mAzimuth);
                satelliteInfo.append(",");
                satelliteInfo.append(gpgsv.mSnr);
                if (gpsNmea.gpgsvList.indexOf(gpgsv) < gpsNmea.gpgsvList.size() - 1) {
                    satelliteInfo.append(",");
                }
            }
            // A fix time below Base_Time keeps its time of day but takes its date from the server
            // clock estimate.
            if (location.getTime() < Base_Time) {
                location.setTime(SymevoServerTime.getInstance().getServerTimeByGpsTimestamp(location.getTime()));
            }
            // currentTime is the device receive time, passed next to the fix time.
            Symevo.getInstance().updateGps(latLng[0], latLng[1], currentTime, location.getTime(),
                    3, location.getSpeed(), location.getBearing(), (float)location.getAltitude(),
                    1, location.getAccuracy(), gpsNmea.lon, gpsNmea.lat, gpsNmea.satelliteTime,
                    gpsNmea.HDOP, gpsNmea.satelliteNO, gpsNmea.gpsStatus, gpsNmea.locationStatus,
                    gpsNmea.locationMode, gpsNmea.PDOP, satelliteInfo.toString());
            latestX = latLng[0];
            latestY = latLng[1];
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            switch (status) {
                case LocationProvider.AVAILABLE:
                    log.i("LocationProvider.AVAILABLE\u032c");
                    break;

                case LocationProvider.OUT_OF_SERVICE:
                    log.i("LocationProvider.OUT_OF_SERVICE");
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    log.i("LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private SymevoLocationManager(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // NMEA mode is read once here, and only the exact value "true" enables it.
        isUploadNmea = LocalConfig.getNativeConfig(context, "isUploadNmea").equals("true");
    }

    /**
     * Fix times earlier than this instant are treated as not carrying a valid date.
     */
    private static final long Base_Time = 1546272000000l;//2019.1.1 00:00:00 UTC+8

    public static SymevoLocationManager getInstance(Context context) {
        // Only the first caller's context is used; contexts passed later are ignored.
        if (mInstance == null) {
            mInstance = new SymevoLocationManager(context);
        }
        return mInstance;
    }

    public void registerGPS() {
        synchronized (this) {
            if (!isRegisterGPS) {
                log.i("registerGPS");
                // Updates at most every 1000 ms with no minimum distance, delivered on the main
                // looper.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        1000, 0, locationListener, Looper.getMainLooper());
                isRegisterGPS = true;
                // The NMEA listener is created only when NMEA upload is enabled and is attached
                // later by a posted task.
                if (isUploadNmea) {
                    if (gpsNmeaListener == null) {
                        gpsNmeaListener = new GPSNmeaListener();
                    }
                    addNmeaListener();
                }
                // Mock replay runs in addition to the real GPS registration.
                if (Constants.MOLOCK_GPS) {
                    testMethod();
                }
            }
        }
    }

    /**
     * The listener is attached from a task posted to the main looper, so it may be added after
     * this method returns; if it was removed in between, nothing is attached.
     */
    private void addNmeaListener() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Takes the same monitor as the register, unregister and config methods, so the
                // null check and the add cannot interleave with a removal.
                synchronized (SymevoLocationManager.this) {
                    if (gpsNmeaListener != null) {
                        mLocationManager.addNmeaListener(gpsNmeaListener);
                    }
                }
            }
        });
    }

    /**
     * The listeners are removed whether or not the GPS provider is enabled.
     */
    public void unRegisterGPS() {
        synchronized (this) {
            if (isRegisterGPS) {
                log.i("unRegisterGPS");
                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    log.i("GPS_PROVIDER  is not ProviderEnabled");
                }
                mLocationManager.removeUpdates(locationListener);
                if (gpsNmeaListener != null) {
                    mLocationManager.removeNmeaListener(gpsNmeaListener);
                    // Clearing the field makes any still-pending addNmeaListener task do nothing.
                    gpsNmeaListener = null;
                }
                isRegisterGPS = false;
            }
        }
    }

    public double getLatestX() {
        return latestX;
    }

    public double getLatestY() {
        return latestY;
    }

    /**
     * Used only by the mock replay.
     */
    Timer testTimer;
    List<TestReadFile.Node> list;

    private void testMethod() {
        try {
            String filePath = Environment.getExternalStorageDirectory() + File.separator
                    + "mockgps.txt";
            list = new TestReadFile(filePath).readGUIJInode();

            if (testTimer == null) {
                testTimer = new Timer();
            }
            // Fires every 1000 ms after a 1000 ms delay; count is incremented before use, so with
            // five points indices 1, 2 and 3 are sent and the timer is cancelled when count
            // reaches 4.
            testTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    count = count + 1;
                    if (count >= list.size() - 1) {
                        testTimer.cancel();
                        testTimer = null;
                        return;
                    }
                    TestReadFile.Node item = list.get(count);
                    Location location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(item.getY());
                    location.setLongitude(item.getX());
                    location.setTime(System.currentTimeMillis());
                    location.setAltitude(2);
                    location.setAccuracy(3);
                    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    if (count < list.size() - 1) {
                        location.setSpeed((float) item.getSpeed());
                        location.setBearing((float) item.bearing);
                    }
                    // Mock fixes go straight to Symevo with satellite fields set to zero,
                    // bypassing conversion and the latestX/latestY update.
                    Symevo.getInstance().updateGps(location.getLongitude(), location.getLatitude(), location
                                    .getTime(), location.getTime(), 3, location.getSpeed(),
                            location.getBearing(), (float) location.getAltitude(), 1,
                            location.getAccuracy(), 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
                }
            }, 1000, 1000);
        } catch (Exception exception) {
            // A failure reading the file is only logged, and no replay runs.
            log.w("testMethod exception", exception);
        }
    }

    int count = 0;

    public void onNmeaConfigChanged(boolean newValue) {
        synchronized (this) {
            // Attaches the listener only when the setting turns from off to on while GPS is
            // registered.
            if (isUploadNmea != newValue && newValue && isRegisterGPS) {
                if (gpsNmeaListener == null) {
                    gpsNmeaListener = new GPSNmeaListener();
                }
                addNmeaListener();
            }

            // Removes the listener when the setting turns off, or whenever GPS is not registered;
            // the flag below is stored in every case, so a later registerGPS follows the new
            // value.
            if ((isUploadNmea != newValue && !newValue || !isRegisterGPS) && gpsNmeaListener != null) {
                mLocationManager.removeNmeaListener(gpsNmeaListener);
                gpsNmeaListener = null;
            }
            isUploadNmea = newValue;
        }

    }

}
