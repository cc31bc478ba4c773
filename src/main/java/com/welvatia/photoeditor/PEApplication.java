/*
 * Holds process-wide state for the app: screen metrics, scale factors from a fixed 768x1366 design
 * size to the real screen, the app version, and a JSON config with lists derived from it. onCreate
 * stores the singleton, measures the display, computes the scales and then calls loadConfig.
 * loadConfig copies bundled assets into app storage when the version changes and parses the stored
 * config file. getConfigBgs and getConfigComps turn parts of that config into arrays and maps.
 * setmConfig replaces the config and writes it back to the same file, so the next start reads it.
 */
package com.welvatia.photoeditor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import com.welvatia.photoeditor.thirdpart.WeiXinCallBack;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import util.FileUtil;
import util.SharedPreferencesUtil;

public class PEApplication extends Application {

    /**
     * Design-time screen size that layouts are measured against; the scale fields stay at 1 until
     * onCreate divides the real pixel size by these.
     */
    private float mUIWidth = 768;
    private float mUIHeight = 1366;
    private float mXScale = 1;
    private float mYScale = 1;

    /**
     * Set only in onCreate, so getMyApplication returns null if it is called before the
     * application object has been created.
     */
    private static PEApplication peApplication = null;

    private int mWidth;
    private int mHeight;
    private float mDensity;
    private int mXdp;
    private int mYdp;
    private String mVersion = "";

    private JSONObject mConfig;

    private boolean mIsUpdate = false;

    /**
     * Cached results of getConfigBgs and getConfigComps; setmConfig nulls them so they are rebuilt
     * from the new config.
     */
    private JSONObject[] mBgStaticConfig;
    private JSONObject[] mBgDynamicConfig;
    private ArrayList<Map.Entry<String, HashMap<String, JSONObject[]>>> mCompConfig;

    public Tencent mTencent;
    public IWXAPI mWeChatApi;
    public WeiXinCallBack mWeiXinCallBack;
    public Oauth2AccessToken mSinaToken;

    public static PEApplication getMyApplication() { return peApplication; }

    /**
     * Multiplies a design-space width by mXScale and truncates; for example, on a 1080-pixel-wide
     * screen mXScale is 1080/768 = 1.40625, so getRealWidth(100) returns 140.
     */
    public int getRealWidth(int width) { return (int)(width * mXScale); }

    public int getRealHeight(int height) { return (int)(height * mYScale); }

    @Override
    public void onCreate() {

        super.onCreate();
        // Stored before anything else so that code reached from here can already use
        // getMyApplication.
        peApplication = this;

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mWidth = dm.widthPixels;
        mHeight = dm.heightPixels;
        Log.println(Log.DEBUG, getClass().getName(), "weight " + mWidth);
        Log.println(Log.DEBUG, getClass().getName(), "height " + mHeight);
        mDensity = dm.density;
        Log.println(Log.DEBUG, getClass().getName(), "density " + mDensity);
        // Pixel size divided by density gives the size in dp; for example, 1080 px at density 3.0
        // gives 360.
        mXdp = (int)(mWidth / mDensity);
        mYdp = (int)(mHeight / mDensity);
        Log.println(Log.DEBUG, getClass().getName(), "xdp " + mXdp);
        Log.println(Log.DEBUG, getClass().getName(), "ydp " + mYdp);

        Log.println(Log.DEBUG, getClass().getName(), "UIWidth " + mUIWidth);
        Log.println(Log.DEBUG, getClass().getName(), "UIHeight " + mUIHeight);
        // mUIWidth is a float, so this is float division rather than integer division; 1920/1366
        // gives about 1.4056 for the height.
        mXScale = mWidth/mUIWidth;
        mYScale = mHeight/mUIHeight;
        Log.println(Log.DEBUG, getClass().getName(), "XScale " + mXScale);
        Log.println(Log.DEBUG, getClass().getName(), "YScale " + mYScale);

        loadConfig();
    }

