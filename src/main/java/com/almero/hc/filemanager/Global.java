/*
 * Holds the process-wide state of a file manager, created once per process. onCreate decodes the
 * per-extension file icons and a few drawables into memory. It then reads the OTG and MTP feature
 * flags from resources and clears them for device models on fixed lists, and builds the shared
 * managers that activities fetch through the getters. The same object offers icon lookup by
 * extension, new-name validation, emoji detection, a one-shot backup of search results and a
 * recursive size check. isValidName and checkFileSize use mtpManager, and getFeature reads flags
 * that onCreate sets, so these give meaningful results only after onCreate has run.
 */
package com.almero.hc.filemanager;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.mtp.MtpObjectInfo;
import android.os.Build;

import com.almero.hc.filemanager.mtphost.MtpManager;
import com.almero.hc.filemanager.search.engine.CacheManager;
import com.almero.hc.filemanager.search.engine.CopyManager;
import com.almero.hc.filemanager.search.engine.FileItem;
import com.almero.hc.filemanager.search.engine.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Global extends Application {

    public static final boolean DEBUG = true;
    public static final String TAG = "Filemanager";
    /**
     * Result codes from isValidName; all are negative, so 0 alone means the name is acceptable.
     * INCLUDE_EMOJI is not produced by isValidName.
     */
    public static final int ZERO_LENGTH = -1;
    public static final int ONLY_DOT = -2;
    public static final int START_DOT = -3;
    public static final int FINISH_DOT = -4;
    public static final int ALEADY_EXIST = -5;
    public static final int INCLUDE_EMOJI = -6;

    /**
     * Valid indices for getFeature; any other index yields false.
     */
    public static final int FEATURE_INDEX_OTG_STORAGE = 0;
    public static final int FEATURE_INDEX_MTP_STORAGE = 1;
    public static final int FEATURE_INDEX_OTG_STG_POPUP = 2;

    public static final int RESULT_FINGERPRINT_VERIFY_OK = 31;
    public static final int RESULT_FINGERPRINT_ENROL_OK = 32;
    public static final int RESULT_FINGERPRINT_ADD_ENROL_OK = 33;
    public static final int RESULT_FINGERPRINT_CANCEL_FROM_LOCK = 100;
    public static final int RESULT_FINGERPRINT_OTHER_APP_FINGERSCAN_FAIL = 101;
    public static final int RESULT_FINGERPRINT_NOTI_START = 102;

    /**
     * Static feature flags; they read false until onCreate assigns them.
     */
    private static boolean FEATURE_OTG_STORAGE = false;
    private static boolean FEATURE_MTP_STORAGE = false;
    
    /**
     * Stays false, because isOtgStgPopup always returns false.
     */
    private static boolean FEATURE_OTG_STG_POPUP = false;
    public static final int ADD_SHORTCUT_MAX = 100;

    /**
     * True on API level 19 and later.
     */
    public static final boolean isKitKat = Build.VERSION.SDK_INT >= 19;

    /**
     * Decoded on its own from the "default" entry, so it is a separate bitmap from the one in
     * FileIconList. finalizePreloadIcon does not recycle it. It is returned when no extension
     * matches.
     */
    private Bitmap mDefaultIcon = null;

    /**
     * Parallel to thumbRes: slot i holds the decoded bitmap of thumbRes[i].
     */
    private Bitmap[] FileIconList = null;
    /**
     * Lookup takes the first case-insensitive match, so order decides duplicates. "m4a" appears
     * twice and always resolves to file_icon_m4a, never the later audio entry. The trailing ""
     * entry gives an empty extension the default icon, and keys such as "video" or "audio" can be
     * looked up directly.
     */
    private static ThumbnailRes[] thumbRes = { new ThumbnailRes("png",R.drawable.file_icon_png),
            new ThumbnailRes("jpg",R.drawable.file_icon_jpg),            
            new ThumbnailRes("jpeg",R.drawable.file_icon_jpg),
            new ThumbnailRes("gif",R.drawable.file_icon_gif),
            new ThumbnailRes("bmp",R.drawable.file_icon_bmp),
            new ThumbnailRes("tif",R.drawable.file_icon_tif),
            new ThumbnailRes("tiff",R.drawable.file_icon_tiff),            
            new ThumbnailRes("zip",R.drawable.file_icon_zip),          
            new ThumbnailRes("3gp",R.drawable.file_icon_3gp),           
            new ThumbnailRes("acc",R.drawable.file_icon_acc),          
            new ThumbnailRes("apk",R.drawable.file_icon_apk),
            new ThumbnailRes("doc",R.drawable.file_icon_doc),
          new ThumbnailRes("docx",R.drawable.file_icon_docx),
            new ThumbnailRes("flac",R.drawable.file_icon_flac),
            new ThumbnailRes("hwp",R.drawable.file_icon_hwp),          
            new ThumbnailRes("imy",R.drawable.file_icon_imy),
            new ThumbnailRes("mid",R.drawable.file_icon_mid),
            new ThumbnailRes("mp3",R.drawable.file_icon_mp3),
            new ThumbnailRes("mp4",R.drawable.file_icon_mp4),
            new ThumbnailRes("m4a",R.drawable.file_icon_m4a),
            new ThumbnailRes("mxmf",R.drawable.file_icon_mxmf),
            new ThumbnailRes("ogg",R.drawable.file_icon_ogg),
            new ThumbnailRes("ota",R.drawable.file_icon_ota),
            new ThumbnailRes("pdf",R.drawable.file_icon_pdf),
            new ThumbnailRes("ppt",R.drawable.file_icon_ppt),
            new ThumbnailRes("pptx",R.drawable.file_icon_pptx),            
            new ThumbnailRes("rtf",R.drawable.file_icon_rtf),
            new ThumbnailRes("rtttl",R.drawable.file_icon_rtttl),
            new ThumbnailRes("rtx",R.drawable.file_icon_rtx),
            new ThumbnailRes("ts",R.drawable.file_icon_ts),
            new ThumbnailRes("txt",R.drawable.file_icon_txt),
            new ThumbnailRes("wav",R.drawable.file_icon_wav),
            new ThumbnailRes("webm",R.drawable.file_icon_webm),         
            new ThumbnailRes("xls",R.drawable.file_icon_xls),
            new ThumbnailRes("xlsx",R.drawable.file_icon_xlsx),
            new ThumbnailRes("xmf",R.drawable.file_icon_xmf),           
            new ThumbnailRes("avi",R.drawable.file_icon_avi),           
            new ThumbnailRes("mkv",R.drawable.file_icon_mkv),           
            new ThumbnailRes("skm",R.drawable.file_icon_skm),          
            new ThumbnailRes("wmv",R.drawable.file_icon_wmv),           
            new ThumbnailRes("default",R.drawable.file_icon_default),
        	new ThumbnailRes("frame",R.drawable.frame_thumb_default),
        	new ThumbnailRes("dhf",R.drawable.file_icon_dhf),
        	new ThumbnailRes("psf",R.drawable.file_icon_psf),
            new ThumbnailRes("video",R.drawable.file_icon_video),
            new ThumbnailRes("divx",R.drawable.file_icon_video),
            new ThumbnailRes("k3g",R.drawable.file_icon_video),
            new ThumbnailRes("flv",R.drawable.file_icon_video),
            new ThumbnailRes("3GPP",R.drawable.file_icon_video),
            new ThumbnailRes("3G2",R.drawable.file_icon_video),
            new ThumbnailRes("3GPP2",R.drawable.file_icon_video),
            new ThumbnailRes("asf",R.drawable.file_icon_video),
            new ThumbnailRes("MPEG",R.drawable.file_icon_video),
            new ThumbnailRes("MPG",R.drawable.file_icon_video),  
            new ThumbnailRes("audio",R.drawable.file_icon_audio),
            new ThumbnailRes("aac",R.drawable.file_icon_audio),       
            new ThumbnailRes("AMR",R.drawable.file_icon_audio),        
            new ThumbnailRes("AWB",R.drawable.file_icon_audio),
            new ThumbnailRes("QCP",R.drawable.file_icon_audio),
            new ThumbnailRes("MKA",R.drawable.file_icon_audio),
            new ThumbnailRes("3GPA",R.drawable.file_icon_audio),       
            new ThumbnailRes("AC3",R.drawable.file_icon_audio),        
            new ThumbnailRes("EC3",R.drawable.file_icon_audio),        
            new ThumbnailRes("DTS",R.drawable.file_icon_audio),        
            new ThumbnailRes("DTSHD",R.drawable.file_icon_audio),        
            new ThumbnailRes("CPT",R.drawable.file_icon_audio),        
            new ThumbnailRes("DCF",R.drawable.file_icon_audio),
            new ThumbnailRes("AK3G",R.drawable.file_icon_audio),       
            new ThumbnailRes("midi",R.drawable.file_icon_audio),        
            new ThumbnailRes("SMF",R.drawable.file_icon_audio),        
            new ThumbnailRes("WMA",R.drawable.file_icon_audio),        
            new ThumbnailRes("SPMID",R.drawable.file_icon_audio),
            new ThumbnailRes("m4a",R.drawable.file_icon_audio),
            new ThumbnailRes("",R.drawable.file_icon_default)
    };

    /**
     * Parallel to DrawableResList, filled by initPreloadDrawable.
     */
    private Drawable[] DrawableList = null;
    private static int[] DrawableResList = { R.drawable.actionbar_icon_addbookmark_b,
            R.drawable.actionbar_icon_addbookmark_w };

    /**
     * Compared by exact, case-sensitive equality with Build.MODEL; a match turns OTG off even when
     * the resource enables it.
     */
    private static String[] NoOTG_ModelList = {
            "IM-A800S",
            "IM-A810S",
            "IM-A810K",
            "IM-A820L"
    };

    /**
     * Same rule as the OTG list, applied to the MTP flag.
     */
    private static String[] NoMTP_ModelList = {
            "IM-A880S",
            "IM-A870S",
            "IM-A870K",
            "IM-A870L",
            "IM-A860S",
            "IM-A860K",
            "IM-A860L",
            "IM-A850S",
            "IM-A850K",
            "IM-A850L"
    };

    /**
     * Code points of the Basic Multilingual Plane that hasEmoji treats as emoji, in addition to
     * every supplementary code point. They are searched linearly.
     */
    private static int[] emojiIcons = {
        169, 174, 8252, 8265, 8482, 8505, 8600, 8601,
        8617, 8618, 8986, 8987, 9193, 9194, 9195, 9196,
        9200, 9203, 9410, 9642, 9643, 9723, 9724, 9725,
        9726, 9728, 9729, 9745, 9748, 9749, 9757, 9786,
        9800, 9801, 9802, 9803, 9804, 9805, 9806, 9807,
        9808, 9809, 9810, 9811, 9830, 9832, 9851, 9855,
        9875, 9888, 9889, 9898, 9899, 9917, 9918, 9924,
        9925, 9934, 9940, 9962, 9970, 9971, 9973, 9978,
        9981, 9986, 9989, 9992, 9993, 9994, 9995, 9996,
        9999, 10002, 10004, 10006, 10024, 10035, 10036, 10052,
        10055, 10060, 10062, 10067, 10068, 10069, 10071, 10084,
        10133, 10134, 10135, 10145, 10160, 10175, 10548, 10549,
        11013, 11014, 11015, 11035, 11036, 11088, 11093, 12336,
        12349, 12951, 12953
    };

    /**
     * All created in onCreate; null before it runs.
     */
    private FileManager fileManager;
    private CacheManager mCacheManager;
    private SettingDB settingDB;
    private BackupSearchList backupSearchList;
    private CopyManager mCopyManager;
    private MtpManager mtpManager;
    private boolean mIsMainViewActive;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate() {
        System.out.println("Application:onCreate");
        super.onCreate();
        // Icons are decoded eagerly here so that getFileIconBitmap never decodes during list
        // rendering.
        initPreloadIcon();
        initPreloadDrawable();

        // The resource value is the upper bound: the model check below can only turn a flag off,
        // never on.
        FEATURE_OTG_STORAGE = getApplicationContext().getResources().getBoolean(
                R.bool.otg_storage);
        FEATURE_MTP_STORAGE = getApplicationContext().getResources().getBoolean(
                R.bool.mtp_storage);

        if (FEATURE_OTG_STORAGE) {
            if (isUnsupportedOTG()) {
                FEATURE_OTG_STORAGE = false;
            }
        }

        if (FEATURE_MTP_STORAGE) {
            if (isUnsupportedMTP()) {
                FEATURE_MTP_STORAGE = false;
            }
        }

        FEATURE_OTG_STG_POPUP = isOtgStgPopup();

        // mtpManager must exist before any isValidName or checkFileSize call, since both
        // dereference it.
        settingDB = new SettingDB(getApplicationContext());
        fileManager = new FileManager(this);
        backupSearchList = new BackupSearchList();
        mtpManager = new MtpManager(this);
        mCacheManager = new CacheManager(this);
        // Kept as a singleton; onTerminate frees it and getCopyManager reacquires it.
        mCopyManager = CopyManager.getInstance(this);
    }

    @Override
    public void onTerminate() {
        if(mCopyManager != null) {
            // The field is nulled as well, so a later getCopyManager call fetches a new instance
            // instead of reusing the freed one.
            mCopyManager.freeInstance();
            mCopyManager = null;
        }
        super.onTerminate();
    }

    private boolean isOtgStgPopup() {
        return false;
    }

    /**
     * Replaces the current MtpManager; the previous instance is not released here.
     */
    public void createMtpManager(){
        mtpManager = new MtpManager(this);
    }
    /**
     * Example: getFeature(FEATURE_INDEX_MTP_STORAGE) returns the MTP flag as adjusted by the model
     * list; getFeature(7) returns false.
     */
    public static boolean getFeature(int index) {
        if (index == FEATURE_INDEX_OTG_STORAGE) {
            return FEATURE_OTG_STORAGE;
        } else if(index == FEATURE_INDEX_MTP_STORAGE){
            return FEATURE_MTP_STORAGE;
        }
        else if (index == FEATURE_INDEX_OTG_STG_POPUP) {
            return FEATURE_OTG_STG_POPUP;
        } else {
            return false;
        }
    }

    /**
     * Pairs a file extension key with the drawable resource used as its icon.
     */
    private static class ThumbnailRes {
        String mExt;
        int mResID;

        public ThumbnailRes(String ext, int resID) {
            mExt = ext;
            mResID = resID;
        }
    }

    private void initPreloadIcon() {
        // Recycles any earlier bitmaps first, so calling this again does not leave the old set
        // behind.
        finalizePreloadIcon();
        FileIconList = new Bitmap[thumbRes.length];
        for (int i = 0; i < thumbRes.length; i++) {
            // Every entry is decoded, including duplicates that share one resource, so the table
            // index always maps straight to the bitmap index.
            FileIconList[i] = BitmapFactory.decodeResource(getResources(), thumbRes[i].mResID);
            if (thumbRes[i].mExt.equals("default")) {
                mDefaultIcon = BitmapFactory.decodeResource(getResources(), thumbRes[i].mResID);
            }
        }
    }

    public Bitmap getFileIconBitmap(String fileExt, FileItem item) {
        // A null extension yields null rather than the default icon.
        if(fileExt == null) {
            return null;
        }

        if(item != null) {
            // The mime type can override the extension. Example: ext "mp4" with mime "audio/mp4"
            // becomes "m4a" and gets file_icon_m4a. Ext "dcf" with mime "video/3gpp" becomes
            // "3gpp" and matches the "3GPP" video entry instead of the "DCF" audio one.
            String mimeType = item.getMimeType(this);
            if(mimeType.equalsIgnoreCase("audio/mp4")){
                fileExt = "m4a";
            } else if(fileExt.equalsIgnoreCase("dcf") && mimeType.equalsIgnoreCase("video/3gpp")){
                fileExt = "3gpp";
            }
        }

        int i;
        // Linear, case-insensitive scan. Example: "JPG" stops at the "jpg" entry, index 1.
        for (i = 0; i < thumbRes.length; i++) {
            if (thumbRes[i].mExt.equalsIgnoreCase(fileExt)) {
                break;
            }
        }
        
        // After a full scan with no match, i equals thumbRes.length and the separately decoded
        // default icon is returned.
        return i < thumbRes.length ? FileIconList[i] : mDefaultIcon;
    }

    private void finalizePreloadIcon() {
        if (FileIconList != null) {
            for (int i = 0; i < FileIconList.length; i++) {
                if (FileIconList[i] != null) {
                    // Bitmaps previously returned by getFileIconBitmap are unusable once recycled,
                    // so this must only run when no view still shows them.
                    FileIconList[i].recycle();
                    FileIconList[i] = null;
                }
            }
            FileIconList = null;
        }
    }

    private void initPreloadDrawable() {
        // Drops any earlier set before filling a fresh array sized from DrawableResList.
        finalizePreloadDrawable();
        DrawableList = new Drawable[DrawableResList.length];
        for(int i = 0; i < DrawableResList.length; i++) {
            DrawableList[i] = getResources().getDrawable(DrawableResList[i]);
        }
    }
    private boolean isUnsupportedOTG() {
        // Exact string match against Build.MODEL; a model not listed keeps the resource setting.
        String modelName = android.os.Build.MODEL;
        for(int i = 0; i < Global.NoOTG_ModelList.length; i++){
            if(Global.NoOTG_ModelList[i].equals(modelName)){
                return true;
            }
        }
        return false;
    }

    private boolean isUnsupportedMTP() {
        String modelName = android.os.Build.MODEL;
        for(int i = 0; i < Global.NoMTP_ModelList.length; i++){
            if(Global.NoMTP_ModelList[i].equals(modelName)){
                return true;
            }
        }
        return false;
    }

    public Drawable getDrawableRes(int resID) {
        // Only ids listed in DrawableResList return a drawable. A zero or negative id returns null
        // without scanning, as does an unlisted id.
        if(resID > 0){
            int i;
            for(i = 0; i < DrawableResList.length; i++) {
                if(DrawableResList[i] == resID) {
                    break;
                }
            }
            return i < DrawableResList.length ? DrawableList[i] : null;
        } else {
            return null;
        }
    }

    private void finalizePreloadDrawable() {
        if (DrawableList != null) {
            // The bound comes from DrawableResList, which is safe because DrawableList was
            // allocated with that same length. The drawables are only dereferenced, not recycled.
            for(int i = 0; i < DrawableResList.length; i++) {
                if(DrawableList[i] != null){
                    DrawableList[i] = null;
                }
            }
            DrawableList = null;
        }
    }

    /**
     * Checks run in a fixed order and the first hit wins. Examples after trimming: "   " gives
     * ZERO_LENGTH, "..." gives ONLY_DOT, ".abc" gives START_DOT, "abc." gives FINISH_DOT. "a.b"
     * passes all patterns and then goes to the existence check. It returns 0 when nothing applies.
     */
    public int isValidName(final String path, String name) {
        int result = 0;
        // trimFolderName never returns null, so length() below cannot fail on a null name.
        name = trimFolderName(name);
        if (name.length() <= 0) { // No Input
            result = ZERO_LENGTH;
        } else {
            Pattern ps;
            ps = Pattern.compile("\\.+");
            if (ps.matcher(name).matches()) { // Only Dot
                result = ONLY_DOT;
            } else {
                // "..." would also match this pattern (dots, then one more character), so ONLY_DOT
                // must be tested before START_DOT.
                ps = Pattern.compile("\\.+.+");
                if (ps.matcher(name).matches()) { // Start Dot
                    result = START_DOT;
                } else {
                    ps = Pattern.compile(".+\\.+");
                    if (ps.matcher(name).matches()) { // Finish Dot
                        result = FINISH_DOT;
                    } else {
                        // In MTP mode the trimmed name is checked through the MTP manager and path
                        // is not used. Otherwise the name is joined to path with "/" and checked
                        // on the local file system.
                        if(mtpManager.getMtpModeSelected()){
                            if(getMtpManager().exists(name)){
                                result = ALEADY_EXIST;
                            }
                        }else{
                            String fullPath = path + "/" + name;
                            File newFile = new File(fullPath);
                            if (newFile.exists()) {
                                result = ALEADY_EXIST;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Function Name : trimFolderName
     * Function Description : trim spaces around the new folder name
     * @param : folderName new folder name
     */
    public static String trimFolderName(String folderName) {
        // Returns "" rather than null for null, empty or all-whitespace input, so callers can test
        // length() directly.
        String returnValue = "";

        if (folderName != null && folderName.length() > 0) {
            String trimedFolderName = folderName.trim();

            if (trimedFolderName != null && trimedFolderName.length() > 0) {
                returnValue = trimedFolderName;
            }
        }

        return returnValue;
    }

    /**
     * Returns true on the first supplementary code point or listed BMP code point. Example: a
     * string with a character at code point 169 is true, and an empty string is false. Any
     * supplementary character counts, not only emoji.
     */
    public static boolean hasEmoji(CharSequence input) {
        boolean hasEmoji = false;
        // Steps by char, not by code point. At a high surrogate, codePointAt returns the full
        // supplementary value, which ends the loop at once.
        for (int i = 0, length = input.length(); i < length; i++) {
            int codePoint = Character.codePointAt(input, i);
            if (Character.isSupplementaryCodePoint(codePoint)) {
                hasEmoji = true;
                break;
            } else {
                for (int n : emojiIcons) {
                    if (codePoint == n) {
                        hasEmoji = true;
                        break;
                    }
                }
            }
        }
        return hasEmoji;
    }
    @Override
    protected void finalize() throws Throwable {
        // Releases the preloaded drawables and bitmaps if the application object is ever
        // collected.
        finalizePreloadDrawable();
        finalizePreloadIcon();
        super.finalize();
    }


    public FileManager getFileManager() {
        return fileManager;
    }

    public CacheManager getCacheanager() {
        return mCacheManager;
    }

    /**
     * Lazily recreated because onTerminate frees the singleton and clears mCopyManager.
     */
    public CopyManager getCopyManager() {
        // Also covers the case where onTerminate has freed the singleton, so callers always get a
        // usable instance.
        if(mCopyManager == null) {
            mCopyManager = CopyManager.getInstance(this);
        }
        return mCopyManager;
    }

    public SettingDB getSettingDB() {
        return settingDB;
    }

    public void saveSearchList(List<FileItem> list) {
        // The backup is cleared first, so it holds only the latest list. It keeps references to
        // the same FileItem objects, not copies.
        backupSearchList.clearList();
        backupSearchList.saveList(list);
    }

    public List<FileItem> restoreSearchList() {
        // The items are copied into a new list before clearing, because restoreList returns the
        // internal list, and clearing it would empty what the caller receives. A second call with
        // no save in between returns an empty list.
        List<FileItem> tempList = new ArrayList<FileItem>();
        tempList.addAll(backupSearchList.restoreList());
        backupSearchList.clearList();
        return tempList;
    }

    public MtpManager getMtpManager() {
        return mtpManager;
    }

    /**
     * Single-slot holder for one search result list, used only through saveSearchList and
     * restoreSearchList.
     */
    private class BackupSearchList {
        List<FileItem> mList = new ArrayList<FileItem>();

        public BackupSearchList() {
        }

        void saveList(List<FileItem> list) {
            mList.addAll(list);
        }

        List<FileItem> restoreList() {
            return mList;
        }

        void clearList() {
            mList.clear();
        }
    }

    public void setMainViewActive(boolean isActive) {
        mIsMainViewActive = isActive;
    }

    public boolean isMainViewActive() {
        return mIsMainViewActive;
    }

    /**
     * Returns false as soon as any file reaches 0xFFFFFFFF bytes, searching local directories
     * recursively. An empty list returns true, and items that are neither file nor directory are
     * ignored.
     */
    public boolean checkFileSize(List<FileItem> checklist) {
        boolean result = true;

        for(int i = 0; i < checklist.size(); i++){
            FileItem item = checklist.get(i);
            if(item.isFile()){
                if(item.getSize() >= 0xFFFFFFFFL){
                    return false;
                }
            }
            else if(item.isDirectory()){
                if(item.getFile() != null){
                    // listFiles returns null for an unreadable directory, which is then checked as
                    // empty and passes.
                    File[] listFiles = item.getFile().listFiles();

                    List<FileItem> list = new ArrayList<FileItem>();
                    if (listFiles != null) {
                        for (File file : listFiles) {
                            // Children are wrapped as FileItems so that the same method can
                            // recurse into them.
                            list.add(new FileItem(file));
                        }
                    }

                    result = checkFileSize(list);
                    if(result == false){
                        return result;
                    }
                } else if(item.getMtpObjInfo() != null){
                    ArrayList<MtpObjectInfo> list = new ArrayList<MtpObjectInfo>();
                    list.add(item.getMtpObjInfo());
                    result = mtpManager.mtpCheckFileSize(list);
                    if(result == false){
                        return result;
                    }
                }
            }
        }
        return result;

    }

}
