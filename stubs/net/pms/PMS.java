/*
 * Stand-in for the media server itself (the host that loads the plug-in is not served anywhere).
 * Its shared folders are the "folders" line of its profile file, the system property pms.profile,
 * by default the UTF8 file the plug-in's rebuild reads: "folders = /a,/b", "&comma;" for a comma
 * inside a path. Its main is the example host: it loads the plug-in class named by its argument,
 * hangs the plug-in's folder under a root, prints the browse tree, keeps running (and the plug-in's
 * watches with it) until its standard input ends, then shuts the plug-in down.
 */
package net.pms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.pms.dlna.DLNAResource;
import net.pms.dlna.virtual.VirtualFolder;
import net.pms.external.AdditionalFolderAtRoot;

public class PMS {

    private static final PMS INSTANCE = new PMS();

    public static void main(String[] args) throws Exception {
        AdditionalFolderAtRoot plugin = (AdditionalFolderAtRoot) Class.forName(args[0])
                .getDeclaredConstructor().newInstance();
        DLNAResource root = new VirtualFolder("root", null);
        root.addChild(plugin.getChild());
        System.out.println(plugin.name());
        print(root, "");
        while (System.in.read() != -1) {
        }
        plugin.shutdown();
        System.exit(0);
    }

    private static void print(DLNAResource folder, String indent) {
        folder.discoverChildren();
        for (DLNAResource child : folder.getChildren()) {
            System.out.println(indent + child.getName());
            print(child, indent + "    ");
        }
    }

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
