package com.zalravan.hssb.student.standard.util;

import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reports on primary and secondary storage. The path getters refresh static fields on each call,
 * so results reflect the state at call time and the class keeps no lasting cache.
 */
public class StorageUtil {
    private static final String LOG_TAG = "[StorageUtil]";
    /**
     * Gates only debug messages; logMessage with an exception always logs, whatever this flag
     * says.
     */
    private static boolean LOG_ENABLE = false;

    public static final int INTERNAL_STORAGE = 1;
    public static final int EXTERNAL_STORAGE = 2;

    public static final int NOT_AVAILABLE = -1;

    private static final String[] EXTERNAL_TYPE_SD_CARD_PATH = { "/mnt/sdcard/_ExternalSD", "/mnt/sdcard-ext",
            "/mnt/external1", "/mnt/sdcard/ext_sd", "/storage/external_SD", "/storage/extSdCard", "/storage/sdcard1",
            "/mnt/sdcard/Storages/sd/mmcblk1", "/mnt/extSdCard", "/mnt/sdcard/Storages/sd/mmcblk2",
            "/mnt/sdcard/extStorages/SdCard", "/mnt/external_sd", "/mnt/sdcard/external_sd", "/sdcard/sd",
            "/mnt/sdcard2" };

    /**
     * Written by isInternalTypeStorageAvailable on every call; null whenever that check fails.
     */
    private static String interalTypeExternalStoragePath = null;
    /**
     * Written by isExternalTypeStorageAvailable on every call; null whenever that check fails.
     */
    private static String externalTypeExternalStoragePath = null;

    private static final String[] INTERNAL_TYPE_STORAGE_SUPPORT_MODEL_LIST = new String[] { "SHW-M110S", "SHW-M180S",
            "SHW-M190S", "SHW-M250S", "SHV-E110S", "SHV-E120S", "SHV-E140S", "SHV-E160S", "SHW-M200S", "LG-SU540",
            "LG-SU660", "LG-SU760", "LG-SU870", "LG-F100S", "LG-F120S", "LG-KU5900", "SK-S170", "IM-A760S", "IM-A800S",
            "IM-A810S", "IM-T100K", "MB860", "MB861", "MZ601", "KM-S200", "LG-LU6800", "LG-LU6200", "LG-LU5400",
            "LG-SU880", "LG-SU950", "IM-T100K", "IM-A800L", "IM-A800K", "IM-A810K", "IM-A820L" };

    private static final String[] ERR_DEVICE_REGARDING_IS_EXTERNAL_STORAGE_REMOVABLE = { "HTC Raider X710e", "IM-A760S",
            "IM-A770K" };

