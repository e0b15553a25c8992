/*
 * Stand-in for the media server's browse tree node (the host is not served anywhere): a name, a
 * parent, children, a discovered flag, and the hooks the host calls when a folder is browsed.
 */
package net.pms.dlna;

import java.util.ArrayList;
import java.util.List;

import net.pms.configuration.RendererConfiguration;

public abstract class DLNAResource {

    private final String name;
    private DLNAResource parent;
    private final List<DLNAResource> children = new ArrayList<DLNAResource>();
    private boolean discovered;

    protected DLNAResource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DLNAResource getParent() {
        return parent;
    }

    public List<DLNAResource> getChildren() {
        return children;
    }

    public void addChild(DLNAResource child) {
        child.parent = this;
        children.add(child);
    }

    public boolean isDiscovered() {
        return discovered;
    }

    public void setDiscovered(boolean discovered) {
        this.discovered = discovered;
    }

    public RendererConfiguration getDefaultRenderer() {
        return RendererConfiguration.getDefaultConf();
    }

    public void discoverChildren() {
    }

    public boolean isRefreshNeeded() {
        return false;
    }

    public void doRefreshChildren() {
    }
}
