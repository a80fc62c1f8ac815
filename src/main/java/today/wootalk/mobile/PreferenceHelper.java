/*
 * Caches SharedPreferences handles and tracks cached files. Default and named preferences are
 * created on first request and then reused. The named file "sp_key_cached_file" maps each cached
 * file's path to its recording time in milliseconds. recordCacheTime adds or refreshes an entry,
 * removeCacheEntry drops one, and clearExpiredCache deletes entries and files older than a day.
 */
package today.wootalk.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PreferenceHelper {
    private static SharedPreferences defaultPrefs;
    /**
     * Map from preference file name to its handle, created on first use so each name is opened
     * once.
     */
    private static Map<String, SharedPreferences> prefsByName;

    public static SharedPreferences getDefaultPreferences() {
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager
                    .getDefaultSharedPreferences(WootalkApplication.getInstance());
        }

        return defaultPrefs;
    }

    public static SharedPreferences getPreferences(String name) {
        if (prefsByName == null) {
            prefsByName = new HashMap<>();
        }
        if (!prefsByName.containsKey(name)) {
            prefsByName.put(name, WootalkApplication.getInstance().
                    getSharedPreferences(name, Context.MODE_PRIVATE));
        }
        return prefsByName.get(name);
    }

    public static void recordCacheTime(String filePath) {
        long now = System.currentTimeMillis();
        // Recording the same path again overwrites its time and restarts its one-day lifetime.
        getPreferences("sp_key_cached_file").edit().putLong(filePath, now).apply();
    }

    public static void removeCacheEntry(String filePath) {
        getPreferences("sp_key_cached_file").edit().remove(filePath).apply();
    }

    // Deletes cached files recorded more than a day ago.
    public static void clearExpiredCache() {
        // The cast relies on every value in this file being a long written by recordCacheTime.
        Map<String, Long> map = (Map<String, Long>) getPreferences("sp_key_cached_file")
                .getAll();

        SharedPreferences.Editor editor = getPreferences("sp_key_cached_file").edit();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : map.entrySet()) {
            // Example: an entry recorded 86,400,001 ms ago, just over 24 hours, is removed, while
            // one recorded exactly 86,400,000 ms ago stays until a later run.
            if (now - entry.getValue() > 86400000) {
                editor.remove(entry.getKey());
                File file = new File(entry.getKey());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        // Removals are batched in one editor and applied once, after the loop.
        editor.apply();
    }
}