    /**
     * 내부 SDCard를 입출력 가능한 외장 메모리로 사용하는 기기 목록 확인
     *
     * @return 사용 가능한 true, 미사용 시 false
     */
    private static boolean isDivceSupportInternalTypeExternalMemeory() {
        // Matching is a case-insensitive substring test, so any model whose name contains a listed
        // entry also counts.
        String modelName = null;
        if (Build.MODEL != null) {
            modelName = Build.MODEL.toLowerCase().trim();
        }
        if (modelName == null) {
            return false;
        }
        for (String model : INTERNAL_TYPE_STORAGE_SUPPORT_MODEL_LIST) {
            model = model.toLowerCase().trim();
            if (modelName.contains(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SDCard가 제거 가능한 외장 메모리인지 확인
     *
     * @return 제거 가능한 true, 불가능한 false
     */
    private static boolean isSDCardRemovable() {
        // Listed models report the primary path as non-removable without asking the platform.
        if (isDivceSupportInternalTypeExternalMemeory()) {
            logMessage("isDivceSupportInternalTypeExternalMemeory is true");
            return false;
        } else {
            logMessage("isDivceSupportInternalTypeExternalMemeory is false");
        }
        try {
            // Called by reflection so that a missing method falls through to the catch blocks
            // instead of failing at link time.
            Method method = Environment.class.getMethod("isExternalStorageRemovable");
            boolean result = (Boolean) method.invoke(null);
            logMessage("GINGERBREAD OR HIGHER VERSION OF ANDROID [" + result + "]");
            String modelName = null;
            if (Build.MODEL != null) {
                modelName = Build.MODEL.toLowerCase().trim();
            }
            if (modelName != null) {
                if (result == true) {
                    // For listed models a true result from the platform is flipped to false. Only
                    // true is ever flipped, so false is never turned into true.
                    for (String model : ERR_DEVICE_REGARDING_IS_EXTERNAL_STORAGE_REMOVABLE) {
                        model = model.toLowerCase().trim();
                        if (modelName.contains(model)) {
                            result = !result;
                            logMessage("Invalid isExternalStorageRemovable from true to false");
                        }
                    }
                }
            }
            return result;
        } catch (NoSuchMethodException e) {
            logMessage("[isSDCardRemovable] NoSuchMethodException = ", e);
        } catch (IllegalAccessException e) {
            logMessage("[isSDCardRemovable] IllegalAccessException = ", e);
        } catch (IllegalArgumentException e) {
            logMessage("[isSDCardRemovable] IllegalArgumentException = ", e);
        } catch (InvocationTargetException e) {
            logMessage("[isSDCardRemovable] InvocationTargetException = ", e);
        }
        // Any reflection failure treats the card as removable.
        return true;
    }

    /**
     * 저장 가능한 저장소 확인
     *
     * @return 사용 가능한 true, 불가능한 false
     */
    public static boolean checkStorage() {
        boolean isInternalTypeStorageAvailable = getStorageState(INTERNAL_STORAGE);
        boolean isExternalTypeStorageAvailable = getStorageState(EXTERNAL_STORAGE);
        if (isInternalTypeStorageAvailable || isExternalTypeStorageAvailable) {
            logMessage("[checkStorage] ENABLE STORAGE!!!");
            return true;
        } else {
            logMessage("[checkStorage] DISABLE STORAGE!!!");
            return false;
        }
    }

    /**
     * 저장소 상태 확인
     *
     * @param whichStorage를 구분
     * @return 사용 유무 판별
     */
    public static boolean getStorageState(int whichStorage) {
        // Any value other than INTERNAL_STORAGE, including invalid ones, is handled as external
        // storage.
        if (whichStorage == INTERNAL_STORAGE) {
            return isInternalTypeStorageAvailable();
        } else {
            return isExternalTypeStorageAvailable();
        }
    }

    /**
     * 해당 기기 내부 저장소가 입출력 가능한 외부 메모리인지 확인
     * 
     * @return 입출력 가능한 true, 불가능한 false
     */
    private static boolean isInternalTypeStorageAvailable() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String androidStoragePath = Environment.getExternalStorageDirectory().getPath();
            logMessage("android storage path[" + androidStoragePath + "]");
            // A primary path equal to a known SD card path means the primary storage is itself the
            // card, so it does not count as internal.
            for (String sdCardPath : EXTERNAL_TYPE_SD_CARD_PATH) {
                if (androidStoragePath.equals(sdCardPath)) {
                    interalTypeExternalStoragePath = null;
                    return false;
                }
            }
            logMessage("isExternalStorageRemovable is false");
            interalTypeExternalStoragePath = androidStoragePath;
            return true;
        } else {
            logMessage("android storage is unmounted");
            interalTypeExternalStoragePath = null;
            return false;
        }
    }

    /**
     * 해당 기기 외부 저장소가 입출력 가능한 외부 메모리인지 확인
     * 
     * @return 입출력 가능한 true, 불가능한 false
     */
    private static boolean isExternalTypeStorageAvailable() {

        boolean hasInternalSDCard = false;

        /*
         * 1. 내부 SDCard 유무 확인 2. 외부 SDCard 유무 확인
         */
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The primary storage counts as external when its path is a known SD card path, or
            // when the internal check rejects it. Only a mounted primary that passes as internal
            // leads on to the probe of card paths.
            String androidStoragePath = Environment.getExternalStorageDirectory().getPath();
            for (String sdCardPath : EXTERNAL_TYPE_SD_CARD_PATH) {
                if (androidStoragePath.equals(sdCardPath)) {
                    externalTypeExternalStoragePath = androidStoragePath;
                    return true;
                }
            }
            /*
             * 내부 저장소로 사용할 수 없는 경우 기본 저장소를 외부 저장소로 사용
             */
            if (!isInternalTypeStorageAvailable()) {
                externalTypeExternalStoragePath = androidStoragePath;
                return true;
            }
            hasInternalSDCard = true;
        }

        // Candidates are tried in array order. The first existing, writable path decides the
        // result, and later entries are never tried even when it is rejected below.
        for (String sdCardPath : EXTERNAL_TYPE_SD_CARD_PATH) {
            File extFile = new File(sdCardPath);
            if (extFile.exists() && extFile.canWrite()) {

                /*
                 * 내부 SDCard가 없으면 쓰기 가능한 첫 외부 경로를 그대로 사용
                 */
                if (hasInternalSDCard == false) {
                    externalTypeExternalStoragePath = sdCardPath;
                    return true;
                }

                long mExternalTypeStorageSize = getStorageFreeSpace(sdCardPath);
                // Only a StatFs failure gives NOT_AVAILABLE. A path that has vanished gives 0 and
                // goes on to the comparison.
                if (mExternalTypeStorageSize == NOT_AVAILABLE) {
                    logMessage("mExternalTypeStorageSize NOT_AVAILABLE!!!");
                    externalTypeExternalStoragePath = null;
                    return false;
                }

                /*
                 * 내부 메모리와 외부 메모리의 여부가 구분 되는 폴더 구조라면 아래와 같이 사용 할 수 있는 공간이 동일하지 않음 단지 외부
                 * 메모리의 구조가 내부 메모리와 동일 할 수 있지만 실제 사용 가능한 외부 SDCard로 구분하고 있기 때문에 전혀 사용하지 않는 경우도
                 * 존재할 수 있기 때문에 단순 사용 공간 여부로 판단
                 */
                long mInternalTypeStorageSize = getStorageFreeSpace(
                        Environment.getExternalStorageDirectory().getPath());
                // Equal free space is taken to mean the path is the same volume as the primary
                // storage, not a separate card.
                if (mExternalTypeStorageSize == mInternalTypeStorageSize) {
                    logMessage("ExternalTypePath = " + sdCardPath);
                    logMessage("InternalTypePath = " + Environment.getExternalStorageDirectory().getPath());
                    logMessage("mExternalTypeStorageSize == mInternalTypeStorageSize");
                    externalTypeExternalStoragePath = null;
                    return false;
                }
                externalTypeExternalStoragePath = sdCardPath;
                return true;
            } else {
                logMessage("external dir exists and can't write");
            }
        }

        externalTypeExternalStoragePath = null;
        return false;
    }

    /**
     * 저장소 경로 얻기
     *
     * @param whichStorage를 구분
     * @return 저장 경로
     */
    public static String getStorageDirectoryPath(int whichStorage) {
        if (whichStorage == INTERNAL_STORAGE) {
            return getInternalStorageDirectoryPath();
        } else {
            return getExternalStorageDirectoryPath();
        }
    }

    /**
     * 내부 저장소 경로 얻기
     * 
     * @return 경로
     */
    private static String getInternalStorageDirectoryPath() {
        // Called for its side effect of refreshing the static path before it is returned.
        isInternalTypeStorageAvailable();
        return interalTypeExternalStoragePath;
    }

    /**
     * 외부 저장소 경로 얻기
     * 
     * @return 경로
     */
    private static String getExternalStorageDirectoryPath() {
        // Called for its side effect of refreshing the static path before it is returned.
        isExternalTypeStorageAvailable();
        return externalTypeExternalStoragePath;
    }

    /**
     * 기본 저장소 경로 얻기
     * 
     * @return 기본 경로, 마운트되지 않은 경우 null
     */
    private static String getDefaultStoragePath() {
        String defaultPath = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            defaultPath = Environment.getExternalStorageDirectory().getPath();
        }
        if (defaultPath != null) {
            logMessage("[getDefaultStoragePath] " + defaultPath);
        }
        return defaultPath;
    }

