// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

/** A plug-in's main class. Its settings are config.yml in its data folder, over the config.yml of its jar. */
public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private FileConfiguration config;

    /** Host side: called once by the server, before onEnable. */
    public final void init(Server server, File dataFolder, URLClassLoader loader, Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() { return server; }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }

    /** A command of plugin.yml, or null when it declares none of that name. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Copies the jar's config.yml into the data folder, unless one is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        URL resource = loader.findResource("config.yml");
        if (resource == null) throw new IllegalArgumentException("The plug-in's jar has no config.yml");
        dataFolder.mkdirs();
        try (InputStream in = resource.openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        URL resource = loader.findResource("config.yml");
        try (InputStream defaults = resource == null ? InputStream.nullInputStream() : resource.openStream()) {
            Map<String, Object> values = new LinkedHashMap<>();
            if (file.exists()) {
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    values = FileConfiguration.read(in);
                }
            }
            config = new FileConfiguration(values, FileConfiguration.read(defaults));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
