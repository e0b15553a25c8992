/*
 * Stand-in for the media server itself (the host that loads the plug-in is not served anywhere).
 * Its shared folders are the "folders" line of its profile file, the system property pms.profile,
 * by default the UTF8 file the plug-in's rebuild reads: "folders = /a,/b", "&comma;" for a comma
 * inside a path.
 */
package net.pms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class PMS {

    private static final PMS INSTANCE = new PMS();

    public static PMS get() {
        return INSTANCE;
    }

    public File[] getFoldersConf() {
        String profile = System.getProperty("pms.profile", "/usr/local/AppCentral/upnp-server-v2/ums/UTF8");
        List<File> folders = new ArrayList<File>();
        try {
            for (String line : Files.readAllLines(Path.of(profile))) {
                if (line.startsWith("folders")) {
                    for (String folder : line.substring(line.indexOf("=") + 1).trim().split(",")) {
                        if (!folder.isEmpty()) {
                            folders.add(new File(folder.replace("&comma;", ",")));
                        }
                    }
                    break;
                }
            }
        } catch (IOException e) {
            System.err.println(e);
        }
        return folders.toArray(new File[0]);
    }
}
