// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

/** One section of a settings file. */
public class ConfigurationSection {
    private final Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    /** A copy of the section's own keys and values; a nested section is a map. */
    public Map<String, Object> getValues(boolean deep) {
        return new LinkedHashMap<>(values);
    }
}
