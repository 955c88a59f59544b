/*
 * Keeps a persisted registry of model data entries, each identified by a SharedPreferences key.
 * The static list is rebuilt from the stored JSON by parseModelDataJson and written back by
 * buildModeDatelListJson. checkModelDataList chains the two: it reloads, adds the key if it is
 * new, then saves.
 */
package com.autonavi.socolsdk.business;

import android.content.Context;

import com.autonavi.socolsdk.utils.LocalConfig;
import com.autonavi.socolsdk.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelDataConfig {
    public static List<ModelData> mModelDataList = new ArrayList<>();

    /**解析 SP中所有模型数据的JSON*/
    public static boolean parseModelDataJson(Context context){
        boolean ret = false;
        // Clearing first means the list reflects only what is stored. If parsing fails partway,
        // the list keeps the entries read so far and the method returns false.
        mModelDataList.clear();
        String modelDataListJson = LocalConfig.getModelDataListJson(context);
        // An empty stored string skips parsing. The list stays empty and the method returns false.
        if (!modelDataListJson.isEmpty()){
            try {
                JSONObject json = ToolUtils.getJSONObject(modelDataListJson);
                JSONArray modelDataListArray = new JSONArray(json.getString("modelDataList"));
                for (int i = 0; i < modelDataListArray.length(); i++) {
                    JSONObject modelData = ToolUtils.getJSONObject(modelDataListArray.get(i).toString());
                    mModelDataList.add(new ModelData(modelData.getString("key")));
                }
                ret = true;

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        return ret;
    }

    /**构建模型数据的JSON*/
    public static void buildModeDatelListJson(Context context){
        try {
            JSONObject jsonObjectRet = new JSONObject();
            JSONArray jsonArrayRet = new JSONArray();
            for (ModelData modelData : mModelDataList) {
                JSONObject jsonData = new JSONObject();
                jsonData.put("key",modelData.mSPKey);
                jsonArrayRet.put(jsonData);
            }
            jsonObjectRet.put("modelDataList",jsonArrayRet);
            LocalConfig.setModelDataListJson(context,jsonObjectRet.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The in-memory list is replaced by the stored one before checking. A key already present is
     * not added again, though the list is still rewritten.
     */
    public static void checkModelDataList(Context context,String spKey){
        parseModelDataJson(context);
        if (mModelDataList.size() == 0){
            mModelDataList.add(new ModelData(spKey));
        } else{
            boolean isAdd = true;
            for (ModelData modelData : mModelDataList) {
                if (modelData.mSPKey.equals(spKey)){
                    isAdd = false;
                }
            }
            if (isAdd){
                mModelDataList.add(new ModelData(spKey));
            }
        }
        // Saves even when nothing was added, so the stored JSON always matches the list just
        // parsed.
        buildModeDatelListJson(context);

    }

    /** 模型数据*/
    public static class ModelData{

        public String mSPKey;
        public String mModelConfigFile;

        public ModelData(String spKey) {
            mSPKey = spKey;
            // The config file name is the key plus ".txt", e.g. key "abc" gives "abc.txt".
            mModelConfigFile = mSPKey + ".txt";
        }
    }
}
