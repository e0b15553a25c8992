/*
 * Shared by the tests: the host's fixed settings folder, the test media, the standalone rebuild
 * run as its README command runs it, and reads of mediatag and DBINFO.
 */
package velveza.ums.plugin.tag;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

class Fixture {

    static final File UMS = new File("/usr/local/AppCentral/upnp-server-v2/ums");
    static final File DBINFO = new File(UMS, "DBINFO");
    static final String[] MEDIA = {"one.mp3", "two.mp3", "dated.jpg", "plain.jpg", "clip.mp4", "list.m3u"};

    /**
     * Copies the test media into dir and lists dir as the only shared folder.
     */
    static File share(File dir) throws Exception {
        dir.mkdirs();
        for (String name : MEDIA) {
            copy(name, new File(dir, name));
        }
        writeSettings("name = test", "folders = " + dir.getPath().replace(",", "&comma;"));
        return dir;
    }

    static void copy(String media, File to) throws Exception {
        Files.copy(Fixture.class.getResourceAsStream("/media/" + media), to.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    static void writeSettings(String... lines) throws Exception {
        UMS.mkdirs();
        Files.write(new File(UMS, "UTF8").toPath(), Arrays.asList(lines));
    }

    /**
     * Runs CRootFolderListener.main in its own JVM in workDir and returns its exit status. Run by
     * root, the JVM lacks the two capabilities that let root read a folder closed to it.
     */
    static int rebuild(File workDir) throws Exception {
        String base = System.getProperty("basedir");
        List<String> command = new ArrayList<String>();
        if (System.getProperty("user.name").equals("root")) {
            command.addAll(Arrays.asList("setpriv", "--bounding-set=-dac_override,-dac_read_search"));
        }
        command.addAll(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                base + "/target/classes:" + base + "/target/lib/*",
                "velveza.ums.plugin.tag.CRootFolderListener"));
        return new ProcessBuilder(command).directory(workDir).inheritIO().start().waitFor();
    }

    /**
     * The rows of a query on a database file, each row's columns joined by "|".
     */
    static List<String> query(File db, String sql, String... values) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
            PreparedStatement query = connection.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                query.setString(i + 1, values[i]);
            }
            ResultSet rs = query.executeQuery();
            while (rs.next()) {
                StringBuilder row = new StringBuilder(rs.getString(1));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append('|').append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    static List<String> dbinfo() throws Exception {
        return Files.readAllLines(DBINFO.toPath());
    }

    /**
     * A new folder in the working directory, for watches: it is never deleted, so no late event
     * from it rewrites DBINFO while another test reads it.
     */
    static File newWatchedFolder() throws Exception {
        return Files.createTempDirectory(new File("").getAbsoluteFile().toPath(), "share").toFile();
    }

    /**
     * Moves a file or folder into a watched folder in one step, so the watch sees it whole.
     */
    static void moveIn(File staged, File folder) throws Exception {
        Files.move(staged.toPath(), new File(folder, staged.getName()).toPath(),
                StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Waits at most ten seconds for what a watch event changes, then asserts it. A read that fails,
     * as one of DBINFO while an event rewrites it can, counts as a value that differs.
     */
    static void awaitEquals(Object expected, Callable<Object> actual) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        Object last = null;
        while (System.currentTimeMillis() < end) {
            try {
                last = actual.call();
            } catch (Exception e) {
                last = e;
            }
            if (expected.equals(last)) {
                break;
            }
            Thread.sleep(100);
        }
        assertEquals(expected, last);
    }
}
