/*
 * Collects the app's constants: server URLs built from one base address, key names used inside the
 * config JSON, preference and key strings, local file names and paths, editor mode codes, and GIF
 * limits. Its static helpers turn a config entry's name, suffix and path fields into local file
 * names and download URLs. encodeFileName percent-encodes each path segment before it is appended
 * to the server base.
 */
package com.welvatia.photoeditor;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PEConfig {
    public final static String AppName = "PictureEditor";
    public final static int LoadAlbumNumberOnce = 1;
    // https Server; the system property photoeditor.server points runs at another one
    public final static String Server = System.getProperty("photoeditor.server", "https://203.0.113.10:8000/");
    /**
     * These URLs are appended directly to Server, which ends with a slash, so no separator is
     * added here.
     */
    public final static String ConfigUrl = Server + "res/config.json";
    public final static String VersionUrl = Server + "version?suffix=apk";
    public final static String AppUrl = Server + "download" + "?suffix=apk";

    /**
     * Name of the config file in the app's private files directory; PEApplication reads and writes
     * it.
     */
    public final static String ConfigFileName = "config.json";
    public final static String VersionTag = "version";
    public final static String ImageTag = "image";
    public final static String ConfigTag = "config";
    public final static String DefaultSharedFile = "DefaultSharedPreferences";
    public final static String CurrentVersion = "Version";

    /**
     * Keys looked up in the config JSON: mainpage holds an object, bgs and comps hold arrays of
     * entries, and each entry keeps its items under data.
     */
    public final static String ConfigMainPage = "mainpage";
    public final static String ConfigBgs = "bgs";
    public final static String ConfigBgsType = "type";
    public final static String ConfigBgsTypeGif = "gif";
    public final static String ConfigBgsTypeJpg = "jpg";
    public final static String ConfigComps = "comps";
    public final static String ConfigCompsPkg = "pkg";
    public final static String ConfigCompsGrp = "grp";

    public final static String ConfigData = "data";
    public final static String ConfigObjId = "id";
    public final static String ConfigObjName = "name";
    public final static String ConfigObjSuffix = "suffix";
    public final static String ConfigObjVersion = "version";
    public final static String ConfigObjImgPath = "image_path";
    public final static String ConfigObjThumbPath = "thumb_path";
    public final static String ConfigObjFeature = "feature";

    /**
     * Prefixes that keep thumbnail and full-image copies of the same entry under different local
     * names.
     */
    public final static String ConfigThumbsPrefix = "t_";
    public final static String ConfigImgsPrefix = "i_";

    // View
    public final static String CenterWidth = "CenterWidth";
    public final static String CenterHeight = "CenterHeight";
    public final static String SinaAppKey = "YOUR_SINA_APP_KEY";
    public final static String TencentAppId = "YOUR_TENCENT_APP_ID";
    public final static String WeChatAppId = "YOUR_WECHAT_APP_ID";
    public static final String IsLoadedMainActivity = "IsLoadedMainActivity";


    /**
     * Six distinct int codes, 1 to 6, one for each editor screen.
     */
    public static final int OpenTailor = 0x01;
    public static final int OpenTextEditor = 0x02;
    public static final int OpenPainter = 0x03;
    public static final int OpenGifPreview  = 0x04;
    public static final int OpenTransparent = 0x05;
    public static final int OpenSticker = 0x06;

    // back picture
    public static final String BackFile = "BackFile";
    public static final String BackPictureRotation = "BackPictureRotation";
    public static final String BackPictureTraslateX = "BackPictureTraslateX";
    public static final String BackPictureTraslateY = "BackPictureTraslateY";
    public static final String BackPictureScale = "BackPictureScale";
    public static final String ImagePath = "ImagePath";

    // editor setting
    public static final String EditorNextIds = "NextIds";
    public static final String EditorTempCompNumbers = "CompNumbers";
    public static final String EditorCompTempleteName = "Comp";
    public static final String EditorTextTempleteFileName = "Text";
    public static final String TextCompTag = "TextCompTag";
    //new editor
    public static final String IsNewEditor = "IsNewEditor";
    // Paint
    public static final String TempBackPictureFileName = "TempPicture.jpg";
    public static final String CompFile = "CompFile";
    public static final String IsRefreshBackPicture = "IsRefreshBackPicture";
    public static final String TextViewAttr = "TextViewAttr";
    public static final String TempGifFileName = "TempGif.gif";
    /**
     * Absolute path on external storage, unlike the temp file names above, which carry no
     * directory.
     */
    public static final String GifFileName = "/sdcard/Pictures/Gif.gif";
    public static final String UnfinishedPicture = "UnfinishedPicture.png";
    public static final String TempPaintPng = "TempPaint";
    /**
     * 250 * 1000 = 250,000 pixels.
     */
    public static final int MaxGifPixels = 250 * 1000;
    public static final int MaxGifFrameNumbers = 8;
    // GifShow
    public static final String JPEGFilePath = "/sdcard/Pictures/";
    public static final String GifPreviewFiles = "PreviewFiles";
    public static final String GifPreviewDeleteFile = "PreviewDeleteFile";
    public static final String GifPreviewPosition = "Position";
    public static final String IsLoadText = "IsLoadText";
    public static final String MainPageFile = "mainpage.jpg";

    public static final String HBKeySharedFilePath = "HBKeySharedFilePath";
    public static final String HBKeySharedShareId = "HBKeySharedShareId";
    public static final String CameraFlashMode = "FlashMode";
    public static final String CameraMediaBucketName = "Camera";



    /**
     * Joins the prefix, name and suffix with nothing in between; for example, name "star" and
     * suffix ".png" give "t_star.png". A missing field adds an empty string.
     */
    public static String getThumbFileName(JSONObject object) {
        return ConfigThumbsPrefix + object.optString(ConfigObjName) + object.optString(ConfigObjSuffix);
    }

    public static String getImageFileName(JSONObject object) {
        return ConfigImgsPrefix + object.optString(ConfigObjName) + object.optString(ConfigObjSuffix);
    }

    /**
     * Appends the encoded image_path to Server; for example, the path "bg/my pic.jpg" becomes
     * Server + "bg/my%20pic.jpg".
     */
    public static String getImageURL(JSONObject object) {
        return Server + encodeFileName(object.optString(ConfigObjImgPath));
    }

    public static String getThumbURL(JSONObject object) {

        return Server + encodeFileName(object.optString(ConfigObjThumbPath));
    }

    // URL-encodes each path segment, keeping the slashes and using %20 for spaces
    public static String encodeFileName(String fileName) {

        // split drops trailing empty strings, so "a/b/" becomes "a/b". A leading slash survives
        // because "/a" splits into "" and "a".
        String[] array = fileName.split("/");
        String str = "";
        for (int i = 0, len = array.length; i < len; i++) {

            // The single-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into "+". The replace runs over the whole accumulated string, turning each
            // "+" into "%20"; a literal "+" in a name was already encoded as "%2B", so it is not
            // affected.
            str = (str + URLEncoder.encode(array[i])).replace("+","%20");
            if(i != array.length - 1) str += "/";
        }
        return str;
    }

    public static String getFileName(JSONObject object) {

        return object.optString(ConfigObjName) + object.optString(ConfigObjSuffix);
    }
}
