// Stand-in for the Paper server's PluginDescriptionFile: what a plugin jar's plugin.yml declares.
package org.bukkit.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yml;

    public PluginDescriptionFile(URL pluginYml) throws IOException {
        try (InputStream in = pluginYml.openStream()) { yml = new Yaml().load(in); }
    }

    /**
     * Missing keys give "null" here; Bukkit refuses such a plugin.yml.
     */
    public String getName() { return String.valueOf(yml.get("name")); }
    public String getVersion() { return String.valueOf(yml.get("version")); }
    public String getMain() { return String.valueOf(yml.get("main")); }

    /** The names of the commands that the plugin handles. */
    public Set<?> getCommands() { return yml.get("commands") instanceof Map<?, ?> m ? m.keySet() : Set.of(); }
}
