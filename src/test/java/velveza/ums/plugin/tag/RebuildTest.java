/*
 * Runs the standalone rebuild in its own JVM against settings written through Fixture. The tests
 * check its exit status, the mediatag rows it writes to sample.db in its working folder, and the
 * counts it writes to DBINFO. Each test uses a fresh work folder, so no sample.db exists there
 * before the run.
 */
package velveza.ums.plugin.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RebuildTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rebuildIndexesEverySharedFileAndWritesCounts() throws Exception {
        // The comma in the folder's name reaches the settings line as &comma;.
        String m = Fixture.share(new File(tmp.getRoot(), "My,Music")).getPath();
        // a folder that cannot be read is skipped, and the files beside it are still indexed
        new File(m, "locked").mkdir();
        // The folder is made unreadable for everyone. When the tests run as root, rebuild drops
        // the capabilities that would still let it read the folder.
        new File(m, "locked").setReadable(false, false);
        File work = tmp.newFolder("work");

        assertEquals(0, Fixture.rebuild(work));

        // Columns are name, type, tagname and tagvalue. Rows sort by name, then tagname, and type
        // comes after the capitalised tag names because uppercase letters sort before lowercase.
        assertEquals(Arrays.asList(
                // a video with an audio track is Video and gets no audio tags
                m + "/clip.mp4|Video|type|Video",
                m + "/dated.jpg|Image|Year|2015",
                m + "/dated.jpg|Image|Year/Month|2015/3",
                m + "/dated.jpg|Image|type|Image",
                m + "/list.m3u|Unknow|playlist|true",
                m + "/list.m3u|Unknow|type|Unknow",
                m + "/one.mp3|Audio|Album|First Album",
                m + "/one.mp3|Audio|Album/Artist|First Album/Anna",
                m + "/one.mp3|Audio|Artist|Anna",
                m + "/one.mp3|Audio|Genre|Jazz",
                m + "/one.mp3|Audio|type|Audio",
                m + "/plain.jpg|Image|type|Image",
                m + "/two.mp3|Audio|Album|Second Album",
                m + "/two.mp3|Audio|Album/Artist|Second Album/Bruno",
                m + "/two.mp3|Audio|Artist|Bruno",
                m + "/two.mp3|Audio|Genre|Rock",
                m + "/two.mp3|Audio|type|Audio"),
                Fixture.query(new File(work, "sample.db"),
                        "select * from mediatag order by name, tagname"));
        List<String> info = Fixture.dbinfo();
        // The lines after the first hold the audio, image and video counts: one.mp3 and two.mp3,
        // then dated.jpg and plain.jpg, then clip.mp4. The first line is the rebuild time in
        // seconds.
        assertEquals(Arrays.asList("2", "2", "1"), info.subList(1, 4));
        assertTrue(Math.abs(Long.parseLong(info.get(0)) - System.currentTimeMillis() / 1000) < 60);
    }

    @Test
    public void noFoldersLineLeavesAnEmptyTableAndDbinfoUntouched() throws Exception {
        Fixture.writeSettings("name = test");
        Files.write(Fixture.DBINFO.toPath(), Arrays.asList("old"));
        File work = tmp.newFolder("work");

        assertEquals(0, Fixture.rebuild(work));

        assertEquals(Collections.emptyList(),
                Fixture.query(new File(work, "sample.db"), "select * from mediatag"));
        assertEquals(Arrays.asList("old"), Fixture.dbinfo());
    }

    @Test
    public void missingSettingsFileExitsWithMinusOne() throws Exception {
        new File(Fixture.UMS, "UTF8").delete();

        // A process exit status keeps only its low eight bits, so an exit of -1 is read here as
        // 255.
        assertEquals(255, Fixture.rebuild(tmp.newFolder("work")));
    }
}
