// Stand-in for the Bukkit API: the base class of a plugin.
package org.bukkit.plugin.java;

import java.io.File;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin
{
  private Server server;
  private File dataFolder;
  private FileConfiguration config;

  /** Called by the server before onEnable. */
  public final void init(Server server, File dataFolder) {
    this.server = server;
    this.dataFolder = dataFolder;
  }

  public Server getServer() {
    return this.server;
  }

  /** config.yml in the data folder, with the plugin's bundled config.yml as its defaults. */
  public FileConfiguration getConfig() {
    if (this.config == null) {
      this.config = new FileConfiguration(new File(this.dataFolder, "config.yml"), getClass().getResourceAsStream("/config.yml"));
    }
    return this.config;
  }

  public void saveConfig() {
    getConfig().save();
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return false;
  }
}
