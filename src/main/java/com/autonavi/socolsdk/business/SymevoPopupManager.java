/*
 * Holds image-upload tasks until the user's upload choice is known, with every step running under
 * the singleton's lock. Both the choice state and the task buffer live in LocalConfig as
 * #-separated strings. An incoming task is checked, appended to the buffer, and then
 * checkPopupState either releases it, drops it or asks for a popup. When the answer is stored
 * through setUploadPictureCode and setUploadPictureLostTime, inTaskPopUpCallBack settles whatever
 * is still buffered.
 */
package com.autonavi.socolsdk.business;

import android.content.Context;
import android.text.TextUtils;

import com.autonavi.plugin.impl.SymevoPluginApplication;
import com.autonavi.socolsdk.Interface.IServiceCallback;
import com.autonavi.socolsdk.log.Logger;
import com.autonavi.socolsdk.utils.LocalConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上传图片授权弹窗管理
 * 状态(LocalConfig, 默认3#255#0#1#): 用户选择#不允许的次数#选择的时间#第四项原样保留#
 * 用户选择: 1-一直允许, 2-不允许, 3-仅本次允许(默认, 每次都要询问)
 * 任务缓存(LocalConfig): 等待用户选择的任务, 以#分隔
 */
public class SymevoPopupManager {
    private static final Logger log = Logger.getLogger("SymevoPopupManager");
    private static final int CODE_ALWAYS_ALLOW = 1;
    private static final int CODE_DENY = 2;
    private static final int CODE_ALLOW_ONCE = 3;
    private static final int INDEX_CODE = 0;
    private static final int INDEX_COUNT = 1;
    private static final int INDEX_TIME = 2;
    /**
     * Created lazily in getInstance under the class lock; all instance methods synchronize on it,
     * so reads and writes of the stored state cannot interleave within this process.
     */
    private static SymevoPopupManager mInstance;

    public static synchronized SymevoPopupManager getInstance() {
        if (mInstance == null) {
            mInstance = new SymevoPopupManager();
        }
        return mInstance;
    }

    /**
     * 用户选择了不允许上传图片时, 不再注册和启动
     */
    public synchronized boolean isNeedSymevoRegisterPhoneClose() {
        boolean close = getCode() == CODE_DENY;
        log.i("isNeedSymevoRegisterPhoneClose:" + close);
        return close;
    }

    /**
     * Auto下发任务: 有效的任务先放入缓存; 已有一次询问未得到答复时不重复询问
     */
    public synchronized void symevoInputTaskCheckPopupState(String message) {
        try {
            JSONArray matchResult = new JSONObject(message).getJSONArray("matchResult");
            if (matchResult.length() == 0) {
                log.i("任务中没有matchResult, 忽略");
                return;
            }
        } catch (Exception e) {
            log.i("任务解析异常, 忽略:" + message);
            return;
        }
        // join rebuilds the buffer with every non-empty task followed by '#', and the new message
        // is appended, e.g. {"a","b"} plus "c" is stored as "a#b#c#".
        LocalConfig.setUploadPictureRequestResultTaskBuffer(join(LocalConfig.getUploadPictureRequestResultTaskBuffer()) + message + "#");
        // An ask counts as pending when the last notify time is later than the stored choice time,
        // e.g. notified at 5000 with a choice stored at 3000; a choice stored after the notify
        // ends the wait.
        boolean isAsking = LocalConfig.getLastNotifyAutoUpPicTime() > Long.parseLong(getState()[INDEX_TIME]);
        checkPopupState(!isAsking);
    }

    /**
     * 开始工作时处理缓存中的任务, 需要时重新询问(上次运行的询问视为丢失)
     */
    public synchronized void symevoWorkStartCheckPopupState() {
        checkPopupState(true);
    }

    public synchronized void setUploadPictureCode(Context context, int code) {
        setState(context, INDEX_CODE, String.valueOf(code));
    }

    public synchronized void setUploadPictureCount(Context context, int count) {
        setState(context, INDEX_COUNT, String.valueOf(count));
    }

    public synchronized void setUploadPictureLostTime(Context context, long time) {
        setState(context, INDEX_TIME, String.valueOf(time));
    }

    /**
     * Auto返回用户选择后处理缓存中的任务: 允许(一直/仅本次)则交出, 不允许则丢弃, 其他值保留
     */
    public synchronized void inTaskPopUpCallBack() {
        int code = getCode();
        // Allow-once also releases the buffer, but code 3 stays stored, so the next buffered task
        // makes checkPopupState ask again.
        if (code == CODE_ALWAYS_ALLOW || code == CODE_ALLOW_ONCE) {
            releaseTasks();
        } else if (code == CODE_DENY) {
            dropTasks();
        } else {
            log.i("未知的用户选择:" + code + ", 任务保留");
        }
    }

    private void checkPopupState(boolean canAsk) {
        // An empty buffer means there is nothing to decide, so no popup is ever requested without
        // a task.
        if (TextUtils.isEmpty(join(LocalConfig.getUploadPictureRequestResultTaskBuffer()))) {
            return;
        }
        int code = getCode();
        if (code == CODE_ALWAYS_ALLOW) {
            releaseTasks();
        } else if (code == CODE_DENY) {
            dropTasks();
        } else if (canAsk) {
            log.i("通知Auto弹窗询问是否允许上传图片");
            // The notify time is stored before asking; until a later choice time is saved,
            // symevoInputTaskCheckPopupState treats this ask as pending and does not ask again.
            LocalConfig.setNotifyAutoUpPicTime(getContext(), System.currentTimeMillis());
            IServiceCallback callback = new SettingCallback();
            callback.onPictureUpload();
        } else {
            log.i("已询问Auto, 等待用户选择");
        }
    }

    /**
     * 引擎没有接收任务的接口, 允许上传的任务记录日志后移出缓存
     */
    private void releaseTasks() {
        for (String task : LocalConfig.getUploadPictureRequestResultTaskBuffer()) {
            if (!TextUtils.isEmpty(task)) {
                log.i("允许上传图片, 任务:" + task);
            }
        }
        // Clearing the buffer after the loop keeps each released task from being logged twice.
        LocalConfig.setUploadPictureRequestResultTaskBuffer("");
    }

    private void dropTasks() {
        log.i("不允许上传图片, 丢弃缓存的任务");
        LocalConfig.setUploadPictureRequestResultTaskBuffer("");
    }

    /**
     * Empty entries are left out and every kept entry ends in '#', e.g. {"a","","b"} gives "a#b#".
     */
    private String join(String[] fields) {
        StringBuilder builder = new StringBuilder();
        for (String field : fields) {
            if (!TextUtils.isEmpty(field)) {
                builder.append(field).append('#');
            }
        }
        return builder.toString();
    }

    private int getCode() {
        // Field 0 of the state holds the choice code as decimal text.
        return Integer.parseInt(getState()[INDEX_CODE]);
    }

    private String[] getState() {
        // split("#") drops trailing empty strings, so "3#255#0#1#" yields four fields.
        return LocalConfig.getUploadPictureRequestResultState().split("#");
    }

    private void setState(Context context, int index, String value) {
        String[] state = getState();
        // Indexes 0 to 2 require the stored state to have at least three fields; only the field at
        // index is replaced and the rest are written back unchanged.
        state[index] = value;
        LocalConfig.setUploadPictureRequestResultState(context, join(state));
    }

    private Context getContext() {
        return SymevoPluginApplication.getInstance().getContext();
    }
}
