// Stand-in for the Bukkit API: a YAML file of top-level keys, with defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration
{
  private final File file;
  private final Map<String, Object> defaults;
  private final Map<String, Object> values = new LinkedHashMap<>();
  private boolean copyDefaults;

  public FileConfiguration(File file, InputStream defaults) {
    this.file = file;
    this.defaults = new Yaml().load(defaults);
    try (Reader in = new FileReader(file)) {
      this.values.putAll(new Yaml().<Map<String, Object>>load(in));
    } catch (IOException e) {
      // no file yet: the defaults alone
    }
  }

  /**
   * Returns the configuration itself here, whereas Bukkit returns a separate options object;
   * chained copyDefaults calls read the same either way.
   */
  public FileConfiguration options() {
    return this;
  }

  /** With true, save writes every default key that the file lacks. */
  public FileConfiguration copyDefaults(boolean value) {
    this.copyDefaults = value;
    return this;
  }

  private Object get(String key) {
    return this.values.containsKey(key) ? this.values.get(key) : this.defaults.get(key);
  }

  public String getString(String key) {
    Object value = get(key);
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(String key) {
    return Boolean.TRUE.equals(get(key));
  }

  public void save() {
    Map<String, Object> all = new LinkedHashMap<>(this.copyDefaults ? this.defaults : Map.of());
    all.putAll(this.values);
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    this.file.getParentFile().mkdirs();
    try (Writer out = new FileWriter(this.file)) {
      new Yaml(options).dump(all, out);
    } catch (IOException e) {
      System.err.println("Cannot save " + file + ": " + e);
    }
  }
}
