/*
 * Stand-in for the native library "Jni_wgs2gcj": a Robolectric shadow of the native method of
 * com.autonavi.MarsCoordinate.Jni_wgs2gcj that the code calls. It does the WGS-84 to GCJ-02
 * conversion (the published offset on the Krasovsky ellipsoid; points outside China are returned
 * unchanged). poss and outPoss are {longitude, latitude}; it returns 0 on success and -1 when the
 * input is not a WGS-84 coordinate. The only caller passes swich 0, which it takes as the plain
 * conversion.
 */
package standins;

import com.autonavi.MarsCoordinate.Jni_wgs2gcj;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Jni_wgs2gcj.class)
public class ShadowJniWgs2gcj {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    @Implementation
    protected static int wgs2gcj(double[] poss, double[] outPoss, int swich) {
        if (poss == null || outPoss == null || poss.length < 2 || outPoss.length < 2) {
            return -1;
        }
        double lon = poss[0];
        double lat = poss[1];
        if (!(Math.abs(lon) <= 180) || !(Math.abs(lat) <= 90)) {
            return -1;
        }
        if (lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            outPoss[0] = lon;
            outPoss[1] = lat;
            return 0;
        }
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        outPoss[0] = lon + dLon;
        outPoss[1] = lat + dLat;
        return 0;
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
