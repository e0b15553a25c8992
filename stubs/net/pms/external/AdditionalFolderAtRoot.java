/*
 * Stand-in for the media server's plug-in type (the host is not served anywhere): a plug-in that
 * hangs one folder of its own at the root of the browse tree.
 */
package net.pms.external;

import javax.swing.JComponent;

import net.pms.dlna.DLNAResource;

public interface AdditionalFolderAtRoot {

    DLNAResource getChild();

    JComponent config();

    String name();

    void shutdown();
}
