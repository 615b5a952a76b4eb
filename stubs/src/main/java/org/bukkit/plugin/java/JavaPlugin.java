// Stand-in for the Bukkit API: a plugin, with the data folder, config.yml, logger and commands the server gives it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class JavaPlugin {

    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, Command> commands = new HashMap<>();

    /** Called by the stand-in server before onEnable: the commands are those of plugin.yml. */
    public JavaPlugin init(Server server, String name, File dataFolder, Map<String, Map<String, Object>> commands) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        commands.forEach((command, entry) ->
                this.commands.put(command, new Command(command, String.valueOf(entry.getOrDefault("usage", "/" + command)))));
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                server.log("[" + name + "] " + level + record.getMessage());
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return this;
    }

    public void onEnable() {}
    public void onDisable() {}

    public String getName() { return name; }
    public Server getServer() { return server; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public Command getCommand(String name) { return commands.get(name); }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The data folder's config.yml over the defaults in the plugin's own config.yml. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
            InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml");
            if (in != null) config.defaults = YamlConfiguration.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return config;
    }
}
