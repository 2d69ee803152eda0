/*
 * Checks the first start of a fresh app. The sample book's three songs are in place in the local
 * books folder, each as a PDF and an MP3. The main screen shows the default name and banner with
 * the sample book as its first button, and the PDF renderer warm-up logs that it finished within
 * ten seconds.
 */
package com.lorvalix.songbook;

import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestSupport.freshApp();
    }

    @Test
    public void firstStartSeedsTheSampleBookAndShowsItOnTheMainScreen() throws Exception {
        File book = TestSupport.localBook("示例歌本");
        String[] files = book.list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(files);
        assertEquals(Arrays.asList("001.Scarborough_Fair.mp3", "001.Scarborough_Fair.pdf", "002.Greensleeves.mp3",
                "002.Greensleeves.pdf", "003.送别.mp3", "003.送别.pdf"), Arrays.asList(files));

        MainActivity activity = TestSupport.startMain();
        assertEquals("歌本", ((TextView) activity.findViewById(R.id.app_name_text)).getText().toString());
        assertEquals("自由添加你的 PDF 乐谱与 MP3 音频",
                ((TextView) activity.findViewById(R.id.banner_brand)).getText().toString());
        Button button = TestSupport.bookButton(activity, 0);
        assertEquals("示例歌本", button.getText().toString());
        // The warm-up opened and rendered its PDF on its own thread.
        TestSupport.idleUntil(() -> ShadowLog.getLogsForTag("SongBookApp").stream()
                .anyMatch(log -> log.msg.equals("PdfRenderer prewarm done")), 10000);
    }
}
