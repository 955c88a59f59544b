/*
 * Makes the SDK's server calls: log upload, traffic and auto-authorisation reports, app settings,
 * registration, update check and file download. registerApp parses the JSON reply and hands its
 * results on to SymevoPhoneInfo, shared preferences, StartUpController, SymevoServerTime and
 * LocalConfig. upLoadLog checks that the file exists and that the traffic quota allows it before
 * posting. downLoadFile streams a response into a file and can resume, either with a RANGE request
 * or by skipping bytes it already holds; it reports the bytes it receives to
 * DownloadTrafficCounter in batches.
 */
package com.autonavi.socolsdk.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.autonavi.plugin.PluginManager;
import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.Constants;
import com.autonavi.socolsdk.Symevo;
import com.autonavi.socolsdk.business.DownloadTrafficCounter;
import com.autonavi.socolsdk.business.SymevoConfigure;
import com.autonavi.socolsdk.business.SymevoServerTime;
import com.autonavi.socolsdk.business.StartUpController;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.models.SymevoPhoneInfo;
import com.autonavi.socolsdk.traffic.TrafficController;
import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.NetUtils;
import com.autonavi.socolsdk.utils.ToolUtils;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for server calls. Most go through Symevo's request methods. checkUpdate and
 * downLoadFile use OkHttp through OkHttpManager.
 */
public class SymevoRequest {
    /**
     * Created when the class loads, so a Logger class registered after that point is not used for
     * this logger; its tag is "[SymevoRequest]".
     */
    private static final Logger log = Logger.getLogger("SymevoRequest");
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * These are the codes getNetworkTypeForUpload returns: 0 unknown, 1 Wi-Fi, 2 for 2G, 3 for 3G,
     * 4 for 4G.
     */
    private static final int NETWORK_TYPE_UNKNOWN = 0;
    private static final int NETWORK_TYPE_WIFI = 1;
    private static final int NETWORK_TYPE_2G = 2;
    private static final int NETWORK_TYPE_3G = 3;
    private static final int NETWORK_TYPE_4G = 4;
    private static int CURRENT_NET_STATUS = -1;

