/*
 * Exposes channel and platform settings: a fixed channel id, a YUV receive type read once from
 * local native config when the class loads, and a platform type chosen by Constants.platformType.
 */
package com.autonavi.socolsdk;

import android.text.TextUtils;

import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.utils.LocalConfig;

public class PluginChannelInfo {
    private static final String CHANNEL_ID = "autofront";
    /**
     * Stays -1 when the stored value is missing, empty or not an integer.
     */
    private static int YUV_RECEIVE_TYPE = -1;

    static {
        // Runs once at class initialization, so later changes to the stored value are not seen.
        String yuvType = LocalConfig.getNativeConfig(SymevoPluginApplication.getInstance().getContext(), "yuvSupportType");
        if (!TextUtils.isEmpty(yuvType)) {
            try {
                // For example "2" gives 2, while "abc" throws and leaves -1.
                YUV_RECEIVE_TYPE = Integer.parseInt(yuvType);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

    }

    public static int getYuvReceiveType() {
        return YUV_RECEIVE_TYPE;
    }

    public enum PlatformType {
        Common(0), BYD_V1(1), DaZhong(2), T3(3);

        /**
         * Numeric code compared against Constants.platformType.
         */
        private int platform;

        PlatformType(int platform){
            this.platform = platform;
        }
    }

    public static PlatformType getCurrentPlatformType() {
        // Linear search over the four values by code; with Constants.platformType 0 it returns
        // Common.
        for (PlatformType platformType : PlatformType.values()) {
            if (platformType.platform == Constants.platformType) {
                return platformType;
            }
        }
        return PlatformType.Common;
    }

    public static String getChannelId() {
        return CHANNEL_ID;
    }
}
