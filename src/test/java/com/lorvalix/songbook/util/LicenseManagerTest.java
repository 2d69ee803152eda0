/*
 * Robolectric tests of LicenseManager's free rules: a trial counted from the first launch date in
 * license_prefs, a cap on total songs once the trial ends, and an activation that fails when no
 * server is reachable. firstLaunchedDaysAgo writes the date before it builds the manager, and
 * songsInAll adds filler PDFs so the library reaches a chosen size.
 */
package com.lorvalix.songbook.util;

import android.app.Application;

import com.lorvalix.songbook.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The licence rules; each test sets its own first-launch date, and none activates a key. */
@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This song is never written to disk; isSongFree gets only its file name and the book 示例歌本.
     */
    private final Song song = new Song(new File("001.一.pdf"), "示例歌本");

    @Before
    public void setUp() {
        FileUtil.invalidateCache();
    }

    private LicenseManager firstLaunchedDaysAgo(int days) {
        // The 24L makes the product a long, because 120 days is 10,368,000,000 ms, past int's
        // range; commit() writes at once, so the manager built next reads the date.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                .format(new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000));
        app.getSharedPreferences("license_prefs", 0).edit().putString("first_launch_date", date).commit();
        return new LicenseManager(app);
    }

    /** The sample book has 3 songs; this brings the total to the given count. */
    private void songsInAll(int total) throws Exception {
        // Filler names count up from 100.歌.pdf, so a total of 60 adds 57 files and 50 adds 47; a
        // total of 3 or less adds none.
        File book = new File(FileUtil.getSongbooksDir(app), "填充");
        book.mkdirs();
        for (int i = 0; i < total - 3; i++) new File(book, (100 + i) + ".歌.pdf").createNewFile();
        FileUtil.invalidateCache();
    }

    @Test
    public void aFirstStartBeginsTheFreeTrial() throws Exception {
        songsInAll(60);
        // With no stored date the constructor records today's, the status is the free text, and
        // isLicenseValid is false, yet during the trial the song is free even with 60 songs.
        LicenseManager licence = new LicenseManager(app);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date()), licence.getFirstLaunchDate());
        assertEquals("免费版（第一本歌本限50首）", licence.getStatusText());
        assertFalse(licence.isLicenseValid());
        assertTrue(licence.isSongFree(app, "示例歌本", song));
    }

    @Test
    public void theTrialLastsNinetyDays() throws Exception {
        songsInAll(60);
        // 89 days is inside the trial and 91 is past it, and 60 songs exceed the cap in both
        // cases.
        assertTrue(firstLaunchedDaysAgo(89).isSongFree(app, "示例歌本", song));
        assertFalse(firstLaunchedDaysAgo(91).isSongFree(app, "示例歌本", song));
    }

    @Test
    public void afterTheTrialFiftySongsInAllStayFree() throws Exception {
        // At exactly 50 songs the song stays free; one more file and a cache reset make 51, and
        // the same manager refuses, so the count is read on each call.
        songsInAll(50);
        LicenseManager licence = firstLaunchedDaysAgo(120);
        assertTrue(licence.isSongFree(app, "示例歌本", song));
        new File(new File(FileUtil.getSongbooksDir(app), "填充"), "999.多一首.pdf").createNewFile();
        FileUtil.invalidateCache();
        assertFalse(licence.isSongFree(app, "示例歌本", song));
    }

    @Test
    public void activationWithoutTheServerAnswersTheNetworkErrorAndLeavesTheGateClosed() throws Exception {
        songsInAll(60);
        LicenseManager licence = firstLaunchedDaysAgo(120);
        // A null key returns 0 and a padded key returns -1 with no server answering; neither
        // changes the type from LICENSE_FREE, and after the trial with 60 songs the song stays
        // locked.
        assertEquals(0, licence.activate(app, null));
        assertEquals(-1, licence.activate(app, " abcd-1234 "));
        assertEquals(LicenseManager.LICENSE_FREE, licence.getLicenseType());
        assertFalse(licence.isSongFree(app, "示例歌本", song));
    }
}
