/*
 * Browses the plug-in's folder tree the way the host does and checks what each view lists. Before
 * each test, the test media are copied into a new shared folder and a standalone rebuild indexes
 * it into sample.db in the working directory. The plug-in's folder is then hung under a fresh
 * root. Each test opens views by name with open and compares their sorted child names from names.
 */
package velveza.ums.plugin.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.pms.configuration.RendererConfiguration;
import net.pms.dlna.DLNAResource;
import net.pms.dlna.PlaylistFolder;
import net.pms.dlna.virtual.VirtualFolder;

import org.junit.Before;
import org.junit.Test;

public class BrowseTest {

    private File share;
    private DLNAResource velveza;

    @Before
    public void rebuildAndStart() throws Exception {
        // Rebuild runs in the working directory, which is where the handle check and the refresh
        // test look for sample.db. Any exit status but 0 stops the test before browsing.
        share = Fixture.share(Fixture.newWatchedFolder());
        assertEquals(0, Fixture.rebuild(new File("").getAbsoluteFile()));
        DLNAResource root = new VirtualFolder("root", null);
        root.addChild(new CRootFolderListener().getChild());
        // The plug-in's folder is the root's only child, so it sits at index 0.
        velveza = root.getChildren().get(0);
    }

    /**
     * Browses down the named folders, as the host does, and returns the last one discovered.
     */
    private static DLNAResource open(DLNAResource folder, String... path) {
        // Each folder is discovered before its children are read, and again at each step down, as
        // a host browse does. A name that matches no child fails the test at once instead of
        // yielding null.
        folder.discoverChildren();
        for (String name : path) {
            folder = folder.getChildren().stream().filter(child -> child.getName().equals(name))
                    .findFirst().orElseThrow(() -> new AssertionError("no folder " + name));
            folder.discoverChildren();
        }
        return folder;
    }

    /**
     * Sorting keeps the assertions independent of the order a view adds its children in.
     */
    private static List<String> names(DLNAResource folder) {
        return folder.getChildren().stream().map(DLNAResource::getName).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void everyViewListsItsValuesAndFiles() throws Exception {
        List<String> shared = Arrays.asList(share.getName());
        assertEquals(Arrays.asList("Music", "Photo", "Video"), names(open(velveza)));
        assertEquals(Arrays.asList("Album", "Album/Artist", "Artist", "Folder", "Genre", "Playlist"),
                names(open(velveza, "Music")));
        assertEquals(Arrays.asList("First Album", "Second Album"), names(open(velveza, "Music", "Album")));
        assertEquals(Arrays.asList("one.mp3"), names(open(velveza, "Music", "Album", "First Album")));
        assertEquals(Arrays.asList("two.mp3"),
                names(open(velveza, "Music", "Album/Artist", "Second Album/Bruno")));
        assertEquals(Arrays.asList("Anna", "Bruno"), names(open(velveza, "Music", "Artist")));
        assertEquals(Arrays.asList("one.mp3"), names(open(velveza, "Music", "Artist", "Anna")));
        assertEquals(Arrays.asList("Jazz", "Rock"), names(open(velveza, "Music", "Genre")));
        assertEquals(Arrays.asList("two.mp3"), names(open(velveza, "Music", "Genre", "Rock")));
        assertEquals(shared, names(open(velveza, "Music", "Folder")));
        DLNAResource playlists = open(velveza, "Music", "Playlist");
        assertEquals(Arrays.asList("list.m3u"), names(playlists));
        assertTrue(playlists.getChildren().get(0) instanceof PlaylistFolder);
        assertEquals(shared, names(open(velveza, "Video")));
        assertEquals(Arrays.asList("Date", "Folder", "Year"), names(open(velveza, "Photo")));
        // Date nests year, then month, from the Year/Month value 2015/3 of dated.jpg. plain.jpg
        // has no date tags, so it appears under neither Date nor Year.
        assertEquals(Arrays.asList("2015"), names(open(velveza, "Photo", "Date")));
        assertEquals(Arrays.asList("3"), names(open(velveza, "Photo", "Date", "2015")));
        assertEquals(Arrays.asList("dated.jpg"), names(open(velveza, "Photo", "Date", "2015", "3")));
        assertEquals(shared, names(open(velveza, "Photo", "Folder")));
        assertEquals(Arrays.asList("dated.jpg"), names(open(velveza, "Photo", "Year", "2015")));

        // every discovery has closed its database connection
        String db = new File("sample.db").getCanonicalPath();
        // Each entry of /proc/self/fd links to a file this JVM holds open, and getCanonicalPath
        // resolves the link to that file. A match with sample.db would mean a connection is still
        // open. This only works on Linux.
        for (File handle : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(db, handle.getCanonicalPath());
        }
    }

    @Test
    public void rendererWithoutImagesGetsNoPhotoFolder() {
        // The default configuration is one static object shared by every test in the JVM. The
        // finally block restores image support so that later tests still get a Photo folder.
        RendererConfiguration.getDefaultConf().setImageSupported(false);
        try {
            assertEquals(Arrays.asList("Music", "Video"), names(open(velveza)));
        } finally {
            RendererConfiguration.getDefaultConf().setImageSupported(true);
        }
    }

    @Test
    public void refreshListsAFileIndexedSinceTheLastBrowse() throws Exception {
        DLNAResource year = open(velveza, "Photo", "Year", "2015");
        assertEquals(Arrays.asList("dated.jpg"), names(year));

        File later = new File(share.getParentFile(), "later.jpg");
        Fixture.copy("dated.jpg", later);
        Fixture.moveIn(later, share);
        // Polls until the watch has given later.jpg a Year row. The count comes back as the string
        // 1 because query reads every column as text.
        Fixture.awaitEquals("1", () -> Fixture.query(new File("sample.db"),
                "select count(*) from mediatag where name = ? and tagname = 'Year'",
                new File(share, "later.jpg").getPath()).get(0));

        // The already opened Year/2015 node is refreshed in place, without browsing down again,
        // and must now list the new file.
        year.doRefreshChildren();
        assertEquals(Arrays.asList("dated.jpg", "later.jpg"), names(year));
    }
}
