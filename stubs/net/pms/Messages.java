/*
 * Stand-in for the media server's Messages (the host that loads the plug-in is not served anywhere).
 * The keys the plug-in asks for (Video, Music, Photo, Folder, Album, Artist, Album/Artist, Genre,
 * Playlist, Date, Year) are their own English labels.
 */
package net.pms;

public class Messages {

    public static String getString(String key) {
        return key;
    }
}
