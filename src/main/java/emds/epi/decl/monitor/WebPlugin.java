/*
 * Describes one web page of the monitor by display name, id, URL and group, plus a flag to ignore
 * it; a plain mutable bean that, unlike the monitor's filter classes, is not Serializable.
 */
package emds.epi.decl.monitor;

/**
 * A web page of the monitor, shown in its group.
 */
public class WebPlugin {

    private String displayName;
    private String pluginId;
    private String url;
    private String group;
    /**
     * Defaults to false, so a plugin is not ignored unless this is set.
     */
    private boolean ignorePlugin;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPluginId() {
        return pluginId;
    }

    public void setPluginId(String pluginId) {
        this.pluginId = pluginId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isIgnorePlugin() {
        return ignorePlugin;
    }

    public void setIgnorePlugin(boolean ignorePlugin) {
        this.ignorePlugin = ignorePlugin;
    }
}
