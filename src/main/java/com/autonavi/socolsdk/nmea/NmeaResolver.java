/*
 * Parses NMEA sentences one at a time into static per-sentence state, then merges that state on
 * request. resolve sends each sentence, chosen by its prefix, to a parser that splits it on
 * commas, checks the field count, overwrites a shared static holder and stamps it with the system
 * time. Satellite view data goes into a cache keyed by PRN, which is trimmed once it holds 24
 * entries. getNewestGPSNmea resets any holder older than three seconds, copies the rest into one
 * shared GPSNmea, and attaches cached satellite details for the PRNs listed in the last GSA
 * sentence. All state is static, so every caller shares it.
 */
package com.autonavi.socolsdk.nmea;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class NmeaResolver {//NMEA解析器

    private static GPSNmea gpsNmea = new GPSNmea();//最终数据

    private static GPGGA gpgga = new GPGGA();
    private static GPRMC gprmc = new GPRMC();
    private static GPGSA gpgsa = new GPGSA();
    private static Map<String,GPGSV> acheGPGSV = new HashMap<>();

    /**
     * Prefixes are matched as written, so RMC, GSV and GSA are handled only for the GP talker,
     * while GNGGA only supplies a fallback HDOP; any other sentence is ignored.
     */
    public static void resolve(String nmea) {
        if (TextUtils.isEmpty(nmea)) {
            return;
        }
        if (nmea.startsWith("$GPGGA")) {
            resolveGPGGA(nmea);
        }
        if (nmea.startsWith("$GPRMC")) {
            resolveGPRMC(nmea);
        }
        if (nmea.startsWith("$GPGSV")) {
            resolveGPGSV(nmea);
        }
        if (nmea.startsWith("$GPGSA")) {
            resolveGPGSA(nmea);
        }
        if (nmea.startsWith("$GNGGA")) {
            resolveGNGGA(nmea);
        }
    }

    private static void resolveGPGSA(String source){
        String[] split = source.split(",");
        // A GSA sentence splits into 18 fields: header, mode, fix type, 12 PRN slots at indices 3
        // to 14, then PDOP, HDOP and VDOP, the last with its checksum attached; any other length
        // is dropped and the previous state is kept.
        if (split.length != 18) return;
        // Each accepted sentence replaces the whole list; its entries carry only the PRN, and
        // satellite details are looked up in the GSV cache when the data is merged.
        gpgsa.mPrnList.clear();
        for (int i=3;i<15;i++){
            if(!TextUtils.isEmpty(split[i])){
                GPGSV gpgsv= new GPGSV();
                gpgsv.mPrn = split[i];
                gpgsa.mPrnList.add(gpgsv);
            }
        }
        gpgsa.PDOP = string2Float(split[15]);
        /**
         * split[16] -> HDOP
         * split[17] -> VDOP
         */
        gpgsa.currentSysTime = System.currentTimeMillis();
    }

    private static void resolveGPGGA(String source) {
        String[] split = source.split(",");
        // Fifteen fields are required, as in the resolveTest sample; a sentence with an empty
        // latitude or longitude is dropped and the old fix stays.
        if (split.length != 15) {
            return;
        }
        String lat = split[2];
        String lon = split[4];
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon)) {
            return;
        }
        // Every field is parsed into locals first, so a bad number throws before any assignment
        // and leaves gpgga, including its timestamp, as it was.
        try {
            String satelliteTime = null;
            int gpsStatus = 0;
            int satelliteNO = 0;
            float HDOP = 0f;
            double getLat = 0.0;
            double getLon = 0.0;
            if (!TextUtils.isEmpty(split[1])) {
                satelliteTime = split[1];
            }
            if (!TextUtils.isEmpty(split[6])) {
                gpsStatus = Integer.parseInt(split[6]);
            }
            getLon = Double.parseDouble(lon);
            getLat = Double.parseDouble(lat);
            if (!TextUtils.isEmpty(split[7])) {
                satelliteNO = Integer.parseInt(split[7]);
            }
            if (!TextUtils.isEmpty(split[8])) {
                HDOP = Float.parseFloat(split[8]);
            }
            gpgga.gpsStatus = gpsStatus;
            gpgga.HDOP = HDOP;

            // ddmm.mmmm -> 度：整数部分除以100取整，余下分钟除以60
            // 南纬、西经为负
            gpgga.lat = ((int) getLat / 100 + (getLat % 100) / 60) * ("S".equals(split[3]) ? -1 : 1);

            // For 3959.315428 N and 11628.479784 E: 39 + 59.315428/60 gives about 39.98859, and
            // 116 + 28.479784/60 gives about 116.47466.
            gpgga.lon = ((int) getLon / 100 + (getLon % 100) / 60) * ("W".equals(split[5]) ? -1 : 1);
            gpgga.satelliteNO = satelliteNO;
            gpgga.satelliteTime = satelliteTime;
            gpgga.currentTimeMillis = System.currentTimeMillis();

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*eg$GNGGA,031459.00,3959.31558,N,11628.50349,E,1,14,1.04,90.3,M,-0.5,M,,*4F*/
    private static void resolveGNGGA(String source) {
        String[] data = source.split(",");
        if (data.length != 15) {
            return;
        }
        try {
            float GNGGA_HDOP = 0f;
            // Only the HDOP at index 8 is kept, which is 1.04 in the example above; an empty field
            // stores 0 but still refreshes lastGNGGATime, while a parse failure leaves both
            // unchanged.
            if (!TextUtils.isEmpty(data[8])) {
                    GNGGA_HDOP = Float.parseFloat(data[8]);
            }
            gpgga.GNGGA_HDOP = GNGGA_HDOP;
            gpgga.lastGNGGATime = System.currentTimeMillis();

        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void resolveGPRMC(String nmea) {
        String[] split = nmea.split(",");
        // Thirteen fields are expected, the last being the mode letter with its checksum; status A
        // means valid and anything else means invalid.
        if (split.length != 13) {
            return;
        }
        if (!TextUtils.isEmpty(split[2]) && split[2].equals("A")) {
            gprmc.locationStatus = 1;
        } else {
            gprmc.locationStatus = 0;
        }
        if (!TextUtils.isEmpty(split[9])) {
            // An empty date field leaves the previous date in place instead of clearing it.
            gprmc.date = split[9];
        }
        if(!TextUtils.isEmpty(split[12])){
            // The mode letter carries the checksum suffix, e.g. "A*1C", so only its first
            // character is matched.
            if (split[12].startsWith("N")){
                gprmc.locationMode = 0;
            }else if (split[12].startsWith("A")){
                gprmc.locationMode = 1;
            }else if (split[12].startsWith("D")){
                gprmc.locationMode = 2;
            }else if (split[12].startsWith("E")){
                gprmc.locationMode = 3;
            }else {
                gprmc.locationMode = 0;
            }
        }else{
            gprmc.locationMode = 0;
        }
        gprmc.currentTimeMillis = System.currentTimeMillis();
    }

    private static void resolveGPGSV(String nmea) {
        String[] split = nmea.split(",");
        // After four header fields, each satellite takes four fields: PRN, elevation, azimuth and
        // SNR. The sample page 1 splits into 20 fields, giving groups at 4, 8, 12 and 16; a length
        // that is not 4 plus a multiple of 4 drops the whole sentence.
        if (split.length > 4 && (split.length - 4) % 4 == 0) {
            for (int i=4;i<=split.length-4;i=i+4){
                resolveGPGSVInfo(split,i);
            }
        }
    }

    private static void resolveGPGSVInfo(String[] split,int i){
        // Groups with an empty PRN, such as the third group of the sample page 3, are skipped.
        if(!TextUtils.isEmpty(split[i])){
            // The lookup happens before eviction, so if the evicted entry is this PRN, the same
            // object is refreshed and put back.
            GPGSV info = acheGPGSV.get(split[i]);
            /**这里的核心是根据prn的不同而保存不同的内容，但是由于弱星的存在
             * 强星的数目会比较多，而在接续的过程中，不停的有新卫星被帮到
             * 所以在缓存中需要对列表的大小做限制，当超过N个卫星的信息的时候，
             * 找到离现在时间最大的那个卫星清理*/
            if (acheGPGSV.size()>= 24){
                deleteOldestGPGSV();/* 如果新卫星的数量已经超出24个就进行清除最老的*/
            }

            if (info ==null){/*如果该颗卫星的信息是新加入的则需要new，否则直接使用*/
                info = new GPGSV();
            }

            info.currentSysTime = System.currentTimeMillis();
            info.mPrn = split[i];
            // Empty fields become 0 through string2Float, which also strips the checksum from the
            // last SNR, so 31*41 becomes 31.
            info.mElevation = string2Float(split[i+1]);
            info.mAzimuth = string2Float(split[i+2]);
            info.mSnr = string2Float(split[i+3]);

            acheGPGSV.put(split[i],info);
            /*如果此处没有放回，则需要在报文中的卫星被清零的情况下，在缓存中读取出来，
            * 在更新时间后再放回，否则的话数据就无法保证时效性
            * */
        }
    }

    private static void deleteOldestGPGSV(){/*清除掉最老的缓存和数据信息，以备记录新的卫星数据*/
        // Starting one second past now lets any entry stamped earlier qualify; the strict
        // comparison keeps the first entry found on a tie, and an empty map leaves deletePrn null,
        // so nothing is removed.
        long time = System.currentTimeMillis()+1000;
        String deletePrn = null;

        Iterator<Map.Entry<String,GPGSV>> it = acheGPGSV.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String,GPGSV> entry = it.next();

            if (entry.getValue().currentSysTime<time){
                time =  entry.getValue().currentSysTime;
                deletePrn = entry.getKey();
            }
        }

        if (!TextUtils.isEmpty(deletePrn)){
            acheGPGSV.remove(deletePrn);
        }

        // The map is emptied completely if it still holds more than 50 entries after the single
        // removal.
        if (acheGPGSV.size()>50){
            acheGPGSV.clear();/* 因为全部清空后所有的可用数据都得更新，
            而这句其实是做一层保护*/
        }

    }


    /*
     * 获取最新的GPS NMEA数据
     * */
    public static GPSNmea getNewestGPSNmea() {
        long current = System.currentTimeMillis();

        // Each source is judged on its own: if its last stamp is three seconds or more away from
        // now, in either direction, its values are reset.
        if (Math.abs(current - gprmc.currentTimeMillis) >=3*1000) {
            gprmc.reset();
        }
        // reset does not touch gpgga.currentTimeMillis, so a stale GGA is reset again on every
        // call until a new one arrives.
        if (Math.abs(current - gpgga.currentTimeMillis) >=3*1000) {
            gpgga.reset();
        }
        if (Math.abs(current - gpgsa.currentSysTime) >=3*1000) {
            gpgsa.reset();
        }
        if (Math.abs(current - gpgga.lastGNGGATime) >=3*1000) {
            gpgga.GNGGA_HDOP = 0f;
        }
        gpsNmea.gpsStatus = gpgga.gpsStatus;
        // A GPGGA HDOP of zero falls back to the GNGGA value: a reset GPGGA with a fresh GNGGA of
        // 1.04 yields 1.04, and if both are stale the result is 0.
        gpsNmea.HDOP = gpgga.HDOP < 0.001f ? gpgga.GNGGA_HDOP : gpgga.HDOP;
        gpsNmea.lat = gpgga.lat;
        gpsNmea.lon = gpgga.lon;
        gpsNmea.satelliteNO = gpgga.satelliteNO;

        gpsNmea.locationMode = gprmc.locationMode;
        gpsNmea.locationStatus = gprmc.locationStatus;
        gpsNmea.satelliteTime = changeSatelliteTime(gprmc.date, gpgga.satelliteTime);

        gpsNmea.PDOP = gpgsa.PDOP;//钻星信息
        // The same GPSNmea instance is returned every time, so the next call overwrites its fields
        // and list; the list holds the cache objects themselves.
        gpsNmea.gpgsvList.clear();



        // Satellites appear in GSA order, and only if the GSV cache holds them; after resolveTest,
        // PRNs 05, 13, 15, 18, 20 and 21 all match.
        for (GPGSV temp:gpgsa.mPrnList){//应该在这里做滤除PRN
            GPGSV gpgsv = acheGPGSV.get(temp.mPrn);
            if (gpgsv != null){
                gpsNmea.gpgsvList.add(gpgsv);
            }
        }

        return gpsNmea;
    }


    /*
    * 日期+时间转秒数
    * */
    private static long changeSatelliteTime(String date, String time) {
        long nmeaTime = 0;
        // Returns 0 when either part is missing or malformed: the date must be exactly six digits
        // (ddmmyy) and the time at least six characters (hhmmss), and any fraction of a second is
        // ignored.
        if (TextUtils.isEmpty(date) || TextUtils.isEmpty(time)) {
            return nmeaTime;
        }
        if (!date.matches("^\\d{6}$")) {
            return nmeaTime;
        }
        // Two-digit years are placed in the range 2000 to 2099.
        String year = "20" + date.substring(4);
        String month = date.substring(2, 4);
        String day = date.substring(0, 2);
        if (time.length() < 6) {
            return nmeaTime;
        }
        String hour = "";
        String minute = "";
        String second = "";
        try { hour = time.substring(0, 2);
            minute = time.substring(2, 4);
            second = time.substring(4, 6);

            // The fields are UTC, whatever the device's zone.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            //年-月-日-时-分-秒
            calendar.set(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(second));
            // Calendar.getInstance carries the current milliseconds, which are zeroed here so the
            // result is whole seconds; months are 0-based, hence the minus one above.
            calendar.set(Calendar.MILLISECOND, 0);

            // Date 161017 with time 075530.0 gives 2017-10-16 07:55:30 UTC, which becomes
            // 1508140530 after the division; a parse failure leaves 0.
            nmeaTime = calendar.getTimeInMillis();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        //转化为秒
        nmeaTime /= 1000;

        return nmeaTime;
    }

    private static float string2Float(String data){
        // Returns 0 for empty text, for a field that is only a checksum such as *48, or for
        // anything that does not parse; otherwise the *xx suffix is cut off first.
        if (TextUtils.isEmpty(data))  return 0;
        if (data.startsWith("*")) return 0;
        if (data.contains("*")) data = data.substring(0,data.indexOf("*"));
        try{
            return Float.parseFloat(data);
        } catch (NumberFormatException e){
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Feeds one sample of each handled sentence type through resolve, writing into the same static
     * state as live data.
     */
    public static void resolveTest() {//测试用
        String source = "$GPGGA,075530.0,3959.315428,N,11628.479784,E,1,06,0.9,43.7,M,-7.0,M,,*7F";
        NmeaResolver.resolve(source);
        source = "$GPRMC,075530.0,A,3959.315428,N,11628.479784,E,0.0,0.1,161017,5.9,W,A*1C";
        NmeaResolver.resolve(source);
        source = "$GPGSV,4,1,14,04,,,19,05,32,088,39,13,57,045,24,15,81,288,31*41";
        NmeaResolver.resolve(source);
        source = "$GPGSV,4,2,14,18,24,292,29,20,74,023,31,21,47,300,29,24,24,172,19*71";
        NmeaResolver.resolve(source);
        source = "$GPGSV,4,3,14,29,15,216,18,30,07,036,16,,,,32,41,,,31*78";
        NmeaResolver.resolve(source);
        source = "$GPGSV,4,4,14,02,01,147,,27,,,*48";
        NmeaResolver.resolve(source);

        source = "$GPGSA,A,2,05,13,15,18,20,21,,,,,,,1.2,0.9,0.8*3A";
        NmeaResolver.resolve(source);
    }

}