    /**
     * Reads the version name, copies the assets into app storage when that version is new, then
     * parses the stored config file. If the config file is missing or unparsable, mConfig falls
     * back to an empty object.
     */
    private void loadConfig() {

        Context context = getApplicationContext();

        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            mVersion = info.versionName;
            // Keeps mVersion non-null so the equals call below cannot fail; if getPackageInfo
            // throws, mVersion keeps its initial empty string.
            if(mVersion == null || mVersion.length() <= 0) mVersion = "";
        }
        catch (Exception e)
        {
            Log.e("package", "Read Package Error", e);
        }

        // The assets are copied only when the stored version differs, so a later start keeps the
        // files (the config saved by setmConfig among them) as they are.
        if (!mVersion.equals(SharedPreferencesUtil.getStringValue(context, PEConfig.DefaultSharedFile, PEConfig.CurrentVersion, ""))) {
            try {
                // The version is recorded only after the copy returns without an IOException, so a
                // failed copy is attempted again on the next start.
                FileUtil.copyAssetDirToFiles(context, "");
                SharedPreferencesUtil.setStringValue(context, PEConfig.DefaultSharedFile, PEConfig.CurrentVersion, mVersion);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {

            FileInputStream fis = openFileInput(PEConfig.ConfigFileName);
            // The whole local file is read in one read call, using available() as its length.
            int length = fis.available();

            byte [] buffer = new byte[length];
            fis.read(buffer);
            fis.close();
            String res = new String(buffer, "UTF-8");
            mConfig = new JSONObject(res);
        }
        catch(Exception e) {

            e.printStackTrace();
            // Falling back to an empty object lets the later opt* lookups return null or empty
            // values instead of failing on a null mConfig.
            mConfig = new JSONObject();
        }

        Log.e("a",mConfig.toString());
    }

    public void downloadApp() {

        // Opens the download URL in an activity that can view it; FLAG_ACTIVITY_NEW_TASK is
        // required because this starts an activity from the application context rather than from
        // an activity.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(PEConfig.AppUrl);
        intent.setData(content_url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

    }

    public int getmWidth() { return mWidth; }

    public int getmHeight() { return mHeight; }

    public float getmDensity() { return mDensity; }

    public String getmVersion() { return mVersion; }

    public JSONObject getmConfig() { return mConfig; }

    public void setmConfig(JSONObject config) {

        // All derived caches are dropped first, so the next getConfigComps call rebuilds from the
        // new config.
        mConfig = null;
        mBgStaticConfig = null;
        mBgDynamicConfig = null;
        mCompConfig = null;

        try {

            String data = config.toString();
            // Parsing the string form again gives mConfig its own object rather than the caller's;
            // the same text is then saved under ConfigFileName, which loadConfig reads on the next
            // start.
            mConfig = new JSONObject(data);
            FileOutputStream fos = openFileOutput(PEConfig.ConfigFileName, Context.MODE_PRIVATE);
            byte [] bt = data.getBytes("UTF-8");
            fos.write(bt);
            fos.close();
        }
        catch (Exception  e) {
            e.printStackTrace();
        }
    }

    private String getAppVersionName() {

        Context context = getApplicationContext();
        String version = "";
        try {

            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            // Reads the version name the same way loadConfig does, returning an empty string when
            // it is missing or the lookup throws.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                    0);
            version = pi.versionName;

            if (version == null || version.length() <= 0) {
                version = "";
            }
        }
        catch (Exception e)
        {
            Log.e("VersionInfo", "Exception", e);
        }
        return version;

    }

    public JSONObject getConfigMainPage() {

        // Returns null when the config has no object under the "mainpage" key.
        return mConfig.optJSONObject(PEConfig.ConfigMainPage);
    }

    public JSONObject[] getConfigBgs(boolean isGif) {

        JSONObject[] bgConfig;

        if(isGif && mBgDynamicConfig != null) {
            return mBgDynamicConfig;
        }

        if(isGif && mBgStaticConfig != null) {
            return mBgStaticConfig;
        }

        bgConfig = new JSONObject[0];
        JSONArray array = mConfig.optJSONArray(PEConfig.ConfigBgs);
        if(array == null) {
            return bgConfig;
        }

        for (int i = 0, len = array.length(); i < len; i++) {

            JSONObject object = array.optJSONObject(i);
            if(object == null) continue;
            // An entry is kept only when its type matches the request. For isGif true and type
            // "gif", the first term is false, so bContinue is false and the entry is used. For
            // isGif true and type "jpg", the first term is true and the second term is also true,
            // so the entry is skipped.
            boolean bContinue = !(isGif && PEConfig.ConfigBgsTypeGif.equals(object.optString(PEConfig.ConfigBgsType, "")));
            bContinue = bContinue && !(!isGif && PEConfig.ConfigBgsTypeJpg.equals(object.optString(PEConfig.ConfigBgsType, "")));
            if(bContinue)
                continue;

            // Copies the entry's data array in order; slots whose element is not a JSON object
            // become null.
            JSONArray bgArray = object.optJSONArray(PEConfig.ConfigData);
            bgConfig = new JSONObject[bgArray.length()];
            for(int j = 0, jLen = bgArray.length(); j < jLen; j++) {

                bgConfig[j] = bgArray.optJSONObject(j);
            }
            // Only the first matching entry is used; later entries of the same type are ignored.
            break;
        }

        if(isGif && mBgDynamicConfig != null) {
            mBgDynamicConfig = bgConfig;
        }

        if(isGif && mBgStaticConfig != null) {
            mBgStaticConfig = bgConfig;
        }

        return bgConfig;
    }



    public ArrayList<Map.Entry<String, HashMap<String, JSONObject[]>>> getConfigComps() {

        // Once built, the list is reused until setmConfig clears it.
        if(mCompConfig != null) {

            return mCompConfig;
        }

        mCompConfig = new ArrayList<Map.Entry<String, HashMap<String, JSONObject[]>>>();
        JSONArray compArray = mConfig.optJSONArray(PEConfig.ConfigComps);
        if(compArray == null) {
            return  mCompConfig;
        }

        for (int i = 0, iLen = compArray.length(); i < iLen; i++) {

            JSONObject compObj = compArray.optJSONObject(i);
            // optString yields an empty string when pkg is absent, so entries without a package
            // name are dropped.
            String pkg = compObj.optString(PEConfig.ConfigCompsPkg);
            if(pkg.equals(""))
                continue;


            JSONArray grpsArray = compObj.optJSONArray(PEConfig.ConfigData);
            if(grpsArray == null || grpsArray.length() <= 0 )
                continue;

            HashMap<String, JSONObject[]> grpsHashMap = new HashMap<String, JSONObject[]>();
            // The entry is added before its groups are filled, so a package whose groups are all
            // skipped still appears, with an empty map.
            Map.Entry<String, HashMap<String, JSONObject[]>> item = new AbstractMap.SimpleEntry<String, HashMap<String, JSONObject[]>>(pkg, grpsHashMap);
            mCompConfig.add(item);

            for (int j = 0, jLen = grpsArray.length(); j < jLen; j++) {

                // a group is either a bare array of images or an object with a group name and data
                JSONArray compsArray = grpsArray.opt(j) instanceof JSONArray ? grpsArray.optJSONArray(j) : null;
                String grp = "";
                // The group name is assigned inside the condition. An object group with an empty
                // or missing grp leaves compsArray null and is skipped. A bare array keeps grp as
                // "".
                if(grpsArray.opt(j) instanceof JSONObject && !(grp = ((JSONObject)grpsArray.opt(j)).optString(PEConfig.ConfigCompsGrp)).equals("")) {

                    compsArray = ((JSONObject)grpsArray.opt(j)).optJSONArray(PEConfig.ConfigData);
                }

                if(compsArray == null)
                    continue;

                JSONObject[] compObjects = new JSONObject[compsArray.length()];
                for(int k = 0, kLen = compsArray.length(); k < kLen; k++) {

                    compObjects[k] = compsArray.optJSONObject(k);
                }
                // Groups with the same name overwrite earlier ones in the map; for example, two
                // bare arrays both go under "" and only the last one remains.
                grpsHashMap.put(grp, compObjects);
            }

        }


        return  mCompConfig;

    }


}
