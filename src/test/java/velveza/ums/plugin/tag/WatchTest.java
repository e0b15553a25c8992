/*
 * Checks that the plug-in's watches keep sample.db and DBINFO in step with changes in the shared
 * folders after a rebuild. Media are staged in a temporary folder and moved in atomically.
 * awaitEquals then polls the database or DBINFO until the watch has handled the event. tags reads
 * a file's rows as tagname|tagvalue, sorted by tagname.
 */
package velveza.ums.plugin.tag;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.pms.dlna.DLNAResource;
import net.pms.dlna.virtual.VirtualFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WatchTest {

    private static final File DB = new File("sample.db");

    @Rule
    public TemporaryFolder stage = new TemporaryFolder(new File("").getAbsoluteFile());

    private File staged(String media) throws Exception {
        File file = new File(stage.getRoot(), media);
        Fixture.copy(media, file);
        return file;
    }

    private static List<String> tags(File file) throws Exception {
        return Fixture.query(DB, "select tagname, tagvalue from mediatag where name = ?"
                + " order by tagname", file.getPath());
    }

    @Test
    public void getChildReturnsTheRootAndWatchesEveryFolder() throws Exception {
        File first = Fixture.newWatchedFolder();
        File second = Fixture.newWatchedFolder();
        // Both folders go on one folders line, and one file is moved into each so every watch is
        // checked.
        Fixture.writeSettings("folders = " + first + "," + second);
        assertEquals(0, Fixture.rebuild(new File("").getAbsoluteFile()));

        DLNAResource root = new VirtualFolder("root", null);
        root.addChild(new CRootFolderListener().getChild());
        assertEquals("VELVEZA", root.getChildren().get(0).getName());

        Fixture.moveIn(staged("plain.jpg"), first);
        Fixture.moveIn(staged("clip.mp4"), second);
        Fixture.awaitEquals(Arrays.asList("type|Image"), () -> tags(new File(first, "plain.jpg")));
        Fixture.awaitEquals(Arrays.asList("type|Video"), () -> tags(new File(second, "clip.mp4")));
    }

    @Test
    public void watchKeepsRowsAndCountsInStep() throws Exception {
        File share = Fixture.newWatchedFolder();
        Fixture.writeSettings("folders = " + share);
        assertEquals(0, Fixture.rebuild(new File("").getAbsoluteFile()));
        // The returned folder is not kept. The call is made only so that the events below are
        // expected to reach the database.
        new CRootFolderListener().getChild();

        // created: a tagged audio file, a dated photo, and a folder with all inside it
        Fixture.moveIn(staged("one.mp3"), share);
        Fixture.moveIn(staged("dated.jpg"), share);
        File album = stage.newFolder("album");
        Fixture.copy("two.mp3", new File(album, "two.mp3"));
        Fixture.copy("clip.mp4", new File(album, "clip.mp4"));
        // The folder is filled outside the share and moved in whole, so the watch sees it arrive
        // with both files already inside.
        Fixture.moveIn(album, share);
        // The counts are audio, image and video: one.mp3 and album/two.mp3, then dated.jpg, then
        // album/clip.mp4.
        Fixture.awaitEquals(Arrays.asList("2", "1", "1"), () -> Fixture.dbinfo().subList(1, 4));
        List<String> secondAlbum = Arrays.asList("Album|Second Album",
                "Album/Artist|Second Album/Bruno", "Artist|Bruno", "Genre|Rock", "type|Audio");
        assertEquals(secondAlbum, tags(new File(share, "album/two.mp3")));
        assertEquals(Arrays.asList("Year|2015", "Year/Month|2015/3", "type|Image"),
                tags(new File(share, "dated.jpg")));

        // renamed: the rows follow the new name, of a file and of the files in a folder
        File renamed = new File(share, "renamed.mp3");
        new File(share, "one.mp3").renameTo(renamed);
        Fixture.awaitEquals(Arrays.asList("Album|First Album", "Album/Artist|First Album/Anna",
                "Artist|Anna", "Genre|Jazz", "type|Audio"), () -> tags(renamed));
        assertEquals(Arrays.asList(), tags(new File(share, "one.mp3")));
        new File(share, "album").renameTo(new File(share, "disc"));
        Fixture.awaitEquals(Arrays.asList("type|Video"), () -> tags(new File(share, "disc/clip.mp4")));
        assertEquals(Arrays.asList(), tags(new File(share, "album/clip.mp4")));

        // written after it was created: the rows follow its content
        File late = new File(share, "late.mp3");
        late.createNewFile();
        // An empty file is indexed with only the type row Unknow. The write below must replace
        // that row with tags read from the new content.
        Fixture.awaitEquals(Arrays.asList("type|Unknow"), () -> tags(late));
        Files.write(late.toPath(), Files.readAllBytes(new File(share, "disc/two.mp3").toPath()));
        Fixture.awaitEquals(secondAlbum, () -> tags(late));

        // deleted: the rows go and the counts follow
        new File(share, "dated.jpg").delete();
        // Audio rises to 3 with renamed.mp3, disc/two.mp3 and late.mp3. Image falls to 0 once
        // dated.jpg is gone, and video stays at 1.
        Fixture.awaitEquals(Arrays.asList("3", "0", "1"), () -> Fixture.dbinfo().subList(1, 4));
        assertEquals(Arrays.asList(), tags(new File(share, "dated.jpg")));
    }
}
