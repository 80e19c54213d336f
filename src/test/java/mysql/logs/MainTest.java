/*
 * Runs the plugin's Main end to end: each test writes config.yml into a temporary folder, builds a
 * Server over it and starts the plugin, then drives it with console lines through dispatch.
 * Results are checked in the mltest database, on the captured console, or both. setUp drops
 * t_commands and t_chats so every test starts without tables, and sends both System.out and
 * System.err into one buffer that said() drains. Scheduled tasks advance only when ticks() calls
 * the scheduler by hand.
 */
package mysql.logs;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

/** Runs the plugin in the stand-in server against the MariaDB database that .ci/run sets up. */
public class MainTest
{
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final ByteArrayOutputStream console = new ByteArrayOutputStream();
  /**
   * Kept so tearDown can restore them; otherwise later tests in the same JVM would print into this
   * buffer.
   */
  private final PrintStream out = System.out, err = System.err;
  private Connection db;
  private Server server;
  private Path config;

  @Before
  public void setUp() throws Exception {
    // The test's own connection, apart from the plugin's, used to reset tables and read what the
    // plugin wrote.
    db = DriverManager.getConnection("jdbc:mysql://localhost:3306/mltest", "mltest", "mltest");
    db.createStatement().execute("DROP TABLE IF EXISTS t_commands, t_chats");
    System.setOut(new PrintStream(console, true));
    // Errors share the buffer, so anUnreachableDatabaseIsReportedAndNothingIsWritten can assert
    // that no "Exception" text was printed.
    System.setErr(System.out);
    // Must match the data folder Server derives from plugin.yml's name, or the plugin would read
    // another file.
    config = tmp.getRoot().toPath().resolve("plugins/MySQL_Logs/config.yml");
  }

  @After
  public void tearDown() throws Exception {
    System.setOut(out);
    System.setErr(err);
    db.close();
  }

  /** Writes config.yml as an admin would, with the given lines last, and starts the server. */
  private Main start(String... lines) throws Exception {
    Files.createDirectories(config.getParent());
    // The caller's lines follow the fixed keys, so "Pass: wrong" repeats Pass and relies on
    // SnakeYAML keeping the later value of a duplicate key; the file is overwritten on every call.
    Files.writeString(config, "Data: mltest\nUser: mltest\nPass: mltest\nTable_Prefix: t\n" + String.join("\n", lines));
    // Each call makes a new server, and its constructor repoints Bukkit's static reference, so
    // ticks() then drives only this server.
    server = new Server(tmp.getRoot());
    return (Main) server.start();
  }

  /**
   * Returns what was printed since the last call and empties the buffer; tests call it once after
   * start to drop startup output.
   */
  private String said() {
    String s = console.toString();
    console.reset();
    return s;
  }

  /**
   * Only the first column, as text, in the order the database returns it.
   */
  private List<String> rows(String query) throws Exception {
    List<String> rows = new ArrayList<>();
    ResultSet rs = db.createStatement().executeQuery(query);
    while (rs.next()) {
      rows.add(rs.getString(1));
    }
    return rows;
  }

  private void ticks(int n) {
    for (int i = 0; i < n; i++) {
      Bukkit.getScheduler().tick();
    }
  }

  @Test
  public void enableWritesEveryDefaultKeyAndCreatesTheTables() throws Exception {
    start();
    Map<String, Object> saved = new Yaml().load(Files.readString(config));
    Map<String, Object> defaults = new Yaml().load(Main.class.getResourceAsStream("/config.yml"));
    // Only key presence is checked; the saved file may hold extra keys or other values.
    assertTrue(saved.keySet().containsAll(defaults.keySet()));
    // In SQL, \_ matches a literal underscore, so only tables named "t_..." count.
    assertEquals(List.of("t_chats", "t_commands"), rows("SHOW TABLES LIKE 't\\_%'"));
    assertEquals(3, server.getPluginManager().permissions.size());
  }

  @Test
  public void commandAndChatAreLoggedWithoutNotice() throws Exception {
    Main main = start();
    server.dispatch("alex: /ml info");
    server.dispatch("alex: hello there");
    // Player's UUID depends only on the name, so a new Player yields the logged value.
    String alex = "alex " + new Player("alex").getUniqueId() + " ";
    assertEquals(List.of(alex + "/ml info"), rows("SELECT CONCAT_WS(' ', Username, UUID, Command) FROM t_commands"));
    assertEquals(List.of(alex + "hello there"), rows("SELECT CONCAT_WS(' ', Username, UUID, Chat) FROM t_chats"));
    assertFalse(main.isConnected());
    assertFalse(said().contains("has been logged"));
    IntStream.range(0, 40).parallel().forEach(i -> server.dispatch("alex: hi"));
    // 41 is the 40 parallel lines plus "hello there", so each concurrent write must land exactly
    // once.
    assertEquals(41, rows("SELECT Chat FROM t_chats").size());
  }

  @Test
  public void aKickIsReported() throws Exception {
    start();
    said();
    server.dispatch("kick alex Spamming");
    // The whole output must be this one red line, with no "[to alex]" copy.
    assertEquals("\u00a7calex Was kicked for Spamming!\n", said());
  }

