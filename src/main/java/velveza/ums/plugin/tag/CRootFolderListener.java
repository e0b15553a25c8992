/*
 * Builds and maintains a SQLite table, mediatag, that maps each media file path to tag rows: kind,
 * album, artist, genre, photo year and month, and a playlist flag. It also hands the media server
 * a root virtual folder that browses those rows. buildDB, run from main, drops and recreates the
 * table, reads the shared folder list from a settings file and walks every folder recursively
 * through addFileToDB. getChild registers a recursive watch on each configured folder, so later
 * creations, changes, deletions and renames add or remove the rows of one path and of the files
 * under it. After every change the distinct-file counts for Audio, Image and Video are rewritten,
 * after a Unix timestamp, into the DBINFO file.
 */
package velveza.ums.plugin.tag;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JComponent;

import net.contentobjects.jnotify.JNotify;
import net.contentobjects.jnotify.JNotifyListener;
import net.pms.PMS;
import net.pms.dlna.DLNAResource;
import net.pms.dlna.MediaInfo;
import net.pms.dlna.RealFile;
import net.pms.external.AdditionalFolderAtRoot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRootFolderListener implements AdditionalFolderAtRoot {

    private static final Logger _oLogger = LoggerFactory.getLogger(CRootFolderListener.class);
    private static boolean builded = false;
    /**
     * Event mask passed unchanged to JNotify.addWatch for every folder watched in getChild: files
     * created, deleted, modified and renamed.
     */
    private static int mask = JNotify.FILE_ANY;
    private static final String S_DATABASE_NAME = "sqlite";
    /**
     * A relative path, so the database lands in the process working directory;
     * CVirtualFolderSeekDB opens the same relative path, so reader and writer must share that
     * directory.
     */
    private static final String S_DATABASE_FILE_PATH = "./sample.db";
    private static Integer audio = 0;
    private static Integer video = 0;
    private static Integer image = 0;

    /**
     * Standalone full rebuild: the exit status is -1 if buildDB throws anything and 0 otherwise.
     */
    public static void main(String[] args) {
        try {
            buildDB();
        } catch (Exception e) {
            System.exit(-1);
        }
        System.exit(0);
    }

    // Keeps the tag database and the DBINFO counts in sync with files
    // created, deleted or renamed in a watched folder.
    class Listener implements JNotifyListener {

        /**
         * A rename is handled as removing the old path's rows and indexing the new path. Both
         * steps run under this listener's lock, but fileCreated is not synchronized itself, so the
         * lock only orders this method against fileDeleted on the same instance.
         */
        public synchronized void fileRenamed(int wd, String rootPath, String oldName, String newName) {
            fileDeleted(wd, rootPath, oldName);
            fileCreated(wd, rootPath, newName);
        }

        /**
         * A content change indexes the path again, as a rename onto itself does, so a file whose
         * create event came while it was still being written gets the rows of its final content.
         */
        public void fileModified(int wd, String rootPath, String name) {
            fileRenamed(wd, rootPath, name, name);
        }

        public synchronized void fileDeleted(int wd, String rootPath, String name) {
            Connection connection = null;
            try {
                _oLogger.trace("[VELVEZA] fileDeleted " + rootPath + "/" + name);
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + CRootFolderListener.S_DATABASE_FILE_PATH);
                Statement statement = connection.createStatement();
                statement.setQueryTimeout(30);
                // Doubling every double quote keeps the path inside the SQL string literal. The
                // rows whose name is exactly rootPath/name are removed, then those of the path as
                // addFileToDB stores it (File drops the trailing "/" of the empty name that a watch
                // on the file itself reports) and of the files under it when it was a folder.
                statement.executeUpdate("delete from mediatag where name = \""
                        + rootPath.replaceAll("\"", "\"\"") + "/"
                        + name.replaceAll("\"", "\"\"") + "\"");
                String path = new File(rootPath + "/" + name).getAbsolutePath();
                PreparedStatement pathAndFilesUnder = connection.prepareStatement("delete from mediatag where name = ? or instr(name, ?) = 1");
                pathAndFilesUnder.setString(1, path);
                pathAndFilesUnder.setString(2, path + "/");
                pathAndFilesUnder.executeUpdate();
                // FileWriter without append truncates DBINFO, so each event rewrites all four
                // lines: seconds, then the Audio, Image and Video counts, e.g. seconds, 12, 40, 3
                // with no newline after the last.
                BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
                        "/usr/local/AppCentral/upnp-server-v2/ums/DBINFO")));
                String nl = "\n";
                Date date = new Date();
                // Integer division turns milliseconds into whole Unix seconds, e.g. 1234567 ms
                // gives 1234.
                Long lDate = date.getTime() / 1000;
                bw.write(lDate.toString(), 0, lDate.toString().length());
                bw.write(nl, 0, nl.length());
                // distinct counts files rather than rows, so a file indexed twice, for example by
                // a repeated create event, is counted once.
                ResultSet rs = statement.executeQuery("select count(distinct name) as number from mediatag where tagname = \"type\" and tagvalue = \"Audio\"");
                // An aggregate query always yields exactly one row, so the result of next() is not
                // checked.
                rs.next();
                bw.write(rs.getString("number"), 0, rs.getString("number").length());
                bw.write(nl, 0, nl.length());
                rs = statement.executeQuery("select count(distinct name) as number from mediatag where tagname = \"type\" and tagvalue = \"Image\"");
                rs.next();
                bw.write(rs.getString("number"), 0, rs.getString("number").length());
                bw.write(nl, 0, nl.length());
                rs = statement.executeQuery("select count(distinct name) as number from mediatag where tagname = \"type\" and tagvalue = \"Video\"");
                rs.next();
                bw.write(rs.getString("number"), 0, rs.getString("number").length());
                bw.close();
                connection.close();
            } catch (Exception e) {
                System.err.println(e);
            } finally {
                // A failed event closes its connection too.
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    System.err.println(e);
                }
            }
        }

        /**
         * Indexes one new path with a fresh MediaInfo and connection per event, then rewrites
         * DBINFO the same way fileDeleted does. A created directory is walked by addFileToDB, so
         * everything already inside it is indexed too.
         */
        public void fileCreated(int wd, String rootPath, String name) {
            Connection connection = null;
            try {
                _oLogger.trace("[VELVEZA] fileCreated " + rootPath + "/" + name);
                MediaInfo mediainfo = new MediaInfo();
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + CRootFolderListener.S_DATABASE_FILE_PATH);
                Statement statement = connection.createStatement();
                statement.setQueryTimeout(30);
                addFileToDB(new File(rootPath + "/" + name), statement,
                        mediainfo);
                BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
                        "/usr/local/AppCentral/upnp-server-v2/ums/DBINFO")));
                String nl = "\n";
                Date date = new Date();
                Long lDate = date.getTime() / 1000;
                bw.write(lDate.toString(), 0, lDate.toString().length());
                bw.write(nl, 0, nl.length());
                ResultSet rs = statement.executeQuery("select count(distinct name) as number from mediatag where tagname = \"type\" and tagvalue = \"Audio\"");
                rs.next();
                bw.write(rs.getString("number"), 0, rs.getString("number").length());
                bw.write(nl, 0, nl.length());
                rs = statement.executeQuery("select count(distinct name) as number from mediatag where tagname = \"type\" and tagvalue = \"Image\"");
                rs.next();
                bw.write(rs.getString("number"), 0, rs.getString("number").length());
                bw.write(nl, 0, nl.length());
                rs = statement.executeQuery("select count(distinct name) as number from mediatag where tagname = \"type\" and tagvalue = \"Video\"");
                rs.next();
                bw.write(rs.getString("number"), 0, rs.getString("number").length());
                bw.close();
                connection.close();
            } catch (Exception e) {
                System.err.println(e);
            } finally {
                // A failed event closes its connection too.
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    System.err.println(e);
                }
            }
        }
    }

    public JComponent config() {
        return null;
    }

    /**
     * The value returned here is the package name.
     */
    public String name() {
        return "velveza.ums.plugin.tag";
    }

    /**
     * Nothing is released here; the watches added in getChild are not removed by this class.
     */
    public void shutdown() {
    }

    /**
     * Adds one recursive watch (third argument true) per configured folder, each with its own
     * Listener, then returns the root browse folder. An exception from addWatch ends the loop, so
     * folders after the failing one are not watched, but the root folder is still returned.
     */
    public DLNAResource getChild() {
        File[] files = PMS.get().getFoldersConf();

        // With no configured folders no watch is set, and the root folder is still returned below.
        if (files != null && files.length != 0) {
            try {
                for (File f : files) {
                    JNotify.addWatch(f.getAbsolutePath(), mask, true, new Listener());
                    _oLogger.trace("[VELVEZA] watching " + f.getAbsolutePath());
                }
            } catch (Exception e) {
                System.err.println(e);
            }
        }
        // The returned folder is expected to sit at depth 2 as CVirtualFolderSeekDB.countDepth
        // measures it, which is what makes it build the top-level kind folders.
        return new CVirtualFolderSeekDB("VELVEZA", null);
    }

    /**
     * Full rebuild: all earlier tags are discarded, then every file under the configured folders
     * is indexed again. jna.nosys is set before the MediaInfo instance is created.
     */
    private static void buildDB() throws Exception {
        _oLogger.info("[VELVEZA] VirtualFolderSeekDB.buildDB()");
        System.setProperty("jna.nosys", "true");
        MediaInfo mediainfo = new MediaInfo();
        Class.forName("org.sqlite.JDBC");
        Connection connection = DriverManager.getConnection("jdbc:sqlite:" + S_DATABASE_FILE_PATH);
        Statement statement = connection.createStatement();
        statement.setQueryTimeout(30);
        statement.executeUpdate("drop table if exists mediatag");
        // After the drop this always creates a new empty table; its columns hold the file path,
        // the media kind, the tag name and the tag value.
        statement.executeUpdate("create table if not exists mediatag (name string, avi string, tagname string, tagvalue string)");

        BufferedReader br = new BufferedReader(new FileReader(new File(
                "/usr/local/AppCentral/upnp-server-v2/ums/UTF8")));
        String line;
        ArrayList<File> directories = new ArrayList<File>();
        while ((line = br.readLine()) != null) {
            // Only the first line starting with "folders" is used; the break below ends the scan
            // there. For example, "folders = /a,/b&comma;c" is cut after '=', trimmed and split
            // into "/a" and "/b&comma;c", giving /a and /b,c. Entries are not trimmed, so "/a, /b"
            // yields " /b" with a leading space.
            if (line.startsWith("folders")) {
                line = line.substring(line.indexOf("=") + 1);
                line = line.trim();
                String[] strarrFolders = line.split(",");
                for (String folder : strarrFolders) {
                    // The escape is restored only after splitting, so a comma inside a folder path
                    // does not split it.
                    folder = folder.replaceAll("&comma;", ",");
                    File file = new File(folder);
                    directories.add(file);
                }
                break;
            }
        }
        br.close();
        File[] files = new File[directories.size()];
        directories.toArray(files);

        // With no folder listed, the new table stays empty and DBINFO is not rewritten.
        if (files == null || files.length == 0) {
            _oLogger.info("[VELVEZA] No shared folder");
        } else {
            for (File f : files) {
                // Each top folder is tried on its own, so a failure in one is printed and the
                // others are still indexed. A failure deep inside a folder propagates up here and
                // ends the rest of that folder's walk.
                try {
                    addFileToDB(f, statement, mediainfo);
                } catch (Exception e) {
                    System.err.println(e);
                }
            }
            // Same four-line DBINFO format that the listener writes after each event.
            BufferedWriter bw = new BufferedWriter(new FileWriter(new File(
                    "/usr/local/AppCentral/upnp-server-v2/ums/DBINFO")));
            String nl = "\n";
            Date date = new Date();
            Long lDate = date.getTime() / 1000;
            bw.write(lDate.toString(), 0, lDate.toString().length());
            bw.write(nl, 0, nl.length());
            ResultSet rs = statement.executeQuery("select count(distinct name) as number from mediatag where tagname = \"type\" and tagvalue = \"Audio\"");
            rs.next();
            bw.write(rs.getString("number"), 0, rs.getString("number").length());
            bw.write(nl, 0, nl.length());
            rs = statement.executeQuery("select count(distinct name) as number from mediatag where tagname = \"type\" and tagvalue = \"Image\"");
            rs.next();
            bw.write(rs.getString("number"), 0, rs.getString("number").length());
            bw.write(nl, 0, nl.length());
            rs = statement.executeQuery("select count(distinct name) as number from mediatag where tagname = \"type\" and tagvalue = \"Video\"");
            rs.next();
            bw.write(rs.getString("number"), 0, rs.getString("number").length());
            bw.close();
            _oLogger.info("[VELVEZA] VirtualFolderSeekDB.buildDB() END");
            connection.close();
        }
    }

    /**
     * Walks directories depth first and indexes each file that RealFile.isValidForDB accepts;
     * directories themselves get no rows. The single MediaInfo is shared across the walk, opened
     * for each file and closed once that file's rows are inserted.
     */
    private static void addFileToDB(File file, Statement statement,
            MediaInfo mediainfo) throws Exception {
        if (file.isDirectory()) {
            _oLogger.info("[VELVEZA] Add folder \"" + file.getAbsolutePath()
                    + "\"");
            // File.list() returns null for a directory it cannot read, which is skipped.
            String[] childrenName = file.list();
            if (childrenName == null) {
                return;
            }
            for (String childName : childrenName) {
                addFileToDB(
                        new File(file.getAbsolutePath() + "/" + childName),
                        statement, mediainfo);
            }
        } else {
            _oLogger.info("[VELVEZA] Add file \"" + file.getAbsolutePath()
                    + "\"");
            RealFile realFile = new RealFile(file);
            if (realFile.isValidForDB()) {
                mediainfo.Open(file.getAbsolutePath());
                // The kind is the first stream found: any video stream wins, then audio, then an
                // image stream with a format or a width; otherwise it stays "Unknow", the exact
                // value the audio Playlist view queries for. An mp4 with video and audio tracks is
                // therefore Video and gets no album or artist rows.
                String avi = "Unknow";
                if (mediainfo.Get(MediaInfo.StreamType.Video, 0, "Format").length() != 0) {
                    avi = "Video";
                } else if (mediainfo.Get(MediaInfo.StreamType.Audio, 0, "Format").length() != 0) {
                    avi = "Audio";
                } else if (mediainfo.Get(MediaInfo.StreamType.Image, 0, "Format").length() != 0
                        || mediainfo.Get(MediaInfo.StreamType.Image, 0, "Width").length() != 0) {
                    avi = "Image";
                }
                // Every indexed file gets exactly one type row, with the kind in both avi and
                // tagvalue; the DBINFO counts read these rows.
                statement.executeUpdate("insert into mediatag values(\""
                        + file.getAbsolutePath().replaceAll("\"", "\"\"")
                        + "\",\""
                        + avi
                        + "\",\""
                        + "type"
                        + "\",\""
                        + avi
                        + "\")");
                // Reference comparison works here because avi is only ever assigned one of the
                // string literals above, and identical literals share one interned instance.
                if (avi == "Audio") {

                    // MediaInfo returns an empty string for a missing field, so only tags with a
                    // value are stored.
                    String album = mediainfo.Get(MediaInfo.StreamType.General,
                            0, "Album");
                    if (album.length() != 0) {
                        statement.executeUpdate("insert into mediatag values(\""
                                + file.getAbsolutePath().replaceAll("\"", "\"\"")
                                + "\",\""
                                + avi
                                + "\",\""
                                + "Album"
                                + "\",\""
                                + album.replaceAll("\"", "\"\"") + "\")");
                    }
                    String artist = mediainfo.Get(MediaInfo.StreamType.General,
                            0, "Performer");
                    if (artist.length() != 0) {
                        statement.executeUpdate("insert into mediatag values(\""
                                + file.getAbsolutePath().replaceAll("\"", "\"\"")
                                + "\",\""
                                + avi
                                + "\",\""
                                + "Artist"
                                + "\",\""
                                + artist.replaceAll("\"", "\"\"") + "\")");
                    }
                    String genre = mediainfo.Get(MediaInfo.StreamType.General,
                            0, "Genre");
                    // The combined row is written only when both album and artist exist, stored as
                    // album/artist, e.g. album X and artist Y give "X/Y".
                    if (artist.length() != 0 && album.length() != 0) {
                        statement.executeUpdate("insert into mediatag values(\""
                                + file.getAbsolutePath().replaceAll("\"", "\"\"")
                                + "\",\""
                                + avi
                                + "\",\""
                                + "Album/Artist"
                                + "\",\""
                                + album.replaceAll("\"", "\"\"")
                                + "/"
                                + artist.replaceAll("\"", "\"\"") + "\")");
                    }
                    if (genre.length() != 0) {
                        statement.executeUpdate("insert into mediatag values(\""
                                + file.getAbsolutePath().replaceAll("\"", "\"\"")
                                + "\",\""
                                + avi
                                + "\",\""
                                + "Genre"
                                + "\",\""
                                + genre.replaceAll("\"", "\"\"") + "\")");
                    }
                }
                // java.util.Date counts years from 1900 and months from 0, so year offset y and
                // month index m are stored as y+1900 and m+1; months are not zero-padded. A file
                // without an EXIF sub-IFD or a readable date ends in the catch below and keeps
                // only its type row.
                if (avi == "Image") {
                    try {
                        Metadata metadata = ImageMetadataReader.readMetadata(
                                file);
                        ExifSubIFDDirectory directory = metadata.getDirectory(ExifSubIFDDirectory.class);
                        Date date = directory.getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL);

                        if (date != null) {
                            statement.executeUpdate("insert into mediatag values(\""
                                    + file.getAbsolutePath().replaceAll("\"", "\"\"")
                                    + "\",\""
                                    + avi
                                    + "\",\""
                                    + "Year"
                                    + "\",\""
                                    + (date.getYear() + 1900)
                                    + "\")");
                            statement.executeUpdate("insert into mediatag values(\""
                                    + file.getAbsolutePath().replaceAll("\"", "\"\"")
                                    + "\",\""
                                    + avi
                                    + "\",\""
                                    + "Year/Month"
                                    + "\",\""
                                    + (date.getYear() + 1900)
                                    + "/"
                                    + (date.getMonth() + 1)
                                    + "\")");
                        }
                    } catch (Exception e) {
                        System.err.println(e);
                    }
                }

                // Playlists are matched by a case-sensitive file name suffix. The flag row carries
                // the kind found above, and the audio Playlist view lists only the rows whose kind
                // is "Unknow".
                if (file.getName().endsWith("m3u")
                        || file.getName().endsWith("pls")
                        || file.getName().endsWith("m3u8")
                        || file.getName().endsWith("cue")) {
                    statement.executeUpdate("insert into mediatag values(\""
                            + file.getAbsolutePath().replaceAll("\"", "\"\"")
                            + "\",\""
                            + avi
                            + "\",\""
                            + "playlist"
                            + "\", \""
                            + "true"
                            + "\")");
                }
                // The shared MediaInfo is released after each file so it can open the next one.
                mediainfo.Close();
            }
        }
    }
}
