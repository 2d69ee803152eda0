/*
 * Reads and writes the download source (server address, username and password) in a private
 * SharedPreferences file, with a default for each value. All members are static and the
 * constructor is private, so the class is never instantiated. getEndpoint always returns the
 * address without trailing slashes, and getCurrentSource wraps it in a Source for the downloader.
 */
package com.lorvalix.songbook;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 下载源配置：WebDAV 歌曲服务器的地址、用户名和密码，保存在应用的 SharedPreferences 中，
 * 由 ManageActivity 编辑。地址默认为 BuildConfig.SYNC_BASE_URL，凭证默认为空（未配置）。
 */
public final class S3Config {
    private static final String PREF_NAME = "download_source";
    private static final String KEY_ENDPOINT = "endpoint";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    /** 当前下载源；userAgent 为空时请求使用默认 User-Agent */
    public static class Source {
        public final String name;
        public final String endpoint;
        public final String userAgent;

        Source(String name, String endpoint, String userAgent) {
            this.name = name;
            this.endpoint = endpoint;
            this.userAgent = userAgent;
        }
    }

    private S3Config() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** WebDAV 用户名，未配置时为空串（从不返回 null） */
    public static String getAccessKey(Context context) {
        return prefs(context).getString(KEY_USERNAME, "");
    }

    /** WebDAV 密码，未配置时为空串（从不返回 null） */
    public static String getSecretKey(Context context) {
        return prefs(context).getString(KEY_PASSWORD, "");
    }

    /** 服务器地址，不带结尾的 '/'：下载地址为 endpoint + key，而 key 以 '/' 开头 */
    public static String getEndpoint(Context context) {
        String endpoint = prefs(context).getString(KEY_ENDPOINT, "").trim();
        if (endpoint.isEmpty()) endpoint = BuildConfig.SYNC_BASE_URL;
        while (endpoint.endsWith("/")) endpoint = endpoint.substring(0, endpoint.length() - 1);
        return endpoint;
    }

    public static Source getCurrentSource(Context context) {
        // The user agent is passed as an empty string, which by Source's contract means requests
        // use the default User-Agent.
        return new Source("歌曲服务器", getEndpoint(context), "");
    }

    /** 保存下载源；地址留空则恢复默认地址 */
    public static void save(Context context, String endpoint, String username, String password) {
        // apply() updates the in-memory preferences at once and writes to disk later, so a
        // getEndpoint right after save already sees the new value. Only the password is kept
        // untrimmed.
        prefs(context).edit()
                .putString(KEY_ENDPOINT, endpoint.trim())
                .putString(KEY_USERNAME, username.trim())
                .putString(KEY_PASSWORD, password)
                .apply();
    }
}
