// Stand-in for the Bukkit API: repeating tasks run on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler
{
  private final List<Map.Entry<Runnable, long[]>> tasks = new ArrayList<>();
  private long tick;

  /** Runs the task delay ticks from now, then every period ticks; returns the task's id. */
  public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
    this.tasks.add(Map.entry(task, new long[] { this.tick + delay, period }));
    return this.tasks.size();
  }

  /** One tick of the server (50 ms at 20 ticks a second). */
  public void tick() {
    this.tick++;
    for (Map.Entry<Runnable, long[]> t : this.tasks) {
      if (t.getValue()[0] == this.tick) {
        t.getValue()[0] += t.getValue()[1];
        t.getKey().run();
      }
    }
  }
}
