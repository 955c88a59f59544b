/*
 * Limits how many times per calendar day the component may start, keeping the day string, that
 * day's start count and a ceiling in one private SharedPreferences file. needStartUp reads the
 * ceiling (20 by default) and compares the stored count with it only when the stored day is today.
 * increaseStartUpCount is meant to run on each start to bump or reset that count, and
 * setMaxStartUpTimesPerDay overwrites the ceiling. Days are compared as yyyy-MM-dd strings
 * formatted in the device's default time zone.
 */
package com.autonavi.socolsdk.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.autonavi.socolsdk.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 启动次数控制器
 * 对socol的启动次数进行控制,若本地存储的值为0,则不允许启动
 */
public class StartUpController {

    /**
     * All three keys live in this one preferences file, so renaming it loses stored counts and
     * ceilings.
     */
    private static final String SP_NAME = "SymevoStartUp";
    private static final String SP_KEY_DATE = "date";
    private static final String SP_KEY_COUNT = "count";
    private static final String SP_KEY_MAX_START_UP_COUNT ="max_count";
    /**
     * Ceiling used while no max_count value has been stored.
     */
    private static final int MAX_START_UP_COUNT_PER_DAY = 20;
    private static final Logger log = Logger.getLogger("StartUpController");

    /**
     * 根据存储的数据来判断是否需要启动
     * @return true - 可以启动, false-不可以启动
     */
    public static boolean needStartUp(Context context) {
        Log.i("StartUpController", "开始检测是否需要启动");
        SharedPreferences sp = getSharedPreferences(context);
        int maxCount = sp.getInt(SP_KEY_MAX_START_UP_COUNT, MAX_START_UP_COUNT_PER_DAY);
        // This check runs before the day check, so a ceiling of 0 blocks starts even on a new day.
        if(maxCount == 0) {
            log.i("最大允许启动的次数为0, 不允许启动");
            return false;
        }
        // On a new day, or with no stored day, the start is allowed whatever the old count is,
        // because increaseStartUpCount resets the count to 1 for a new day.
        if(!isSameDay(context)){
            return true;
        }
        int count = sp.getInt(SP_KEY_COUNT, 0);
        log.i("已经启动的次数为:" + count + ", 最大启动次数为:" + maxCount);
        // Example: with the default ceiling of 20, a stored count of 19 allows a start, and after
        // the 20th increase this returns false until the date changes.
        if(count < maxCount) {
            return true;
        }
        return false;
    }

    /**
     * 设置最大的启动次数
     * @param max 最大启动次数
     */
    public static synchronized void setMaxStartUpTimesPerDay(Context context,int max) {
        // Rejecting zero and negative values means this method can never store a ceiling that
        // blocks all starts.
        if(max <= 0) {
            log.i("设置最大启动次数时, count <= 0, 放弃设置");
            return;
        }
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SP_KEY_MAX_START_UP_COUNT, max);
        editor.apply();
    }

    /**
     * 用于socol启动时递增当日的启动次数
     */
    public static void increaseStartUpCount(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        int count = sp.getInt(SP_KEY_COUNT, 0);
        count += 1;
        String lastDateStr = sp.getString(SP_KEY_DATE, "");
        String nowDateStr = getDateStringWithMills(System.currentTimeMillis());
        // A differing day, including the empty default on first run, resets the count to 1 instead
        // of adding to the old day's total.
        if (!lastDateStr.equals(nowDateStr)) {
            count = 1;
        }

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SP_KEY_DATE, nowDateStr);
        editor.putInt(SP_KEY_COUNT, count);
        editor.apply();
    }

    /**
     * 判断 "本地存储的启动时间" 和 "当前时间"是否为同一天
     */
    private static boolean isSameDay(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String lastDateStr = sp.getString(SP_KEY_DATE, "");
        // An empty stored day means no start has been recorded yet.
        if("".equals(lastDateStr)) {
            log.i("获取到的上次启动日期为空字符串,判断为不是同一天");
            return false;
        }
        String nowDateStr = getDateStringWithMills(System.currentTimeMillis());
        if(lastDateStr.equals(nowDateStr)){
            log.i("SP中记录的日期等于现在的日期:"+lastDateStr);
            return true;
        }
        log.i("SP中记录的日期:"+lastDateStr);
        log.i("当前的日期:" + nowDateStr);
        return false;
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    private static String getDateStringWithMills(long millis){
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return formatter.format(new Date(millis));
    }

}