    /**
     * 上传日志请求
     */
    public static boolean upLoadLog(File uploadFile, final Context context) {
        // False is returned here, when the traffic quota is short, and when the upload fails.
        if(!uploadFile.exists()) {
            log.w("zip文件不存在");
            return false;
        }
        // Integer division rounds down: a file of 1,500 bytes counts as 1 KB against the quota,
        // and one under 1,024 bytes counts as 0.
        long kb = uploadFile.length() / 1024;
        boolean isValidTraffic = TrafficController.hasEnoughTrafficCount(kb);
        if(!isValidTraffic) {
            log.w("上传日志文件时,流量不足" + kb + "KB(日志大小),放弃上传");
            return false;
        }
        String uploadLogUrl = SymevoConfigure.getUploadLogUrl();
        try {
            // Query string of apk_version, plugin_version, device and imei, plus token only when
            // the token is neither null nor empty.
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("apk_version=");
            stringBuilder.append(Constants.SYMEVO_HOST_VERSION);
            stringBuilder.append("&plugin_version=");
            stringBuilder.append(PluginManager.getPluginVersion());
            stringBuilder.append("&device=");
            stringBuilder.append(ToolUtils.getDeviceType());
            stringBuilder.append("&imei=");
            stringBuilder.append(SymevoPhoneInfo.getImei());
            String token = SymevoPhoneInfo.getToken();
            if (!TextUtils.isEmpty(token)) {
                stringBuilder.append("&token=");
                stringBuilder.append(token);
            }
            String headInfo = "Content-Type: multipart/form-data; charset=UTF-8";
            String result = Symevo.getInstance().postFileRequest(uploadLogUrl, headInfo, stringBuilder.toString(), uploadFile.getAbsolutePath());
            // Success needs a non-null reply whose "success" field is true; a reply that is not
            // JSON throws JSONException, which the catch below turns into false.
            if (result == null || !new JSONObject(result).optBoolean("success", false)) {
                return false;
            }
        } catch (Exception e) {
            log.d("upLoadLog Exception", e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 上传流量信息请求
     */
    public static String uploadTrafficInfo(String url,String params,String body) {
        int netStatus = getNetworkTypeForUpload();//上报记录的网络状态，0:未知  1：wifi   2:2g    3:3g   4:4g
        log.d("流量上传请求 = " + url + "," + "params = " + params + "," + "body = " + body);

        String headInfo = "Content-Type: application/json; charset=UTF-8";
        String response = Symevo.getInstance().postHttpRequest(url,headInfo,params,body);
        // A null or empty reply becomes "", so this method never returns null.
        if (TextUtils.isEmpty(response)) {
            return "";
        }
        log.d("流量上传返回 = " + response);
        return response;
    }

    /**
     * 上传自动授权状态请求
     */
    public static String uploadAutoAuthStatus(String url,String params,String body) {
        String headInfo = "Content-Type: application/json; charset=UTF-8";
        // The reply is returned as is, without an empty check or parsing.
        String response = Symevo.getInstance().postHttpRequest(url,headInfo,params,body);
        return response;

    }

    /**
     * 获取app自动授权信息
     */
    public static String getAppSetting(String url,String params) {

        String headInfo = "Content-Type: application/json; charset=UTF-8";
        // The reply is returned as is; this is a GET, unlike the POST helpers around it.
        String response = Symevo.getInstance().getHttpRequest(url,headInfo,params);

        return response;

    }

    /**
     * 注册请求
     */
    public static boolean registerApp(String url, String params) {
        try {
            String body = "";
            String headInfo = "Content-Type: application/json; charset=UTF-8";
            // Registration is a POST with an empty body; all data travels in params.
            String response = Symevo.getInstance().postHttpRequest(url, headInfo, params, body);
            if (TextUtils.isEmpty(response)) {
                log.i("注册结果返回是空!");
                return false;
            }
            // 返回结果含token,不输出到日志
            log.i("注册结果已返回");

            JSONObject jsonObject = new JSONObject(response);
            boolean isSuccess = jsonObject.optBoolean("success", false);
            // 得到注册接口返回的token
            if (isSuccess) {

                // getJSONObject throws JSONException when "resultMap" is missing, so such a reply
                // returns false even though "success" was true.
                JSONObject data = jsonObject.getJSONObject("resultMap");
                // 拿到token
                String token = data.optString("token");

                // optString yields "" when "token" is absent, so an empty token is stored, and
                // upLoadLog then leaves the token out of its query.
                SymevoPhoneInfo.setToken(token);

                //本地持久化token
                ToolUtils.setTokenToSharedPreference(token);

                // -1 is the default, so a missing field leaves the start-up limit as it was.
                int startUpUpper = data.optInt("startUpUpper", -1);
                if (startUpUpper == -1) {
                    log.i("服务端在注册的返回结果里没有startUpUpper字段, 或者该字段的值是-1");
                } else {
                    StartUpController.setMaxStartUpTimesPerDay(SymevoPluginApplication.getInstance().getContext(), startUpUpper);
                }
                // 拿到服务器时间
                long serverTime = data.optLong("serverTime",0);
                // serverTime comes in seconds and is stored in milliseconds; for example 90
                // becomes 90,000. A missing field defaults to 0, and 0 is stored.
                SymevoServerTime.getInstance().setSymevoServerTime(serverTime * 1000);
                final String currentDate = ToolUtils.getCurrentYYYYMMDD(serverTime * 1000);
                Log.i("symevo","currentDate = " + currentDate);
                // Stores the server-derived day under the key "CurrentDate".
                LocalConfig.setNativeConfig(SymevoPluginApplication.getInstance().getContext(),"CurrentDate",currentDate);

            }
            return isSuccess;


        } catch (JSONException e) {
            log.d("json parse exception", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     *检查更新接口
     * */
    public static String checkUpdate(String url) {
        try {
            Response response = OkHttpManager.executeRequest(
                    new Request.Builder()
                            .url(url)
                            .addHeader("Accept", "application/json")
                            .build());
            String result = null;
            // string() reads the whole body, and a failed response's body is closed explicitly, so
            // the connection is released on both branches.
            if (response != null && response.isSuccessful()) {
                result = response.body().string();
            } else if (response != null) {
                response.body().close();
            }

            if (!TextUtils.isEmpty(result)) {
                log.d(result);
            } else {
                log.d("checkUpdate error.");
            }
            // Returns the body text after a 2xx response; after a failed or null response, or an
            // IOException, the result is null.
            return result;

        } catch (IOException e) {
            log.d("checkUpdate exception", e);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 下载文件
     *
     * @param url
     * @param desFile
     * @param startPos
     * @param isUseRange 非0时用RANGE请求续传，为0时跳过已下载的字节
     * @return true表示下载成功，false表示下载失败
     */
    public static boolean downLoadFile(String url, File desFile, long startPos, int isUseRange) {

        Response response = null;
        ResponseBody body = null;

        try {
            Request.Builder builder = new Request.Builder().url(url);
            response = OkHttpManager.executeRequest(builder.build());
            if (null == response) {
                return false;
            }
            // When isUseRange is non-zero, the first request only supplies the full length. Its
            // body is closed and the file is requested again with a RANGE header starting at
            // startPos.
            if (isUseRange != 0) {
                body = response.body();
                if (null == body) {
                    return false;
                }
                long byteCount = body.contentLength();
                body.close();
                log.i("byteCount = " + byteCount);
                // For example, startPos 1,000 with length 5,000 sends "bytes=1000-5000".
                response = OkHttpManager.executeRequest(new Request.Builder().addHeader("RANGE", "bytes=" + startPos + "-" + byteCount).url(url).build());
                // The file already holds the whole length, for example startPos 5,000 with length
                // 5,000, so nothing is downloaded and true is returned; an unknown length (-1)
                // skips this shortcut.
                if (byteCount > 0 && startPos >= byteCount) {
                    response.body().close();
                    return true;
                }
            }

            log.d("即将下载文件");

            // isSuccessful accepts any 2xx code, so a 206 partial reply to the RANGE request
            // passes.
            if (response == null || !response.isSuccessful()) {
                log.d("response == null || !response.isSuccessful()");
                if (response != null) {
                    response.body().close();
                }
                return false;
            }

            final byte[] buffer = new byte[2048];
            body = response.body();
            if (body == null) {
                return false;
            }

            InputStream is = null;
            FileOutputStream fos = null;
            boolean ret = false;
            int realLen = 0;
            int downloadByteCount = 0;


            try {
                is = body.byteStream();
                // Resuming appends to desFile. With isUseRange 0 the server sends the whole file,
                // so the first startPos bytes are skipped to reach the resume point.
                if (startPos > 0) {
                    if (isUseRange == 0) {
                        streamSkip(is, startPos);
                    }
                    fos = new FileOutputStream(desFile, true);
                } else {
                    // Without a resume point the file is opened in overwrite mode, so any earlier
                    // content is discarded.
                    fos = new FileOutputStream(desFile);
                }

                while (-1 != (realLen = is.read(buffer))) {
                    downloadByteCount += realLen;
                    // Traffic is reported once at least 262,144 bytes have built up, then the
                    // tally restarts; whatever remains below that is reported after the loop.
                    if(downloadByteCount >= 256 * 1024) {
                        DownloadTrafficCounter.addTraffic(downloadByteCount);
                        downloadByteCount = 0;
                    }
                    fos.write(buffer, 0, realLen);
                }

                fos.flush();
                if(downloadByteCount > 0) {
                    DownloadTrafficCounter.addTraffic(downloadByteCount);
                }
                // ret becomes true only after the full read and the flush; after an IOException it
                // stays false, and bytes already written stay in desFile.
                ret = true;
                log.d("下载文件成功!");

            } catch (IOException e) {
                e.printStackTrace();
                log.e("下载文件出现异常!code1");
            } finally {
                // Closing the input is in its own try, so a failure there does not stop fos from
                // being closed below.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (body != null) {
                        body.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (null != fos) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
            log.d("下载文件出现异常!code2");
        }
        return false;
    }

    /**
     *强制跳过指定字节
     * */
    private static void streamSkip(InputStream inputStream, long skipSize) throws IOException {
        // skip may return fewer bytes than requested, so the loop runs until the whole count is
        // consumed. skip returns 0 at the end of the stream, so a read then tells the end apart.
        while (skipSize > 0) {
            // For example, skipping 5,000 bytes may take steps of 2,048, 2,048 and 904.
            long ret = inputStream.skip(skipSize);
            if (ret == 0) {
                // A successful single-byte read counts as one byte skipped; -1 means end of stream
                // and triggers the EOFException.
                ret = inputStream.read() == -1 ? -1 : 1;
            }
            if (ret == -1) {
                throw new EOFException("streamSkip : unexpected EOF");
            } else {
                skipSize -= ret;
            }
        }
    }

    public static int getNetworkTypeForUpload() {
        // Maps NetUtils APN codes to upload codes: 1 becomes 2G (2), 2 becomes 3G (3), 3 becomes
        // 4G (4), 4 becomes Wi-Fi (1), and any other value becomes 0.
        int netType = NetUtils.getAPNType(SymevoPluginApplication.getInstance().getContext());
        switch (netType) {
            case 1:
                return NETWORK_TYPE_2G;
            case 2:
                return NETWORK_TYPE_3G;
            case 3:
                return NETWORK_TYPE_4G;
            case 4:
                return NETWORK_TYPE_WIFI;
            default:
                return NETWORK_TYPE_UNKNOWN;
        }
    }
    public static void setCurrentNetStatus(int currentNetStatus) {
        CURRENT_NET_STATUS = currentNetStatus;
    }
}
