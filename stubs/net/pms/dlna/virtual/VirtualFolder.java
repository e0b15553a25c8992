/*
 * Stand-in for the media server's folder that stands on no folder on disk (the host is not served
 * anywhere).
 */
package net.pms.dlna.virtual;

import net.pms.dlna.DLNAResource;

public class VirtualFolder extends DLNAResource {

    public VirtualFolder(String name, String thumbnailIcon) {
        super(name);
    }
}
