/*
 * Keeps the app's license state in a private SharedPreferences file and answers access checks from
 * it. The constructor records the first-launch date and the free type once. activate() sends the
 * normalized code and a device ID through callServer, turns the returned expiry timestamp into a
 * license tier, and saveServerActivation stores the type, the expiry day and the code. The query
 * methods read the stored type and, for yearly tiers, the "yyyy-MM-dd" expiry string.
 * lastServerMsg is per-instance state that activate writes and callers read afterwards on the same
 * instance.
 */
package com.lorvalix.songbook.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorvalix.songbook.model.Song;
import com.lorvalix.songbook.model.SongBook;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LicenseManager {

    private static final String PREF_NAME = "license_prefs";
    /**
     * Holds one of the LICENSE_* int constants below.
     */
    private static final String KEY_LICENSE_TYPE = "license_type";
    private static final String KEY_LICENSE_EXPIRY = "license_expiry";
    private static final String KEY_ACTIVATION_CODE = "activation_code";
    private static final String KEY_FIRST_LAUNCH = "first_launch_date";

    private static final String SERVER_URL = "https://activation.example/activate/activate.php";

    /**
     * These values are stored under KEY_LICENSE_TYPE and are also returned by activate, which uses
     * 0 for a rejected code and -1 for a network failure.
     */
    public static final int LICENSE_FREE = 0;
    public static final int LICENSE_YEARLY_1 = 1;
    public static final int LICENSE_YEARLY_3 = 2;
    public static final int LICENSE_LIFETIME = 3;
    /**
     * activate never assigns this type, yet the validity checks treat it like lifetime.
     */
    public static final int LICENSE_PROMO = 4;

    /**
     * isSongFree compares this limit against the total song count across all books, and
     * getStatusText shows it.
     */
    private static final int FREE_SONG_LIMIT = 50;

    private SharedPreferences prefs;
    /**
     * This is set only on a network failure or a response that is not ok. On every other path it
     * keeps its previous value.
     */
    private String lastServerMsg = "";

    public String getLastServerMsg() {
        return lastServerMsg;
    }

    /**
     * The contains check makes seeding happen only when no first-launch date exists, so existing
     * values are never overwritten.
     */
    public LicenseManager(Context context) {
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_FIRST_LAUNCH)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String today = sdf.format(new Date());
            prefs.edit()
                 .putString(KEY_FIRST_LAUNCH, today)
                 .putInt(KEY_LICENSE_TYPE, LICENSE_FREE)
                 .apply();
        }
    }

    public boolean isPremiumEnabled() {
        int type = prefs.getInt(KEY_LICENSE_TYPE, LICENSE_FREE);
        if (type == LICENSE_PROMO) return true;
        return isLicenseValid();
    }

    public boolean isPromoUser() {
        int type = prefs.getInt(KEY_LICENSE_TYPE, LICENSE_FREE);
        return type == LICENSE_PROMO;
    }

    public String getFirstLaunchDate() {
        return prefs.getString(KEY_FIRST_LAUNCH, "");
    }

    /**
     * Lifetime and promo are always valid and free is never valid. Yearly tiers are valid while
     * the current time is before, or exactly equal to, midnight at the start of the stored expiry
     * day. A missing or unparsable expiry counts as invalid.
     */
    public boolean isLicenseValid() {
        int type = prefs.getInt(KEY_LICENSE_TYPE, LICENSE_FREE);
        if (type == LICENSE_LIFETIME || type == LICENSE_PROMO) return true;
        if (type == LICENSE_YEARLY_1 || type == LICENSE_YEARLY_3) {
            String expiryStr = prefs.getString(KEY_LICENSE_EXPIRY, null);
            if (expiryStr == null) return false;
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                Date expiry = sdf.parse(expiryStr);
                return new Date().before(expiry) || new Date().equals(expiry);
            } catch (ParseException e) {
                return false;
            }
        }
        return false;
    }

    public int getLicenseType() {
        return prefs.getInt(KEY_LICENSE_TYPE, LICENSE_FREE);
    }

    /**
     * For yearly tiers this returns the raw stored "yyyy-MM-dd" string, or "未知" if none has been
     * saved.
     */
    public String getLicenceExpiryText() {
        int type = prefs.getInt(KEY_LICENSE_TYPE, LICENSE_FREE);
        if (type == LICENSE_LIFETIME) return "终身有效";
        if (type == LICENSE_PROMO) return "推广期终身免费";
        if (type == LICENSE_YEARLY_1 || type == LICENSE_YEARLY_3) {
            return prefs.getString(KEY_LICENSE_EXPIRY, "未知");
        }
        return "免费版";
    }

    /**
     * 向服务器激活激活码
     */
    public int activate(Context context, String code) {
        if (code == null) return 0;
        // Upper-casing means a code typed in lower case is sent and stored in the same form as the
        // upper-case code.
        code = code.trim().toUpperCase();
        String androidId = getDeviceId(context);
        try {
            JSONObject response = callServer(code, androidId);
            if (response == null) {
                lastServerMsg = "网络错误：无法连接激活服务器";
                return -1;
            }
            boolean ok = response.optBoolean("ok", false);
            if (!ok) {
                lastServerMsg = response.optString("msg", "服务器返回失败");
                return 0;
            }
            // 服务器验证成功，根据 expire 判断类型
            long expireTs = response.optLong("expire", 0);
            long now = System.currentTimeMillis() / 1000;
            if (expireTs <= now) return 0; // 已过期
            
            // 根据剩余天数判断类型：>18250天=终身，>730天=3年，其余=1年
            long daysLeft = (expireTs - now) / (24 * 3600);
            int type;
            if (daysLeft > 18250) {
                type = LICENSE_LIFETIME;
            } else if (daysLeft > 730) {
                type = LICENSE_YEARLY_3;
            } else {
                type = LICENSE_YEARLY_1;
            }
            saveServerActivation(context, code, type, expireTs);
            return type;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 调用PHP激活服务器
     */
    private JSONObject callServer(String code, String deviceId) throws Exception {
        URL url = new URL(SERVER_URL);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod("POST");
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        con.setDoOutput(true);
        
        // URL-encoding keeps characters such as & or = inside a code from splitting the form
        // fields.
        String postData = "code=" + java.net.URLEncoder.encode(code, "UTF-8") +
                         "&device=" + java.net.URLEncoder.encode(deviceId, "UTF-8");
        OutputStream os = con.getOutputStream();
        os.write(postData.getBytes("UTF-8"));
        os.close();
        
        if (con.getResponseCode() != 200) {
            con.disconnect();
            return null;
        }
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line);
        reader.close();
        con.disconnect();
        
        return new JSONObject(sb.toString());
    }

    /**
     * The expiry is converted from seconds to milliseconds and formatted as a day in the default
     * time zone. apply() writes asynchronously, and the "used_"+code entry records which device ID
     * activated that code.
     */
    private void saveServerActivation(Context context, String code, int type, long expireTs) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String androidId = getDeviceId(context);
        Date expiryDate = new Date(expireTs * 1000);
        prefs.edit()
             .putString("used_" + code, androidId)
             .putInt(KEY_LICENSE_TYPE, type)
             .putString(KEY_LICENSE_EXPIRY, sdf.format(expiryDate))
             .putString(KEY_ACTIVATION_CODE, code)
             .apply();
    }

    /**
     * Returns the Android ID unless it is null, empty or equal to the listed constant. Otherwise
     * it returns a fallback ID, built once from the current milliseconds and a random 0–9999
     * number and then reused from prefs.
     */
    private String getDeviceId(Context context) {
        // 优先使用 Android ID
        String androidId = android.provider.Settings.Secure.getString(
                context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty() && !"9774d56d682e549c".equals(androidId)) {
            return androidId;
        }
        // 回退：使用或生成备用 ID
        String backupId = prefs.getString("device_backup_id", null);
        if (backupId == null) {
            backupId = "DEV-" + System.currentTimeMillis() + "-" + (int)(Math.random() * 10000);
            prefs.edit().putString("device_backup_id", backupId).apply();
        }
        return backupId;
    }

    /**
     * Unknown or free types fall to default, which shows the free-tier limit.
     */
    public String getStatusText() {
        int type = prefs.getInt(KEY_LICENSE_TYPE, LICENSE_FREE);
        switch (type) {
            case LICENSE_PROMO:
                return "推广期终身免费（首次启动：" + getFirstLaunchDate() + "）";
            case LICENSE_LIFETIME:
                return "终身许可";
            case LICENSE_YEARLY_1:
                return "1年许可（到期：" + prefs.getString(KEY_LICENSE_EXPIRY, "") + "）";
            case LICENSE_YEARLY_3:
                return "3年许可（到期：" + prefs.getString(KEY_LICENSE_EXPIRY, "") + "）";
            default:
                return "免费版（第一本歌本限" + FREE_SONG_LIMIT + "首）";
        }
    }

    public String getActivationCode() {
        return prefs.getString(KEY_ACTIVATION_CODE, null);
    }

    /**
     * Access is granted when premium is enabled, when fewer than 90 days have passed since first
     * launch, or when the library holds at most 50 songs in total. For example, on day 100 with 60
     * songs in total, this returns false.
     */
    public boolean isSongFree(Context context, String songBookName, Song song) {
        if (isPremiumEnabled()) {
            return true;
        }
        int daysSince = daysSinceFirstLaunch();
        if (daysSince < 90) return true;
        int totalCount = totalSongCount(context);
        return totalCount <= FREE_SONG_LIMIT;
    }

    /**
     * Whole days are floored. A missing or unparsable date gives 0, which counts as inside the
     * 90-day window.
     */
    private int daysSinceFirstLaunch() {
        String dateStr = getFirstLaunchDate();
        if (dateStr == null || dateStr.isEmpty()) return 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            Date firstDate = sdf.parse(dateStr);
            long diff = new Date().getTime() - firstDate.getTime();
            return (int) (diff / (24 * 60 * 60 * 1000));
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Loads every song book from storage on each call. A book with a null song list adds nothing
     * to the count.
     */
    private int totalSongCount(Context context) {
        List<SongBook> books = FileUtil.loadAllSongBooks(context);
        int count = 0;
        for (SongBook book : books) {
            if (book.getSongs() != null) {
                count += book.getSongs().size();
            }
        }
        return count;
    }

    /**
     * The list is sorted in place by String.compareTo, which is case-sensitive code-unit order,
     * and the smallest name is returned. An empty library returns "".
     */
    public String getFirstSongBookName(Context context) {
        List<SongBook> books = FileUtil.loadAllSongBooks(context);
        if (books.isEmpty()) return "";
        Collections.sort(books, (a, b) -> a.getName().compareTo(b.getName()));
        return books.get(0).getName();
    }
}
