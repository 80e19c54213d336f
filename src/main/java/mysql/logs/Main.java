/*
 * Logs players' commands and chat messages into two MySQL tables whose names start with the
 * configured Table_Prefix. On enable it reads the config, registers its listener and three
 * permissions, and opens a JDBC connection to create both tables if they are absent, then closes
 * it. Each logged event reopens the single shared connection, inserts one row and closes it again,
 * so the connection is normally open only during startup or inside a handler. Players holding a
 * bypass permission or the admin permission are skipped. A /ml command prints help and version
 * lines, and an optional repeating task broadcasts a fixed message.
 */
package mysql.logs;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin implements Listener
{
  /**
   * Single connection shared by every method; null until the first Connect and closed between
   * events, so callers reconnect before using it.
   */
  private Connection connection;
  /**
   * Registered in onEnable; the handlers test the same node strings directly rather than these
   * objects.
   */
  public Permission mysqllogcommand = new Permission("mysql.log.bypass.command");
  public Permission mysqllogchat = new Permission("mysql.log.bypass.chat");
  public Permission mysqladmin = new Permission("mysql.admin");
  /**
   * Shown by /ml info.
   */
  public String Version = "1.2";

  public void onEnable()
  {
    // copyDefaults followed by saveConfig writes any missing default keys into config.yml before
    // they are read below.
    getConfig().options().copyDefaults(true);
    saveConfig();
    if (getConfig().getBoolean("Enable_ad"))
    {
      ad();
    }
    getServer().getPluginManager().registerEvents(this, this);
    System.out.println("[MySQL_Logs] was loaded successfully");
    PluginManager pm = getServer().getPluginManager();
    pm.addPermission(this.mysqllogcommand);
    pm.addPermission(this.mysqllogchat);
    pm.addPermission(this.mysqladmin);
    // The connection is opened here only to create the tables and is closed again at the end of
    // onEnable.
    Connect();
    if (isConnected())
    {
      System.out.println("[MySQL_Logs] Connected to from database");
      // The table name is the prefix plus a suffix, so prefix "logs" gives `logs_commands`; Time
      // fills itself on insert, so the handlers supply only Username, UUID and Command.
      String Command = "CREATE TABLE IF NOT EXISTS `" + getConfig().getString("Table_Prefix") + "_commands` ( " + "`ID` int(10) NOT NULL AUTO_INCREMENT," + "`Username` varchar(50) NOT NULL," + "`UUID` varchar(100) NOT NULL," + "`Command` varchar(500) NOT NULL," + "`Time` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," + "PRIMARY KEY (`ID`)" + ") ENGINE=InnoDB DEFAULT CHARSET=latin1 AUTO_INCREMENT=1 ;";

      String Chat = "CREATE TABLE IF NOT EXISTS `" + getConfig().getString("Table_Prefix") + "_chats` (" + "`ID` int(10) NOT NULL AUTO_INCREMENT," + "`Username` varchar(50) NOT NULL," + "`UUID` varchar(100) NOT NULL," + "`Chat` varchar(500) NOT NULL," + "`Time` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP," + "PRIMARY KEY (`ID`)" + ") ENGINE=InnoDB DEFAULT CHARSET=latin1 AUTO_INCREMENT=1 ;";

      // IF NOT EXISTS makes these statements harmless on every startup after the first.
      ExecuteCommand(Command);
      ExecuteCommand(Chat);
    } else {
      System.err.println("[MySQL_Logs] Unable to connect to the database");
    }
    // Runs whether or not the connection succeeded; Disconnect reports when there was nothing to
    // close.
    Disconnect();
    System.out.println("[MySQL_Logs] Disconnected from the database");
  }

  public void Connect()
  {
    try
    {
      // If the driver class is missing the error is printed and the getConnection attempt below
      // still runs.
      Class.forName("com.mysql.jdbc.Driver");
    }
    catch (ClassNotFoundException e)
    {
      System.err.println("[MySQL_Logs] Error 01");
      System.err.println("[MySQL_Logs] Required classes are missing!");
      e.printStackTrace();
    }
    String url = "jdbc:mysql://" + getConfig().getString("Host") + ":" + 3306 + "/" + getConfig().getString("Data") + "?autoReconnect=true";
    try
    {
      // On failure the field keeps its previous value, so callers rely on isConnected to decide
      // whether to go on.
      this.connection = DriverManager.getConnection(url, getConfig().getString("User"), getConfig().getString("Pass"));
    }
    catch (SQLException e) {
      System.err.println("[MySQL_Logs] Error 02");
      System.err.println("[MySQL_Logs] An error has occurred during the connection please check the database connection in the config.yml!");
    }
  }

  public void Disconnect() {
    try {
      // Checking first means close is never called on a null or already closed connection.
      if ((this.connection != null) && (!this.connection.isClosed())) {
        this.connection.close();
        System.out.println("[MySQL_Logs] The connection to the MySQL server was successfully disconnected!");
      } else {
        System.out.println("[MySQL_Logs] The connection is already disconnected!");
      }
    } catch (SQLException e) {
      System.err.println("[MySQL_Logs] Error 03");
      System.err.println("[MySQL_Logs] An error occurred while disconnecting the connection!");
      e.printStackTrace();
    }
  }

  public boolean isConnected() {
    try {
      // True only for a non-null, open connection; an error while checking counts as disconnected.
      if ((this.connection != null) && (!this.connection.isClosed())) {
        return true;
      }
      return false;
    }
    catch (SQLException e) {
      System.err.println("[MySQL_Logs] Error 02");
      System.err.println("[MySQL_Logs] An error has occurred during the connection!");
      e.printStackTrace();
    }return false;
  }

  /**
   * Reopens a closed connection first, then returns the result set of a plain statement, or null
   * after a printed SQL error.
   */
  public ResultSet GetResult(String command)
  {
    try
    {
      if (this.connection.isClosed()) {
        Connect();
      }
      Statement st = this.connection.createStatement();
      st.executeQuery(command);
      return st.getResultSet();
    } catch (SQLException e) {
      System.err.println("[MySQL_Logs] Error 04");
      System.err.println("[MySQL_Logs] An error occurred while executing the command!");
      e.printStackTrace();
    }return null;
  }

  /**
   * Same reconnect step as GetResult, but runs an update or DDL statement and returns nothing;
   * failures are only printed.
   */
  public void ExecuteCommand(String command)
  {
    try
    {
      if (this.connection.isClosed()) {
        Connect();
      }
      Statement st = this.connection.createStatement();
      st.executeUpdate(command);
    } catch (SQLException e) {
      System.err.println("[MySQL_Logs] Error 04");
      System.err.println("[MySQL_Logs] An error occurred while executing the command!");
      e.printStackTrace();
    }
  }

  /**
   * Prepares the given SQL as it is, with no parameters bound, and runs it as an update.
   */
  public void PreCommand(String command)
  {
    try
    {
      if (this.connection.isClosed()) {
        Connect();
      }
      PreparedStatement st = this.connection.prepareStatement(command);
      st.executeUpdate();
    } catch (SQLException e) {
      System.err.println("[MySQL_Logs] Error 04");
      System.err.println("[MySQL_Logs] An error occurred while executing the command!");
      e.printStackTrace();
    }
  }

  @EventHandler
  public void onkick(PlayerKickEvent e) {
    Player player = e.getPlayer();
    System.err.println(ChatColor.RED + player.getName() + " Was kicked for " + e.getReason() + "!");
  }

  @EventHandler
  public synchronized void onCmd(PlayerCommandPreprocessEvent e) throws SQLException {
    Player player = e.getPlayer();

    // The admin permission exempts a player from command logging just as the bypass permission
    // does.
    if ((getConfig().getBoolean("Log_Commands")) && 
      (!player.hasPermission("mysql.log.bypass.command")) && 
      (!player.hasPermission("mysql.admin"))) {
      // Reconnects when the field is null or closed, which is the usual state after the previous
      // event's Disconnect.
      if ((this.connection == null) || (this.connection.isClosed())) {
        Connect();
      }
      if (isConnected())
      {
        try {
          // The player's name and the message are bound as the first and second parameters, while
          // the UUID is written into the SQL text between them.
          String query = "INSERT INTO  `" + getConfig().getString("Table_Prefix") + "_commands` (`Username` ," + "`UUID` ," + "`Command`) VALUES (?,  '" + player.getUniqueId() + "'," + "?);";
          PreparedStatement s = this.connection.prepareStatement(query);
          s.setString(1, player.getName());
          s.setString(2, e.getMessage());
          s.executeUpdate();
        } catch (SQLException e2) {
          System.err.println("[MySQL_Logs] Error 04");
          System.err.println("[MySQL_Logs] An error occurred while executing the command!");
          e2.printStackTrace();
        }
        // The notice is sent even when the insert failed, because the catch above does not return.
        if (getConfig().getBoolean("Notify_Command_Logged")) {
          player.sendMessage(ChatColor.GREEN + "[MySQL_Logs] Your command has been logged: " + e.getMessage());
        }
        // Closed after every logged command, so the next event must reconnect.
        Disconnect();
        System.out.println("[MySQL_Logs] Disconnected from the database");
      } else {
        System.err.println("[MySQL_Logs] Unable to connect to the database");
      }
    }
  }

  @EventHandler
  public synchronized void onChat(AsyncPlayerChatEvent e) throws SQLException {
    Player player = e.getPlayer();
    if ((getConfig().getBoolean("Log_Chats")) && 
      (!player.hasPermission("mysql.log.bypass.chat")) && 
      (!player.hasPermission("mysql.admin"))) {
      if ((this.connection == null) || (this.connection.isClosed())) {
        Connect();
      }
      if (isConnected())
      {
        try {
          String query = "INSERT INTO  `" + getConfig().getString("Table_Prefix") + "_chats` (`Username` ," + "`UUID` ," + "`Chat`) VALUES (?,  '" + player.getUniqueId() + "'," + "?);";
          PreparedStatement s = this.connection.prepareStatement(query);
          s.setString(1, player.getName());
          s.setString(2, e.getMessage());
          s.executeUpdate();
        } catch (SQLException e2) {
          System.err.println("[MySQL_Logs] Error 04");
          System.err.println("[MySQL_Logs] An error occurred while executing the command!");
          e2.printStackTrace();
        }
        if (getConfig().getBoolean("Notify_Chat_Logged")) {
          player.sendMessage(ChatColor.GREEN + "[MySQL_Logs] Your chat has been logged: " + e.getMessage());
        }
        // Closed after every logged chat line, matching onCmd.
        Disconnect();
        System.out.println("[MySQL_Logs] Disconnected from the database");
      } else {
        System.err.println("[MySQL_Logs] Unable to connect to the database");
      }
    }
  }

  /**
   * Returns true whenever the command is ml, so the server prints no usage text; two or more
   * arguments get no reply at all. Any other command returns false.
   */
  public boolean onCommand(CommandSender sender, Command cmd, String alias, String[] args) {
    if (cmd.getName().equalsIgnoreCase("ml")) {
      // With no arguments the same two help lines as /ml help are shown.
      if (args.length == 0) {
        sender.sendMessage(ChatColor.AQUA + "[MySQL_Logs] /ml help");
        sender.sendMessage(ChatColor.AQUA + "[MySQL_Logs] /ml info");
      }
      else if (args.length == 1) {
        if (args[0].equalsIgnoreCase("info")) {
          sender.sendMessage(ChatColor.BLUE + "[MySQL_Logs] Plugin Version:" + this.Version);
          sender.sendMessage(ChatColor.AQUA + "[MySQL_Logs] Plugin was made by ExampleDev");
          sender.sendMessage(ChatColor.GOLD + "[MySQL_Logs] Want a cheap server hosting? Why do you not try https://hosting.example ?");
          sender.sendMessage(ChatColor.BLUE + "[MySQL_Logs] Get the plugin from https://www.spigotmc.org/resources/mysql-logs.37415/");
        } else if (args[0].equalsIgnoreCase("help")) {
          sender.sendMessage(ChatColor.AQUA + "[MySQL_Logs] /ml help");
          sender.sendMessage(ChatColor.AQUA + "[MySQL_Logs] /ml info");
        } else {
          sender.sendMessage(ChatColor.RED + "[MySQL_Logs] Unknow Command");
        }
      }
      return true;
    }
    return false;
  }

  private void ad() {
    // Both the delay and the period are 6000 server ticks, which is five minutes at the normal 20
    // ticks per second; the task runs on the main thread.
    Bukkit.getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
    {
      public void run() {
        Bukkit.broadcastMessage(ChatColor.GOLD + "[MySQL_Logs] Want a cheap server hosting? Why do you not try https://hosting.example");

        System.out.println(ChatColor.GOLD + "[MySQL_Logs] Want a cheap server hosting? Why do you not try https://hosting.example");
      }
    }
    , 6000L, 6000L);
  }

  public void onDisable()
  {
    // Disconnects only if a connection is still open; normally the handlers have already closed
    // it.
    if (isConnected()) {
      Disconnect();
    }
    System.out.println("[MySQL_Logs] was unloaded successfully");
  }
}
