// Stand-in for the Bukkit API: the colours the plugin uses, as Minecraft codes.
package org.bukkit;

public enum ChatColor
{
  AQUA('b'), BLUE('9'), GOLD('6'), GREEN('a'), RED('c');

  private final char code;

  ChatColor(char code) {
    this.code = code;
  }

  public String toString() {
    return "\u00a7" + this.code;
  }
}
