/*
 * Stand-in for the media server's renderer configuration (the host and its renderers are not
 * served anywhere). The default renderer supports audio, video and images.
 */
package net.pms.configuration;

public class RendererConfiguration {

    private static final RendererConfiguration DEFAULT_CONF = new RendererConfiguration();
    private boolean imageSupported = true;

    public static RendererConfiguration getDefaultConf() {
        return DEFAULT_CONF;
    }

    public boolean isAudioSupported() {
        return true;
    }

    public boolean isVideoSupported() {
        return true;
    }

    public boolean isImageSupported() {
        return imageSupported;
    }

    public void setImageSupported(boolean imageSupported) {
        this.imageSupported = imageSupported;
    }
}
