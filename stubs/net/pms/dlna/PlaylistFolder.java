/*
 * Stand-in for the media server's node of a playlist file (the host is not served anywhere).
 */
package net.pms.dlna;

import java.io.File;

public class PlaylistFolder extends DLNAResource {

    public PlaylistFolder(File playlist) {
        super(playlist.getName());
    }
}
