/*
 * Presents the tag database as a browsable virtual folder tree, choosing each folder's children
 * from its own name and the names of its parent and grandparent. The root at depth 2 offers Music,
 * Video and Photo folders according to what the default renderer supports. Music and Photo then
 * offer fixed category folders, each category lists the distinct tag values found in mediatag, and
 * each value folder lists the matching files as real files. Video and both Folder categories show
 * the configured shared folders directly. Children are built once per folder and kept until
 * doRefreshChildren rebuilds them.
 */
package velveza.ums.plugin.tag;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.pms.Messages;
import net.pms.PMS;
import net.pms.dlna.DLNAResource;
import net.pms.dlna.PlaylistFolder;
import net.pms.dlna.RealFile;
import net.pms.dlna.virtual.VirtualFolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CVirtualFolderSeekDB extends VirtualFolder {

    private static final Logger _oLogger = LoggerFactory.getLogger(CVirtualFolderSeekDB.class);
    /**
     * These localized labels both name the folders created here and identify them later, because
     * discoverChildren picks its branch by comparing folder names against them.
     */
    private static final String S_VIDEO = Messages.getString("Video");
    private static final String S_AUDIO = Messages.getString("Music");
    private static final String S_IMAGE = Messages.getString("Photo");
    private static final String S_FOLDER = Messages.getString("Folder");
    private static final String S_ALBUM = Messages.getString("Album");
    private static final String S_ARTIST = Messages.getString("Artist");
    private static final String S_ALBUMANDARTIST = Messages.getString("Album/Artist");
    private static final String S_GENRE = Messages.getString("Genre");
    private static final String S_PLAYLIST = Messages.getString("Playlist");
    private static final String S_DATE = Messages.getString("Date");
    private static final String S_YEAR = Messages.getString("Year");
    private static final String S_DATABASE_NAME = "sqlite";
    /**
     * Same relative path that CRootFolderListener writes to, so both must run with the same
     * working directory.
     */
    private static final String S_DATABASE_FILE_PATH = "./sample.db";
    /**
     * The value countDepth returns for the plugin root: the root itself plus one ancestor.
     */
    private static final int I_DEPTH_OF_PLUGIN_ROOT = 2;

    public CVirtualFolderSeekDB(String name, String thumbnailIcon) {
        super(name, thumbnailIcon);
    }

    @Override
    public void discoverChildren() {
        _oLogger.trace("[VELVEZA] VirtualFolderSeekDB.discoverChildren()");
        // Discovery succeeds once per folder; later calls return the cached children until a
        // refresh.
        if (isDiscovered()) {
            return;
        }
        // Only the plugin root takes this branch. Every deeper folder has at least two ancestors,
        // so the getParent().getParent() calls below always have an object to call on.
        if (I_DEPTH_OF_PLUGIN_ROOT == countDepth()) {
            if (getDefaultRenderer().isAudioSupported()) {
                this.addChild(new CVirtualFolderSeekDB(S_AUDIO, null));
            }
            if (getDefaultRenderer().isVideoSupported()) {
                this.addChild(new CVirtualFolderSeekDB(S_VIDEO, null));
            }
            if (getDefaultRenderer().isImageSupported()) {
                this.addChild(new CVirtualFolderSeekDB(S_IMAGE, null));
            }
        } else {
            Connection connection = null;
            try {
                Class.forName("org.sqlite.JDBC");
                connection = DriverManager.getConnection("jdbc:sqlite:" + CVirtualFolderSeekDB.S_DATABASE_FILE_PATH);
                Statement statement = connection.createStatement();
                statement.setQueryTimeout(30);  // set timeout to 30 sec.
                ResultSet rs;
                PreparedStatement query;
                // The grandparent check comes first, so a month folder under Photo, Date and a
                // year is matched here before the year-folder branch below. The parent's name is
                // the year and this folder's name the month, rejoined as year/month, e.g. parent
                // 2015 and name 3 give "2015/3".
                if (getParent().getParent().getName().equals(S_DATE)
                        && getParent().getParent().getParent().getName().equals(
                                S_IMAGE)) {
                    // match "Year/Month"
                    rs = statement.executeQuery("select distinct name from mediatag where avi == \"Image\" AND tagname == \"Year/Month\" AND tagvalue == \""
                            + getParent().getName() + "/" + getName() + "\"");
                    while (rs.next()) {
                        this.addChild(new RealFile(new File(rs.getString("name"))));
                    }
                } else if (getParent().getName().equals(S_DATE)
                        && getParent().getParent().getName().equals(S_IMAGE)) {
                    // list the months of this year from "Year/Month"
                    rs = statement.executeQuery("select distinct tagvalue from mediatag where avi == \"Image\" AND tagname == \"Year/Month\" AND tagvalue LIKE \""
                            + getName() + "%\"");
                    while (rs.next()) {
                        // month part after "yyyy/"
                        this.addChild(new CVirtualFolderSeekDB(rs.getString("tagvalue").substring(5), null));
                    }
                } else if (getParent().getName().equals(S_YEAR)
                        && getParent().getParent().getName().equals(S_IMAGE)) {
                    // match "Year"
                    rs = statement.executeQuery("select distinct name from mediatag where avi == \"Image\" AND tagname == \"Year\" AND tagvalue == \""
                            + getName() + "\"");
                    while (rs.next()) {
                        this.addChild(new RealFile(new File(rs.getString(
                                "name"))));
                    }
                } else if (getParent().getName().equals(S_ALBUM)
                        && getParent().getParent().getName().equals(S_AUDIO)) {
                    // match "Album"
                    query = connection.prepareStatement("select distinct name from mediatag where avi == \"Audio\" AND tagname == \"Album\" AND tagvalue == ?");
                    query.setString(1, getName());
                    rs = query.executeQuery();
                    while (rs.next()) {
                        this.addChild(new RealFile(new File(rs.getString(
                                "name"))));
                    }
                } else if (getParent().getName().equals(S_ALBUMANDARTIST)
                        && getParent().getParent().getName().equals(S_AUDIO)) {
                    // match "Album/Artist"
                    query = connection.prepareStatement("select distinct name from mediatag where avi == \"Audio\" AND tagname == \"Album/Artist\" AND tagvalue == ?");
                    query.setString(1, getName());
                    rs = query.executeQuery();
                    while (rs.next()) {
                        this.addChild(new RealFile(new File(rs.getString(
                                "name"))));
                    }
                } else if (getParent().getName().equals(S_ARTIST)
                        && getParent().getParent().getName().equals(S_AUDIO)) {
                    // match "Artist"
                    query = connection.prepareStatement("select distinct name from mediatag where avi == \"Audio\" AND tagname == \"Artist\" AND tagvalue == ?");
                    query.setString(1, getName());
                    rs = query.executeQuery();
                    while (rs.next()) {
                        this.addChild(new RealFile(new File(rs.getString(
                                "name"))));
                    }
                } else if (getParent().getName().equals(S_GENRE)
                        && getParent().getParent().getName().equals(S_AUDIO)) {
                    // match "Genre"
                    query = connection.prepareStatement("select distinct name from mediatag where avi == \"Audio\" AND tagname == \"Genre\" AND tagvalue == ?");
                    query.setString(1, getName());
                    rs = query.executeQuery();
                    while (rs.next()) {
                        this.addChild(new RealFile(new File(rs.getString(
                                "name"))));
                    }
                } else if (getName().equals(S_DATE)
                        && getParent().getName().equals(S_IMAGE)) {
                    // show the years of image folder "Date"
                    rs = statement.executeQuery("select distinct tagvalue from mediatag where avi == \"Image\" AND tagname == \"Year\"");
                    while (rs.next()) {
                        this.addChild(new CVirtualFolderSeekDB(rs.getString("tagvalue"), null));
                    }
                } else if (getName().equals(S_FOLDER)
                        && getParent().getName().equals(S_IMAGE)) {
                    // show child-folders of image folder "Folder"
                    File[] files = PMS.get().getFoldersConf();
                    if (files != null && files.length != 0) {
                        for (File f : files) {
                            this.addChild(new RealFile(f));
                        }
                    }
                } else if (getName().equals(S_YEAR)
                        && getParent().getName().equals(S_IMAGE)) {
                    // show child-folders of image folder "Year"
                    rs = statement.executeQuery("select distinct tagvalue from mediatag where avi == \"Image\" AND tagname == \"Year\"");
                    while (rs.next()) {
                        this.addChild(new CVirtualFolderSeekDB(rs.getString("tagvalue"), null));
                    }
                } else if (getName().equals(S_ALBUM)
                        && getParent().getName().equals(S_AUDIO)) {
                    // show child-folders of audio folder "Album"
                    rs = statement.executeQuery("select distinct tagvalue from mediatag where avi == \"Audio\" AND tagname == \"Album\"");
                    while (rs.next()) {
                        this.addChild(new CVirtualFolderSeekDB(rs.getString("tagvalue"), null));
                    }
                } else if (getName().equals(S_ALBUMANDARTIST)
                        && getParent().getName().equals(S_AUDIO)) {
                    // show child-folders of audio folder "Album/Artist"
                    rs = statement.executeQuery("select distinct tagvalue from mediatag where avi == \"Audio\" AND tagname == \"Album/Artist\"");
                    while (rs.next()) {
                        this.addChild(new CVirtualFolderSeekDB(rs.getString("tagvalue"), null));
                    }
                } else if (getName().equals(S_ARTIST)
                        && getParent().getName().equals(S_AUDIO)) {
                    // show child-folders of audio folder "Artist"
                    rs = statement.executeQuery("select distinct tagvalue from mediatag where avi == \"Audio\" AND tagname == \"Artist\"");
                    while (rs.next()) {
                        this.addChild(new CVirtualFolderSeekDB(rs.getString("tagvalue"), null));
                    }
                } else if (getName().equals(S_FOLDER)
                        && getParent().getName().equals(S_AUDIO)) {
                    // show child-folders of audio folder "Folder"
                    File[] files = PMS.get().getFoldersConf();
                    if (files != null && files.length != 0) {
                        for (File f : files) {
                            this.addChild(new RealFile(f));
                        }
                    }
                } else if (getName().equals(S_GENRE)
                        && getParent().getName().equals(S_AUDIO)) {
                    // show child-folders of audio folder "Genre"
                    rs = statement.executeQuery("select distinct tagvalue from mediatag where avi == \"Audio\" AND tagname == \"Genre\"");
                    while (rs.next()) {
                        this.addChild(new CVirtualFolderSeekDB(rs.getString("tagvalue"), null));
                    }
                } else if (getName().equals(S_PLAYLIST)
                        && getParent().getName().equals(S_AUDIO)) {
                    // show child-folders of audio folder "Playlist"
                    rs = statement.executeQuery("select distinct name from mediatag where avi == \"Unknow\" AND tagname == \"playlist\"");
                    while (rs.next()) {
                        this.addChild(new PlaylistFolder(new File(rs.getString("name"))));
                    }
                } else if (getName().equals(S_AUDIO)) {
                    // show child-folders: "Album", "Album/Artist", "Artist",
                    // "Folder", "Genre", "Playlist"
                    this.addChild(
                            new CVirtualFolderSeekDB(S_ALBUM, null));
                    this.addChild(new CVirtualFolderSeekDB(
                            S_ALBUMANDARTIST, null));
                    this.addChild(new CVirtualFolderSeekDB(S_ARTIST, null));
                    this.addChild(new CVirtualFolderSeekDB(S_FOLDER, null));
                    this.addChild(new CVirtualFolderSeekDB(S_GENRE, null));
                    this.addChild(new CVirtualFolderSeekDB(S_PLAYLIST, null));
                } else if (getName().equals(S_VIDEO)) {
                    // show shared_real_folders
                    File[] files = PMS.get().getFoldersConf();
                    if (files != null && files.length != 0) {
                        for (File f : files) {
                            this.addChild(new RealFile(f));
                        }
                    }
                } else if (getName().equals(S_IMAGE)) {
                    // show child-folders: "Date", "Folder", "Year"
                    this.addChild(new CVirtualFolderSeekDB(S_DATE, null));
                    this.addChild(new CVirtualFolderSeekDB(S_FOLDER, null));
                    this.addChild(new CVirtualFolderSeekDB(S_YEAR, null));
                }
            } catch (Exception e) {
                System.err.println("Exception " + e.getMessage());
                // A failed discovery keeps nothing and stays undiscovered, so the next browse
                // tries again.
                getChildren().clear();
                return;
            } finally {
                // Closing the connection also closes its statements and result sets.
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception e) {
                    System.err.println("Exception " + e.getMessage());
                }
            }
        }
        setDiscovered(true);
    }

    @Override
    public boolean isRefreshNeeded() {
        _oLogger.trace("[VELVEZA] VirtualFolderSeekDB.isRefreshNeeded(false)");
        return false;
    }

    @Override
    public void doRefreshChildren() {
        _oLogger.trace("[VELVEZA] VirtualFolderSeekDB.doRefreshChildren()");
        getChildren().clear();
        setDiscovered(false);
        discoverChildren();
    }

    /**
     * Counts this folder and every ancestor until getParent() returns null, e.g. a folder whose
     * parent has no parent yields 2.
     */
    private int countDepth() {
        DLNAResource tmp = this;
        int depth = 0;
        while (tmp != null) {
            tmp = tmp.getParent();
            ++depth;
        }
        return depth;
    }
}
