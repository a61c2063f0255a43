/*
 * Runs the gBan commands through TestServer and checks both the console text that each run call
 * returns and the rows the plug-in left in player_data and mute_data. Before each test, both
 * tables are dropped and a fresh server starts in a temporary folder with TestServer.CONFIG, with
 * Steve and Alex online. After each test, stop disables the plug-in. Timed bans and mutes are
 * checked by sleeping just past their length.
 */
package me.WelveVan.gBan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private TestServer server;

	@Before
	public void start() throws Exception
	{
		// The drop comes before the server starts, so the plug-in's startup makes both tables
		// again, empty, and no rows carry over from an earlier test.
		TestServer.execute("DROP TABLE IF EXISTS player_data, mute_data");
		server = new TestServer(folder.getRoot(), TestServer.CONFIG);
		// Only Steve and Alex are online; Bob and Carl never join, so commands on them act on
		// offline names.
		server.run("join Steve", "join Alex");
	}

	@After
	public void stop() throws Exception
	{
		server.stop();
	}

	private static void assertContains(String printed, String... parts)
	{
		// The failure message is the whole printed text, so a mismatch shows what was actually
		// printed.
		for (String part : parts)
			assertTrue(printed, printed.contains(part));
	}

	@Test
	public void banStoresBroadcastsAndKicks() throws Exception
	{
		// The ban time follows "Time of ban: " and changes with each run, so only the text before
		// it is matched.
		assertContains(server.run("gban Steve"), "Player CONSOLE banned player Steve from the server.\nReason: Banned From Server\nSteve was kicked: Banned:\nBanned From Server\n\nTime of ban: ");
		assertContains(server.run("join Steve"), "Steve could not log in: Banned:\nBanned From Server");
		server.run("gban Steve griefing spawn");
		// A second ban of Steve still leaves one row, holding the new reason with a space after
		// each word. A permanent ban stores 1 in ban_type, where a temporary ban stores its expiry
		// there.
		assertEquals(Collections.singletonList("Steve|griefing spawn |1"), TestServer.rows("SELECT ban_name, ban_reason, ban_type FROM player_data"));
		assertContains(server.run("gban Bob griefing"), "Reason: griefing\n");

		assertEquals("Usage: /gban <player> [reason ..]\n", server.run("gban"));
		assertEquals("[Alex] You do not have permission to perform this command!\n[Alex] /gban <player> [reason ..]\n", server.run("as Alex gban Steve"));
	}

	@Test
	public void tempBanKicksAtLoginUntilTheTimePasses() throws Exception
	{
		assertContains(server.run("gtempban Steve 2s cheating"), "Player CONSOLE banned player Steve from the server.\nReason: cheating\nSteve was kicked: Temporaraily Banned:\ncheating\n\nExpires: ");
		assertContains(server.run("join Steve"), "Steve could not log in: Temporaraily Banned:\ncheating");
		// 2100 ms passes the two-second ban with 100 ms to spare.
		Thread.sleep(2100);
		assertEquals("Steve joined the game.\n", server.run("join Steve"));
		// The expired ban's row is gone once Steve logs in again.
		assertEquals(Collections.emptyList(), TestServer.rows("SELECT * FROM player_data"));
	}

	@Test
	public void tempBanTimesAndReasons() throws Exception
	{
		// The clock is read before the command runs, so expiry - now covers the 30 minutes
		// (1800000 ms) plus the time the command takes, allowed up to 10 s.
		long now = System.currentTimeMillis();
		assertContains(server.run("gtempban Bob"), "Reason: Temporarily banned from server for 30m\n");
		long expiry = Long.parseLong(TestServer.rows("SELECT ban_type FROM player_data").get(0));
		assertTrue(expiry - now >= 1800000 && expiry - now < 1810000);
		assertContains(server.run("gtempban Bob 1h"), "Reason: Temporarily banned from server for 1h\n");
		// Once a time is given, the reason is the words after it, each followed by a space, and
		// this ban replaces Bob's row.
		assertContains(server.run("gtempban Bob 1h spamming chat"), "Reason: spamming chat \n");
		assertEquals(Collections.singletonList("spamming chat "), TestServer.rows("SELECT ban_reason FROM player_data"));

		// "0" and "0 x" give a time with no unit, and "5x" gives a unit that DateUtil does not
		// know; all three print the same error.
		for (String line : new String[] { "gtempban Bob 0", "gtempban Bob 0 x", "gtempban Bob 5x x y" })
			assertEquals(line, "Error: Unit or time not valid.\n", server.run(line));
	}

	@Test
	public void unbanRemovesBans() throws Exception
	{
		// Carl's ban is temporary, so gunban is checked on both kinds of ban.
		server.run("gban Bob", "gtempban Carl 1h");
		assertEquals("Player CONSOLE unbanned player Bob\n", server.run("gunban Bob"));
		assertEquals("Player CONSOLE unbanned player Carl\n", server.run("gunban Carl"));
		assertEquals("Player Bob has yet to be banned!\n", server.run("gunban Bob"));
		assertEquals("Usage: /gunban <player>\n", server.run("gunban"));
	}

	@Test
	public void banlistNamesEveryBan() throws Exception
	{
		// An empty list still ends with the period.
		assertEquals("List of banned players:\n.\n", server.run("gbanlist"));
		server.run("gban Bob", "gtempban Carl");
		assertEquals("List of banned players:\nBob, Carl.\n", server.run("gbanlist"));
	}

	@Test
	public void muteCancelsChatUntilTheTimePasses() throws Exception
	{
		assertEquals("Muted player Steve.\n", server.run("gmute Steve 2s"));
		// The cancelled chat prints no "<Steve>" line, only the error sent to Steve.
		assertEquals("[Steve] Error: You are currently muted.\n", server.run("chat Steve hello"));
		assertEquals("<Alex> hi\n", server.run("chat Alex hi"));
		// TestServer.rows connects as gban too, so the count of 2 is this query's own connection
		// plus one other still open after two chats.
		assertEquals("each chat closes the last chat's connection", Collections.singletonList("2"), TestServer.rows("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER='gban'"));
		Thread.sleep(2100);
		// The first chat after the mute expires both unmutes Steve and lets the line through.
		assertEquals("Unmuted player Steve.\n<Steve> hello\n", server.run("chat Steve hello"));
		assertEquals(Collections.emptyList(), TestServer.rows("SELECT * FROM mute_data"));

		// The second mute replaces the first, so after 1.1 s the 1s mute would have ended, but the
		// 1h mute still holds.
		server.run("gmute Steve 1s", "gmute Steve 1h");
		Thread.sleep(1100);
		assertEquals("[Steve] Error: You are currently muted.\n", server.run("chat Steve hello"));
	}

	@Test
	public void muteRefusesOfflinePlayersAndBadTimes() throws Exception
	{
		assertEquals("Error: Cannot find player Bob.\n", server.run("gmute Bob 5m"));
		assertEquals("Error: Unit or time not valid.\n", server.run("gmute Steve soon"));
		// "0m" makes parseDateDiff return 0, which gmute reports as an invalid time.
		assertEquals("Error: Unit or time not valid.\n", server.run("gmute Steve 0m"));
		// Unlike gtempban, gmute needs a time.
		assertEquals("Usage: /gmute <player> <time>\n", server.run("gmute Steve"));
	}

	@Test
	public void unmuteLetsThePlayerChat() throws Exception
	{
		server.run("gmute Steve 1h");
		assertEquals("Unmuted player Steve.\n", server.run("gunmute Steve"));
		assertEquals("<Steve> hello\n", server.run("chat Steve hello"));
		assertEquals("Player Steve has yet to be muted!\n", server.run("gunmute Steve"));
		assertEquals("Usage: /gunmute <player>\n", server.run("gunmute"));
	}

	@Test
	public void aMuteThatCannotBeReadIsLogged() throws Exception
	{
		// 'never' is not a time, so the chat logs the error through the plug-in's logger and still
		// lets the line through.
		TestServer.execute("INSERT INTO mute_data (mute_name, mute_time) VALUES ('Steve', 'never')");
		assertEquals("[gBan] Error un/muting player.\n<Steve> hello\n", server.run("chat Steve hello"));
	}
}
