// Stand-in for the Minecraft server that loads a Bukkit plugin: it loads the
// plugin named by plugin.yml, ticks 20 times a second and reads lines from its console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server
{
  private final File folder;
  private final PluginManager pluginManager = new PluginManager();
  final BukkitScheduler scheduler = new BukkitScheduler();
  final Map<String, Player> players = new LinkedHashMap<>();
  private Map<String, Object> commands;
  private JavaPlugin plugin;

  public Server(File folder) {
    this.folder = folder;
    Bukkit.server = this;
  }

  public PluginManager getPluginManager() {
    return this.pluginManager;
  }

  /** Creates and enables the class that plugin.yml names as main. */
  @SuppressWarnings("unchecked")
  public JavaPlugin start() throws Exception {
    Map<String, Object> yml = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
    this.commands = (Map<String, Object>) yml.get("commands");
    this.plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getDeclaredConstructor().newInstance();
    this.plugin.init(this, new File(this.folder, "plugins/" + yml.get("name")));
    this.plugin.onEnable();
    return this.plugin;
  }

  /** A console line: "<player>: <text>", "perm <player> <permission>", "kick <player> <reason>" or a command. */
  public void dispatch(String line) {
    String[] w = line.trim().split(" ", 3);
    if (w[0].endsWith(":") && w.length > 1) {
      Player player = player(w[0].substring(0, w[0].length() - 1));
      String text = line.substring(line.indexOf(':') + 1).trim();
      if (text.startsWith("/")) {
        this.pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text));
        command(player, text.substring(1));
      } else {
        // Fired here on the caller's thread; Bukkit fires player chat events off the main server
        // thread.
        this.pluginManager.callEvent(new AsyncPlayerChatEvent(player, text));
      }
    } else if (w[0].equals("perm") && w.length == 3) {
      player(w[1]).grant(w[2]);
    } else if (w[0].equals("kick") && w.length == 3) {
      this.pluginManager.callEvent(new PlayerKickEvent(player(w[1]), w[2]));
      // The player is always removed here, since this kick event has no cancel flag; Bukkit's
      // PlayerKickEvent can be cancelled to keep the player online.
      this.players.remove(w[1]);
    } else {
      command(System.out::println, line);
    }
  }

  private Player player(String name) {
    return this.players.computeIfAbsent(name, Player::new);
  }

  private void command(CommandSender sender, String text) {
    String[] words = text.trim().split("\\s+");
    if (this.commands.containsKey(words[0])) {
      // The boolean result is dropped here; Bukkit sends the command's usage text from plugin.yml
      // when onCommand returns false.
      this.plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
    }
  }

  public void stop() {
    this.plugin.onDisable();
  }

  /** Starts in the current directory; "stop" at the console ends it. */
  public static void main(String[] args) throws Exception {
    Server server = new Server(new File("."));
    ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor();
    thread.submit(server::start).get();
    thread.scheduleAtFixedRate(server.scheduler::tick, 50, 50, TimeUnit.MILLISECONDS);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
      String l = line;
      thread.submit(() -> server.dispatch(l)).get();
    }
    thread.submit(server::stop).get();
    thread.shutdownNow();
  }
}