    /**
     * 기본 여유 공간 크기를 반환
     * 
     * @param path 에 해당하는 저장소 공간을 확인
     * @return 저장소 여분의 공간 크기를 반환 [바이트 단위]
     */
    public static long getStorageFreeSpace(String path) {
        // Returns 0 for an empty path or a missing path, but NOT_AVAILABLE (-1) when StatFs
        // rejects it. Callers must tell these two cases apart.
        if (path == null || path.length() == 0)
            return 0;
        File pathFile = new File(path);
        if (!pathFile.exists())
            return 0;

        StatFs stat = null;
        try {
            stat = new StatFs(path);
        } catch (IllegalArgumentException e) {
            logMessage("[getStorageFreeSpace] IllegalArgumentException = ", e);
            return NOT_AVAILABLE;
        }
        long blocks = stat.getAvailableBlocks();
        long blockSize = stat.getBlockSize();
        // Both values are long, so the product does not overflow int. For example, 4096-byte
        // blocks times 1,000,000 blocks gives 4,096,000,000 bytes.
        long availableSize = blockSize * blocks;
        logMessage("[getStorageFreeSpace] Available Size(Byte) = " + new Long(availableSize).toString());
        return availableSize;
    }

    /**
     * 저장소 여유 공간 크기를 반환
     * 
     * @param context 현재 클래스 컨텍스트
     * @param path    여유 공간 구할 전체 경로
     * @return 여유 공간 크기
     */
    public static long getStorageFreeSpace(Context context, String path) {

        long availableSize = 0;

        // StorageStatsManager needs API 26 or later. An IOException leaves the result at 0, the
        // same as no free space.
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);

