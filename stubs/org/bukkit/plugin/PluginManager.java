// Stand-in for the Bukkit API: the server's listeners and permissions.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager
{
  private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
  public final Map<String, Permission> permissions = new LinkedHashMap<>();

  public void registerEvents(Listener listener, JavaPlugin plugin) {
    for (Method m : listener.getClass().getMethods()) {
      if (m.isAnnotationPresent(EventHandler.class)) {
        this.handlers.add(Map.entry(listener, m));
      }
    }
  }

  public void addPermission(Permission permission) {
    // A repeated name overwrites here; Bukkit throws IllegalArgumentException.
    this.permissions.put(permission.getName(), permission);
  }

  /** Hands the event to every handler that takes its type. */
  public void callEvent(Object event) {
    for (Map.Entry<Listener, Method> h : this.handlers) {
      // Handlers run in registration order here, not sorted by EventPriority as in Bukkit.
      if (h.getValue().getParameterTypes()[0].isInstance(event)) {
        try {
          h.getValue().invoke(h.getKey(), event);
        } catch (ReflectiveOperationException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
