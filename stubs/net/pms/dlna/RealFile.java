/*
 * Stand-in for the media server's node of a file or folder on disk (the host is not served
 * anywhere).
 */
package net.pms.dlna;

import java.io.File;

public class RealFile extends DLNAResource {

    private final File file;

    public RealFile(File file) {
        super(file.getName());
        this.file = file;
    }

    public boolean isValidForDB() {
        return file.isFile();
    }
}
