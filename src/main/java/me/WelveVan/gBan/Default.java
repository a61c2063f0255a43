/*
 * Runs a Bukkit plugin that keeps permanent bans, timed bans and timed mutes in a MySQL database
 * and enforces them at login and in chat. Each table row's ban_type is either "1" for a permanent
 * ban or the expiry time in milliseconds stored as text. Every command handler and event opens a
 * fresh connection into the shared connection field, works through the helper queries, and closes
 * it in a finally block. The helpers playerBanned and playerTempBanned use whatever connection is
 * current, so they must run after openConnection.
 */
package me.WelveVan.gBan;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class Default extends JavaPlugin implements Listener
{

	/**
	 * Single JDBC connection shared by every method; openConnection replaces it and
	 * closeConnection closes it, so it is only usable between those two calls.
	 */
	private Connection connection;

	protected Logger log;

	@Override
	public void onEnable()
	{
		log = getLogger();

		// Metrics is started before anything else; if it fails with an IOException, a console
		// message is printed and startup continues.
		try
		{
			Metrics metrics = new Metrics(this);
			metrics.start();
		}
		catch (IOException e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Plugin Metrics failed to load!");
		}

		// Registers this class for onLogin and onPlayerChat; the plugin is its own listener.
		this.getServer().getPluginManager().registerEvents(this, this);

		File file = new File(this.getDataFolder() + File.separator + "config.yml");

		// On first run the defaults are written and the plugin is disabled so the MySQL settings
		// can be edited. Otherwise the tables are created only if a connection opens, and the
		// plugin is disabled if it does not.
		if(!file.exists())
		{
			try
			{
				Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Generating Config.yml...");

				getConfig().addDefault("host", "jdbc:mysql://localhost:3306/");
				getConfig().addDefault("database", "gban");
				getConfig().addDefault("username", "root");
				getConfig().addDefault("password", "password");
				// copyDefaults makes saveConfig write the four defaults into the new config.yml.
				getConfig().options().copyDefaults(true);
				saveConfig();
			}
			finally
			{
				// This sits in finally, so the plugin is disabled even if writing the config
				// throws.
				Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Config generated; disabling plugin. Please edit mysql config to continue..");

				this.getServer().getPluginManager().disablePlugin(this);
			}
		}
		else
			if(openConnection())
				createNewTable();
			else
				this.getServer().getPluginManager().disablePlugin(this);
	}

	@Override
	public void onDisable()
	{
		try
		{
			// The null and isClosed checks let shutdown succeed when no connection was ever opened
			// or the last one was already closed.
			if(connection != null && !connection.isClosed())
				connection.close();

		}
		catch (SQLException e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot close database connection!");
		}
	}

	public synchronized boolean openConnection()
	{
		String url = getConfig().getString("host") + getConfig().getString("database");
		String username = getConfig().getString("username");
		String password = getConfig().getString("password");

		try
		{
			// Any open connection is closed before it is replaced, so nested calls such as
			// playerMuted inside mute swap the shared connection rather than leaking one.
			if(connection != null && !connection.isClosed())
				connection.close();
			connection = DriverManager.getConnection(url, username, password);
			return true;
		}
		catch (SQLException e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
		}
		return false;
	}

	public synchronized void closeConnection()
	{
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + "Cannot close database connection!");
		}
	}

	/**
	 * Reports whether a permanent-ban row exists for the exact name. It returns false both when no
	 * row is found and when the query fails.
	 */
	public synchronized boolean playerBanned(String player)
	{
		try
		{
			PreparedStatement sql = connection.prepareStatement("SELECT * FROM `player_data` WHERE ban_name=? AND ban_type=?;");
			sql.setString(1, player);
			// "1" in ban_type marks a permanent ban; rows with any other value are timed bans.
			sql.setString(2, "1");
			ResultSet resultSet = sql.executeQuery();

			boolean containsPlayer = resultSet.next();
			sql.close();
			resultSet.close();

			return containsPlayer;
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
		}
		return false;
	}

	/**
	 * Counterpart of playerBanned that matches any ban_type other than "1", i.e. timed bans,
	 * including ones that have already expired.
	 */
	public synchronized boolean playerTempBanned(String player)
	{
		try
		{
			PreparedStatement sql = connection.prepareStatement("SELECT * FROM `player_data` WHERE ban_name=? AND ban_type<>?;");
			sql.setString(1, player);
			sql.setString(2, "1");
			ResultSet resultSet = sql.executeQuery();

			boolean containsPlayer = resultSet.next();
			sql.close();
			resultSet.close();

			return containsPlayer;
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
		}
		return false;
	}

	/**
	 * Opens its own connection, creates player_data and mute_data if absent, then closes the
	 * connection. The result is always true.
	 */
	public boolean createNewTable()
	{
		openConnection();

		Statement query = null;
		try
		{
			query = connection.createStatement();
		}
		catch (SQLException e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot create default tables!");
		}

		// ban_type defaults to '1', so a row inserted without a type is a permanent ban.
		String sql = "CREATE TABLE IF NOT EXISTS player_data (ban_id INT(10) NOT NULL AUTO_INCREMENT,PRIMARY KEY(ban_id),ban_name VARCHAR(255) NOT NULL,ban_reason VARCHAR(255) NOT NULL,ban_date VARCHAR(255) NOT NULL,ban_type VARCHAR(255) NOT NULL DEFAULT '1')";
		String sql2 = "CREATE TABLE IF NOT EXISTS mute_data (mute_id INT(10) NOT NULL AUTO_INCREMENT,PRIMARY KEY(mute_id),mute_name VARCHAR(255) NOT NULL,mute_time VARCHAR(255) NOT NULL)";
		try
		{
			query.executeUpdate(sql);
			query.executeUpdate(sql2);
		}
		catch (SQLException e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot create default tables!");
		}

		closeConnection();

		return true;
	}

	/**
	 * Checks the joining name against the ban table. A permanent ban is checked first, so it takes
	 * precedence over a timed ban for the same name.
	 */
	@EventHandler
	public void onLogin(PlayerLoginEvent event)
	{
		openConnection();
		String player = event.getPlayer().getName();
		try
		{
			// playerBanned uses the connection opened just above, then the same row is fetched
			// again here to read its date and reason for the kick message.
			if(playerBanned(player))
			{
				PreparedStatement sql = connection.prepareStatement("SELECT * FROM `player_data` WHERE ban_name=? AND ban_type=?;");
				sql.setString(1, player);
				sql.setString(2, "1");
				ResultSet result = sql.executeQuery();

				result.next();
				String banDate = result.getString("ban_date");
				String banReason = result.getString("ban_reason");

				sql.close();
				result.close();

				event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.GOLD + "Banned:\n" + ChatColor.RED + banReason + ChatColor.GRAY + "\n\nTime of ban: " + ChatColor.ITALIC + banDate);
			}
			else
				if(playerTempBanned(player))
				{
					PreparedStatement sql = connection.prepareStatement("SELECT * FROM `player_data` WHERE ban_name=? AND ban_type<>?;");
					sql.setString(1, player);
					sql.setString(2, "1");
					ResultSet result = sql.executeQuery();

					result.next();
					String banReason = result.getString("ban_reason");
					// For timed bans ban_type holds the expiry in epoch milliseconds; getLong
					// parses the stored text.
					long banTime = result.getLong("ban_type");

					sql.close();
					result.close();

					Calendar c = new GregorianCalendar();
					long now = c.getTimeInMillis();

					// Example: an expiry of 1000 ms past now blocks the login. Once now reaches
					// the expiry, the row is deleted below and the login is allowed.
					if(banTime > now)
					{
						DateFormat df = new SimpleDateFormat("HH:mm:ss dd/MM/yy");
						String banTime2 = df.format(banTime);
						event.disallow(PlayerLoginEvent.Result.KICK_OTHER, ChatColor.GOLD + "Temporaraily Banned:\n" + ChatColor.RED + banReason + ChatColor.GRAY + "\n\nExpires: " + ChatColor.ITALIC + banTime2);
					}
					else
					{
						// Reopening swaps in a fresh connection before the delete; the outer
						// finally still closes it.
						openConnection();
						try
						{
							PreparedStatement sql2 = connection.prepareStatement("DELETE FROM `player_data` WHERE ban_name=? AND ban_type<>?");
							sql2.setString(1, player);
							sql2.setString(2, "1");
							sql2.executeUpdate();
							sql2.close();
						}
						catch (Exception e)
						{
							Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
						}
					}
				}
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
			e.printStackTrace();
		}
		finally
		{
			// Runs on every path, including a player with no ban, so the connection opened at the
			// top is always closed.
			closeConnection();
		}
	}

	/**
	 * Adds or refreshes a permanent ban. An existing permanent row gets a new reason and date;
	 * otherwise a row is inserted. The result is always false, and onCommand ignores it.
	 */
	public boolean banPlayer(CommandSender sender, String player, String reason)
	{
		openConnection();
		try
		{
			if(playerBanned(player))
			{
				PreparedStatement sql = connection.prepareStatement("UPDATE `player_data` SET ban_reason=?, ban_date=? WHERE ban_name=? AND ban_type=?");
				sql.setString(1, reason);
				sql.setString(2, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
				sql.setString(3, player);
				sql.setString(4, "1");
				sql.executeUpdate();
				sql.close();
			}
			else
			{
				PreparedStatement sql = connection.prepareStatement("INSERT INTO `player_data` (ban_name, ban_reason, ban_date, ban_type) VALUES (?, ?, ?, ?)");
				sql.setString(1, player);
				sql.setString(2, reason);
				sql.setString(3, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
				sql.setString(4, "1");
				sql.executeUpdate();
				sql.close();
			}
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
		}
		finally
		{
			// The broadcast and kick are in finally, so they happen whether or not the database
			// write succeeded.
			Player online = Bukkit.getPlayerExact(player);

			getServer().broadcastMessage(ChatColor.GOLD + "Player " + ChatColor.RED + sender.getName() + ChatColor.GOLD + " banned player " + ChatColor.RED + player + ChatColor.GOLD + " from the server.");
			getServer().broadcastMessage(ChatColor.GOLD + "Reason: " + ChatColor.RED + reason);
			if(online != null)
				getServer().getPlayer(player).kickPlayer(ChatColor.GOLD + "Banned:\n" + ChatColor.RED + reason + ChatColor.GRAY + "\n\nTime of ban: " + ChatColor.ITALIC + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));

			closeConnection();
		}
		return false;
	}

	/**
	 * Deletes every row for the name, both permanent and timed, but only if playerBanned or
	 * playerTempBanned finds one.
	 */
	public boolean unBanPlayer(CommandSender sender, String player)
	{
		openConnection();
		try
		{
			if(!playerBanned(player) && !playerTempBanned(player))
				sender.sendMessage(ChatColor.RED + "Player " + ChatColor.BOLD + player + ChatColor.RED + " has yet to be banned!");
			else
			{
				PreparedStatement sql = connection.prepareStatement("DELETE FROM `player_data` WHERE ban_name=?");
				sql.setString(1, player);
				sql.executeUpdate();
				sql.close();
				getServer().broadcastMessage(ChatColor.GOLD + "Player " + ChatColor.RED + sender.getName() + ChatColor.GOLD + " unbanned player " + ChatColor.RED + player);
			}
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
		}
		finally
		{

			closeConnection();
		}
		return false;
	}

	/**
	 * Lists every name in player_data, permanent and timed alike, including timed bans that have
	 * expired but not yet been removed at login.
	 */
	public boolean banlist(CommandSender sender)
	{
		openConnection();
		try
		{
			PreparedStatement sql = connection.prepareStatement("SELECT * FROM `player_data`");
			ResultSet result = sql.executeQuery();
			StringBuilder sb = new StringBuilder();

			while (result.next())
				sb.append(result.getString("ban_name") + ", ");

			String bannedPlayers = sb.toString();
			// Removes the trailing ", " left by the loop, e.g. "Steve, Alex, " becomes "Steve,
			// Alex" and is shown as "Steve, Alex.". An empty table shows just ".".
			Pattern pattern = Pattern.compile(", $");
			Matcher matcher = pattern.matcher(bannedPlayers);
			bannedPlayers = matcher.replaceAll("");

			sender.sendMessage(ChatColor.GOLD + "List of banned players:");
			sender.sendMessage(ChatColor.RED + bannedPlayers + ".");
			sql.close();
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
		}
		finally
		{
			closeConnection();
		}
		return false;
	}

	/**
	 * Dispatches on the command name. A sender without the matching permission gets an error and
	 * falls through to the final false, which Bukkit treats as a failed command.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		if(cmd.getName().equalsIgnoreCase("gban"))
		{
			if(sender.hasPermission("gBan.ban"))
			{
				if(args.length == 0)
					sender.sendMessage(ChatColor.RED + "Usage: /gban <player> [reason ..]");
				else
					if(args.length == 1)
						banPlayer(sender, args[0], "Banned From Server");
					else
						if(args.length == 2)
							banPlayer(sender, args[0], args[1]);
						else
							if(args.length > 2)
							{
								String reason = "";
								// Joins every word after the name with a trailing space, e.g.
								// ["Steve","griefing","again"] gives reason "griefing again ".
								for (int i = 1; i <= args.length - 1; i++)
									reason += args[i] + " ";
								banPlayer(sender, args[0], reason);
								return true;
							}
				return true;
			}
			sender.sendMessage(ChatColor.RED + "You do not have permission to perform this command!");
		}
		if(cmd.getName().equalsIgnoreCase("gunban"))
		{
			if(sender.hasPermission("gban.unban"))
			{
				if(args.length == 0)
					sender.sendMessage(ChatColor.RED + "Usage: /gunban <player>");
				else
					if(args.length == 1)
						unBanPlayer(sender, args[0]);
				return true;
			}
			sender.sendMessage(ChatColor.RED + "You do not have permission to perform this command!");
		}
		if(cmd.getName().equalsIgnoreCase("gbanlist"))
		{
			if(sender.hasPermission("gban.banlist"))
			{
				if(args.length == 0)
					banlist(sender);
				return true;
			}
			sender.sendMessage(ChatColor.RED + "You do not have permission to perform this command!");
		}
		if(cmd.getName().equalsIgnoreCase("gmute"))
		{
			if(sender.hasPermission("gban.mute"))
			{
				if(args.length == 2)
				{
					try
					{
						String time = args[1];
						// The parsed value is passed on as an absolute time that onPlayerChat
						// compares with the current time; any exception from parsing is reported
						// as an invalid time.
						long muteTimestamp = DateUtil.parseDateDiff(time, true);
						if(Bukkit.getServer().getPlayer(args[0]) != null)
							mute(sender, args[0], muteTimestamp);
						else
							sender.sendMessage(ChatColor.RED + "Error: Cannot find player " + ChatColor.BOLD + args[0] + ChatColor.RED + ".");
					}
					catch (Exception e)
					{
						sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
					}
				}
				else
					sender.sendMessage(ChatColor.RED + "Usage: /gmute <player> <time>");
				return true;
			}
			sender.sendMessage(ChatColor.RED + "You do not have permission to perform this command!");
		}
		if(cmd.getName().equalsIgnoreCase("gunmute"))
		{
			if(sender.hasPermission("gban.unmute"))
			{
				if(args.length == 1)
					unMute(sender, args[0]);
				else
					sender.sendMessage(ChatColor.RED + "Usage: /gunmute <player>");
				return true;
			}
			sender.sendMessage(ChatColor.RED + "You do not have permission to perform this command!");
		}
		if(cmd.getName().equalsIgnoreCase("gtempban"))
		{
			if(sender.hasPermission("gban.tempban"))
			{
				if(args.length == 0)
					sender.sendMessage(ChatColor.RED + "Usage: /gtempban <player> <amount> [reason]");
				else
					if(args.length == 1)//TEMP BAN FOR 30 minutes
					{
						try
						{
							// A bare /gtempban <player> uses a fixed "30m" duration with a
							// matching reason text.
							String time = "30m";
							long banTimestamp = DateUtil.parseDateDiff(time, true);
							if(banTimestamp != 0)
								tempBanPlayer(sender, args[0], banTimestamp, "Temporarily banned from server for 30m");
							else
								sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
						}
						catch (Exception e)
						{
							sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
						}
					}
					else
						if(args.length == 2)//TEMP BAN FOR SPECFIED TIME
						{
							try
							{
								String time = args[1];
								long banTimestamp = DateUtil.parseDateDiff(time, true);
								if(banTimestamp != 0)
									tempBanPlayer(sender, args[0], banTimestamp, "Temporarily banned from server for " + time);
								else
									sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
							}
							catch (Exception e)
							{
								sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
							}
						}
						else
							if(args.length == 3)//TEMP BAN FOR S TIME WITH REASON
							{
								try
								{
									String time = args[1];
									// A literal "0" is rejected before parsing; a parsed result of
									// 0 is also treated as invalid below.
									if("0".equals(time))
										sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
									else
									{
										long banTimestamp = DateUtil.parseDateDiff(time, true);
										if(banTimestamp != 0)
											tempBanPlayer(sender, args[0], banTimestamp, args[2]);
										else
											sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
									}
								}
								catch (Exception e)
								{
									sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
								}
							}
							else
								if(args.length > 3)//TEMP BAN FOR S TIME WITH  X REASON
								{
									String reason = "";
									// The reason starts at the third argument, e.g.
									// ["Steve","1h","spam","links"] gives "spam links ".
									for (int i = 2; i <= args.length - 1; i++)
										reason += args[i] + " ";
									try
									{
										String time = args[1];
										if("0".equals(time))
										{
											sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
											return true;
										}
										long banTimestamp = DateUtil.parseDateDiff(time, true);
										if(banTimestamp != 0)
										{
											tempBanPlayer(sender, args[0], banTimestamp, reason);
											return true;
										}
										sender.sendMessage(ChatColor.RED + "Error banning player.");
										return true;
									}
									catch (Exception e)
									{
										sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
										return true;
									}
								}
				return true;
			}
			sender.sendMessage(ChatColor.RED + "You do not have permission to perform this command!");
		}
		// Reached when the command matched none of the names or the sender lacked permission.
		return false;
	}

	/**
	 * Stores a timed ban whose expiry timestamp goes into ban_type. An existing timed row is
	 * overwritten with the new reason, date and expiry; otherwise a row is inserted. The result is
	 * always false.
	 */
	private boolean tempBanPlayer(CommandSender sender, String player, long timestamp, String reason)
	{
		openConnection();
		try
		{
			if(playerTempBanned(player))
			{
				PreparedStatement sql = connection.prepareStatement("UPDATE `player_data` SET ban_reason=?, ban_date=?, ban_type=? WHERE ban_name=? AND ban_type<>?");
				sql.setString(1, reason);
				sql.setString(2, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
				// The expiry is stored as decimal text so onLogin can read it back with getLong
				// and compare it with the clock.
				sql.setString(3, String.valueOf(timestamp));
				sql.setString(4, player);
				sql.setString(5, "1");
				sql.executeUpdate();
				sql.close();
			}
			else
			{
				PreparedStatement sql = connection.prepareStatement("INSERT INTO `player_data` (ban_name, ban_reason, ban_date, ban_type) VALUES (?, ?, ?, ?)");
				sql.setString(1, player);
				sql.setString(2, reason);
				sql.setString(3, new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Calendar.getInstance().getTime()));
				sql.setString(4, String.valueOf(timestamp));
				sql.executeUpdate();
				sql.close();
			}
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
			e.printStackTrace();
		}
		finally
		{
			// In finally, so the broadcast and kick run even if the write failed. The kick shows
			// the expiry formatted as HH:mm:ss dd/MM/yy.
			getServer().broadcastMessage(ChatColor.GOLD + "Player " + ChatColor.RED + sender.getName() + ChatColor.GOLD + " banned player " + ChatColor.RED + player + ChatColor.GOLD + " from the server.");
			getServer().broadcastMessage(ChatColor.GOLD + "Reason: " + ChatColor.RED + reason);
			DateFormat df = new SimpleDateFormat("HH:mm:ss dd/MM/yy");
			String banTime2 = df.format(timestamp);

			Player online = Bukkit.getPlayerExact(player);
			if(online != null)
				getServer().getPlayer(player).kickPlayer(ChatColor.GOLD + "Temporaraily Banned:\n" + ChatColor.RED + reason + ChatColor.GRAY + "\n\nExpires: " + ChatColor.ITALIC + banTime2);
			closeConnection();
		}

		return false;
	}

	/**
	 * Inserts or updates the mute expiry for a player. A timestamp of 0 is rejected. The result is
	 * always false.
	 */
	private boolean mute(CommandSender sender, String player, long timestamp)
	{
		openConnection();
		try
		{

			if(timestamp != 0)
			{
				// Both statements bind mute_time first and mute_name second, so the same two
				// setString calls fit whichever one is chosen. playerMuted reopens the shared
				// connection, which is the one used here.
				String query = playerMuted(player) ? "UPDATE `mute_data` SET mute_time=? WHERE mute_name=?" : "INSERT INTO `mute_data` (mute_time, mute_name) VALUES (?, ?)";
				PreparedStatement sql = connection.prepareStatement(query);
				sql.setString(1, String.valueOf(timestamp));
				sql.setString(2, player);
				sql.executeUpdate();
				sql.close();
				sender.sendMessage(ChatColor.GOLD + "Muted player " + ChatColor.RED + player + ChatColor.GOLD + ".");
			}
			else
				sender.sendMessage(ChatColor.RED + "Error: Unit or time not valid.");
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
			e.printStackTrace();
		}
		finally
		{
			closeConnection();
		}
		return false;

	}

	/**
	 * Removes the mute row if present and tells the sender. It is also called from onPlayerChat
	 * with the console as sender when a mute has expired.
	 */
	public boolean unMute(CommandSender sender, String player)
	{
		openConnection();
		try
		{
			if(playerMuted(player))
			{
				PreparedStatement sql = connection.prepareStatement("DELETE FROM `mute_data` WHERE mute_name=?");
				sql.setString(1, player);
				sql.executeUpdate();
				sql.close();
				sender.sendMessage(ChatColor.GOLD + "Unmuted player " + ChatColor.RED + player + ChatColor.GOLD + ".");
			}
			else
				sender.sendMessage(ChatColor.RED + "Player " + ChatColor.BOLD + player + ChatColor.RED + " has yet to be muted!");
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!");
		}
		finally
		{

			closeConnection();
		}
		return false;
	}

	/**
	 * Unlike playerBanned, this opens its own connection first, so it can be called on its own
	 * from onPlayerChat. It leaves that connection open for the caller.
	 */
	public synchronized boolean playerMuted(String player)
	{
		openConnection();
		try
		{
			PreparedStatement sql = connection.prepareStatement("SELECT * FROM `mute_data` WHERE mute_name=?;");
			sql.setString(1, player);
			ResultSet resultSet = sql.executeQuery();

			boolean containsPlayer = resultSet.next();
			sql.close();
			resultSet.close();

			return containsPlayer;
		}
		catch (Exception e)
		{
			Bukkit.getConsoleSender().sendMessage("[gBan]" + ChatColor.RED + " Cannot connect to database!" + e);
		}
		return false;
	}

	/**
	 * Cancels chat from a player whose mute expiry is still in the future. Once the expiry has
	 * passed, the mute row is deleted and the message goes through.
	 */
	@EventHandler
	public void onPlayerChat(PlayerChatEvent event)
	{
		if(playerMuted(event.getPlayer().getName()))
			try
			{
				PreparedStatement sql = connection.prepareStatement("SELECT * FROM `mute_data` WHERE mute_name=?;");
				sql.setString(1, event.getPlayer().getName());
				ResultSet result = sql.executeQuery();

				result.next();
				// mute_time holds the expiry in epoch milliseconds as text, written by mute.
				long muteTime = result.getLong("mute_time");

				sql.close();
				result.close();

				Calendar c = new GregorianCalendar();
				long now = c.getTimeInMillis();

				// Example: a mute stored as now plus 60000 cancels chat for one minute. After
				// that, unMute runs and this message is allowed.
				if(muteTime > now)
				{
					event.setCancelled(true);
					event.getPlayer().sendMessage(ChatColor.RED + "Error: You are currently muted.");
				}
				else
					unMute(getServer().getConsoleSender(), event.getPlayer().getName());
			}
			catch (Exception e)
			{
				log.info("[gBan] Error un/muting player.");
			}
	}
}
