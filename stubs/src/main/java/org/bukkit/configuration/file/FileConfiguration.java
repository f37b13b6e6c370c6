// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Settings read from and saved to YAML. Dots in a path name nested sections. A value missing from
 * the file is looked up in the defaults, then the getter's own default applies.
 */
public class FileConfiguration {
    public static class Options {
        private boolean copyDefaults;

        /** With true, saving also writes the defaults that the file lacks. */
        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }

    private final Map<String, Object> data;
    private final Map<String, Object> defaults;
    private final Options options = new Options();

    /** Host side: the values of a file, over a map of defaults. */
    public FileConfiguration(Map<String, Object> data, Map<String, Object> defaults) {
        this.data = data;
        this.defaults = defaults;
    }

    /** Host side: the mapping a YAML stream holds; an empty stream gives an empty map. */
    public static Map<String, Object> read(InputStream in) {
        Map<String, Object> map = new Yaml().load(in);
        return map == null ? new LinkedHashMap<>() : map;
    }

    /** Host side: writes the values, and with copyDefaults(true) the missing defaults too. */
    public void save(File file) throws IOException {
        if (options.copyDefaults) copyMissing(data, defaults);
        DumperOptions style = new DumperOptions();
        style.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(style).dump(data, out);
        }
    }

    public Options options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        put(defaults, path, value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    /** A null value removes the key. */
    public void set(String path, Object value) {
        put(data, path, value);
    }

    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof Map ? new ConfigurationSection((Map<String, Object>) value) : null;
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path) { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public List<String> getStringList(String path) {
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).collect(Collectors.toList()) : List.of();
    }

    private Object get(String path) {
        Object value = find(data, path);
        return value != null ? value : find(defaults, path);
    }

    private static Object find(Map<String, Object> root, String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> root, String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) {
                if (value == null) return;
                node.put(keys[i], new LinkedHashMap<String, Object>());
            }
            node = (Map<String, Object>) node.get(keys[i]);
        }
        String last = keys[keys.length - 1];
        if (value == null) node.remove(last);
        else node.put(last, value instanceof Map ? new LinkedHashMap<>((Map<String, Object>) value) : value);
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object mine = into.get(e.getKey());
            if (e.getValue() instanceof Map && (mine == null || mine instanceof Map)) {
                if (mine == null) into.put(e.getKey(), mine = new LinkedHashMap<String, Object>());
                copyMissing((Map<String, Object>) mine, (Map<String, Object>) e.getValue());
            } else {
                into.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }
}