  @Test
  public void theMlCommandAnswers() throws Exception {
    start();
    said();
    String help = "\u00a7b[MySQL_Logs] /ml help\n\u00a7b[MySQL_Logs] /ml info\n";
    server.dispatch("ml");
    assertEquals(help, said());
    server.dispatch("ml help");
    assertEquals(help, said());
    server.dispatch("ml what");
    assertEquals("\u00a7c[MySQL_Logs] Unknow Command\n", said());
    server.dispatch("ml what now");
    // A subcommand with an extra word prints nothing at all, unlike the one-word unknown case.
    assertEquals("", said());
    server.dispatch("alex: /ml info");
    String info = said();
    assertTrue(info.contains("[to alex] \u00a79[MySQL_Logs] Plugin Version:1.2\n"));
    // Counts "[to alex]" markers: "a[to alex]b[to alex]c" splits into 3 pieces, giving 2.
    assertEquals(4, info.split("\\[to alex]").length - 1);
  }

  @Test
  public void theAdComesEvery6000TicksUnlessDisabled() throws Exception {
    start();
    // The permission is meaningless; the line only creates alex as an online player to receive the
    // ad.
    server.dispatch("perm alex none");
    String ad = "\u00a76[MySQL_Logs] Want a cheap server hosting? Why do you not try https://hosting.example\n";
    ad = "[to alex] " + ad + ad + ad;
    said();
    for (int i = 0; i < 2; i++) {
      ticks(5999);
      assertEquals("", said());
      ticks(1);
      // Nothing at tick 5999, output at 6000; the second pass checks the period as well as the
      // first delay.
      assertEquals(ad, said());
    }
    // A new server with its own scheduler, so 12000 ticks covers two full periods of the new
    // plugin.
    start("Enable_ad: false");
    said();
    ticks(12000);
    assertEquals("", said());
  }

  @Test
  public void disableClosesTheConnectionFirst() throws Exception {
    Main main = start();
    main.Connect();
    server.stop();
    assertFalse(main.isConnected());
    // The disconnect message must precede the unload message, so onDisable closes the connection
    // first.
    assertTrue(said().endsWith("successfully disconnected!\n[MySQL_Logs] was unloaded successfully\n"));
  }

  @Test
  public void theSqlCallsWriteAndReadOnThePluginsConnection() throws Exception {
    Main main = start();
    main.Connect();
    assertTrue(main.isConnected());
    main.ExecuteCommand("INSERT INTO t_chats (Username, UUID, Chat) VALUES ('a', 'u', 'one')");
    main.Disconnect();
    // Called after Disconnect, so the insert must succeed without a prior Connect.
    main.PreCommand("INSERT INTO t_chats (Username, UUID, Chat) VALUES ('b', 'u', 'two')");
    ResultSet rs = main.GetResult("SELECT Chat FROM t_chats ORDER BY ID");
    assertTrue(rs.next() && rs.getString(1).equals("one") && rs.next() && rs.getString(1).equals("two"));
    assertFalse(rs.next());
  }

  @Test
  public void bypassPermissionsSkipTheirLog() throws Exception {
    start();
    server.dispatch("perm alex mysql.log.bypass.command");
    server.dispatch("perm bob mysql.log.bypass.chat");
    server.dispatch("perm carl mysql.admin");
    for (String name : List.of("alex", "bob", "carl")) {
      server.dispatch(name + ": /ml");
      server.dispatch(name + ": hi");
    }
    // carl, holding mysql.admin, is skipped in both tables; Player.hasPermission matches exact
    // names only, so the plugin itself must treat mysql.admin as bypassing.
    assertEquals(List.of("bob"), rows("SELECT Username FROM t_commands"));
    assertEquals(List.of("alex"), rows("SELECT Username FROM t_chats"));
  }

  @Test
  public void switchesTurnLoggingOffAndNoticesOn() throws Exception {
    start("Log_Commands: false");
    server.dispatch("alex: /ml");
    server.dispatch("alex: hi");
    // UNION ALL reads both tables at once, so the single "hi" shows the chat kept and the command
    // dropped.
    assertEquals(List.of("hi"), rows("SELECT Chat FROM t_chats UNION ALL SELECT Command FROM t_commands"));
    // start rewrites config.yml, so Log_Commands is back to its default here.
    start("Notify_Command_Logged: true");
    server.dispatch("alex: /ml");
    server.dispatch("alex: hi");
    String s = said();
    assertTrue(s.contains("[to alex] \u00a7a[MySQL_Logs] Your command has been logged: /ml\n"));
    assertFalse(s.contains("Your chat has been logged"));
  }

  @Test
  public void anUnreachableDatabaseIsReportedAndNothingIsWritten() throws Exception {
    start("Pass: wrong");
    server.dispatch("alex: /ml");
    server.dispatch("alex: hi");
    String s = said();
    assertTrue(s.contains("[MySQL_Logs] Error 02\n"));
    // Four pieces mean the phrase appears three times, given that text follows its last
    // occurrence.
    assertEquals(4, s.split("Unable to connect to the database").length);
    assertFalse(s.contains("Exception"));
    assertEquals(List.of(), rows("SHOW TABLES LIKE 't\\_%'"));
  }
}
