// Stand-in for the Bukkit API: the static door to the running stand-in server.
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit
{
  static Server server;

  public static BukkitScheduler getScheduler() {
    return server.scheduler;
  }

  /** Sends the message to every online player and prints it on the console. */
  public static void broadcastMessage(String message) {
    for (Player player : server.players.values()) {
      player.sendMessage(message);
    }
    System.out.println(message);
  }
}