        if (storageManager != null && storageStatsManager != null) {
            File file = new File(path);
            try {
                availableSize = storageStatsManager.getFreeBytes(storageManager.getUuidForPath(file));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        logMessage("[getStorageFreeSpace] Available Size(Byte) = " + new Long(availableSize).toString());
        return availableSize;
    }

    /**
     * 저장소 전체 크기를 반환
     * 
     * @param path 경로에 해당하는 저장소 전체 공간 크기 를 반환
     * @return 저장소 전체 공간 크기 반환
     */
    public static long getStorageTotalSpace(String path) {
        if (path == null || path.length() == 0)
            return 0;
        File pathFile = new File(path);
        if (!pathFile.exists())
            return 0;

        StatFs stat = null;
        try {
            stat = new StatFs(path);
        } catch (IllegalArgumentException e) {
            logMessage("[getStorageTotalSpace] IllegalArgumentException = ", e);
            return NOT_AVAILABLE;
        }
        // The cast makes the multiplication long, so large volumes do not overflow int.
        long availableSize = (long) stat.getBlockSize() * stat.getBlockCount();
        logMessage("[getStorageTotalSpace] Total Size(Byte) = " + new Long(availableSize).toString());
        return availableSize;
    }

    /**
     * 콘텐츠 저장시 저장소 옵셔널 공간 포함 여부
     * 
     * @param path        경로에 해당하는 저장소 공간 확인
     * @param contentSize 콘텐츠 크기에 따른 저장 가능 여부
     * @return Enable 사용가능 true, 불가능 false
     */
    public static boolean getEnableSaveContents(String path, Long contentSize) {
        File pathFile = new File(path);
        if (!pathFile.exists())
            return false;

        boolean Enable = false;
        // A 2,048,000-byte margin (2 * 1000 * 1024) is added to contentSize, so the free space
        // must exceed the content size plus this margin. A null contentSize throws when it is
        // unboxed.
        Long optionalSize = new Long(2 * 1000 * 1024);
        contentSize += optionalSize;
        // True only when a negative contentSize brings the sum to 0 or below, and then free space
        // is not checked.
        if (contentSize <= 0)
            return true;
        Long availableSize = getStorageFreeSpace(path);
        // Strictly greater, so free space exactly equal to the required size is refused. A 0 or -1
        // from getStorageFreeSpace also gives false.
        if (availableSize > 0 && availableSize > contentSize) {
            Enable = true;
        }
        logMessage("[getStorageFreeSpace] Enable = " + Enable);
        return Enable;
    }

    /**
     * LOG_ENABLE 변수를 사용하여 설정 합니다.
     * 
     * @param enable 설정 엔에이블 true | false
     */
    public static void setLogEnable(boolean enable) {
        LOG_ENABLE = enable;
    }

    /**
     * 로그를 출력한다. LOG_ENABLE 변수가 true일 때만 출력한다.
     * 
     * @param LOG_MESSAGE 출력 로그 메시지
     */
    private static void logMessage(String LOG_MESSAGE) {
        if (LOG_ENABLE) {
            Log.d(LOG_TAG, LOG_MESSAGE);
        }
    }

    private static void logMessage(String LOG_MESSAGE, Exception e) {
        Log.e(LOG_TAG, LOG_MESSAGE, e);
    }
}
