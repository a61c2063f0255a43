/*
 * Starts TestServer three ways: with no config, where the plug-in writes the default config.yml
 * and disables itself; with TestServer.CONFIG, where both tables are made; and with a wrong
 * password, where it disables. Each case checks the console text, plus the written file or the
 * database tables.
 */
package me.WelveVan.gBan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void firstStartWritesTheConfigAndDisables() throws Exception
	{
		// A null config means no config.yml exists before the plug-in starts.
		TestServer server = new TestServer(folder.getRoot(), null);
		String printed = server.run("gbanlist");

		assertTrue(printed, printed.startsWith("[gBan] Generating Config.yml...\n[gBan] Config generated; disabling plugin."));
		// Commands still reach the server after the plug-in disables, but the server refuses to
		// run them.
		assertTrue(printed, printed.endsWith("Cannot run gbanlist: the plug-in is disabled.\n"));
		// The keys come out in the order they were first put, since FileConfiguration keeps them
		// in LinkedHashMaps.
		assertEquals(Arrays.asList("host: jdbc:mysql://localhost:3306/", "database: gban", "username: root", "password: password"), Files.readAllLines(new File(folder.getRoot(), "plugins/gBan/config.yml").toPath()));
	}

	@Test
	public void startWithTheConfigMakesBothTables() throws Exception
	{
		// The tables are dropped first, so SHOW TABLES can only find tables made by this start.
		TestServer.execute("DROP TABLE IF EXISTS player_data, mute_data");
		TestServer server = new TestServer(folder.getRoot(), TestServer.CONFIG);

		assertEquals(Arrays.asList("mute_data", "player_data"), TestServer.rows("SHOW TABLES"));
		assertEquals("List of banned players:\n.\n", server.run("gbanlist"));
		server.stop();
	}

	@Test
	public void wrongPasswordDisables() throws Exception
	{
		// Only the password line of CONFIG changes, so the connection alone fails.
		TestServer server = new TestServer(folder.getRoot(), TestServer.CONFIG.replace("password: gban", "password: wrong"));

		assertEquals("[gBan] Cannot connect to database!\nCannot run gbanlist: the plug-in is disabled.\n", server.run("gbanlist"));
	}
}
