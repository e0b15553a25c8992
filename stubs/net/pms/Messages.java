/*
 * Stand-in for the media server's Messages (the host that loads the plug-in is not served anywhere):
 * the English labels of the keys the plug-in asks for.
 */
package net.pms;

import java.util.Map;

public class Messages {

    private static final Map<String, String> LABELS = Map.ofEntries(
            Map.entry("Video", "Video"), Map.entry("Music", "Music"), Map.entry("Photo", "Photo"),
            Map.entry("Folder", "Folder"), Map.entry("Album", "Album"), Map.entry("Artist", "Artist"),
            Map.entry("Album/Artist", "Album/Artist"), Map.entry("Genre", "Genre"),
            Map.entry("Playlist", "Playlist"), Map.entry("Date", "Date"), Map.entry("Year", "Year"));

    public static String getString(String key) {
        return LABELS.getOrDefault(key, key);
    }
}
