// Stand-in for the Bukkit API: an online player of an offline-mode server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender
{
  private final String name;
  private final Set<String> permissions = new HashSet<>();

  public Player(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public UUID getUniqueId() {
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + this.name).getBytes(StandardCharsets.UTF_8));
  }

  public void grant(String permission) {
    this.permissions.add(permission);
  }

  /**
   * Only names added by grant count here; Bukkit also grants operators and permission defaults.
   */
  public boolean hasPermission(String permission) {
    return this.permissions.contains(permission);
  }

  public void sendMessage(String message) {
    System.out.println("[to " + this.name + "] " + message);
  }
}
