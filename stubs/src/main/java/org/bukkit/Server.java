// Stand-in for a Bukkit Minecraft server. No registry serves Bukkit and no game client connects here, so this
// host loads the plug-in named by plugin.yml on its class path and runs a console whose lines also act out
// players: "join NAME", "chat NAME MESSAGE" and "as NAME COMMAND ARGS".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * A class here, where Bukkit's Server is an interface.
 */
public class Server
{
	private final File folder;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> players = new HashMap<>();
	private final Map<String, Command> commands = new HashMap<>();
	private JavaPlugin plugin;

	private final CommandSender console = new CommandSender()
	{
		@Override
		public String getName()
		{
			return "CONSOLE";
		}

		@Override
		public void sendMessage(String message)
		{
			print(message);
		}

		@Override
		public boolean hasPermission(String permission)
		{
			return true;
		}
	};

	public Server(File folder, PrintStream out)
	{
		this.folder = folder;
		this.out = out;
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception
	{
		Server server = new Server(new File(System.getProperty("user.dir")), System.out);
		server.load(Server.class.getClassLoader());
		server.run(new BufferedReader(new InputStreamReader(System.in)));
	}

	@SuppressWarnings("unchecked")
	public void load(ClassLoader loader) throws Exception
	{
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml"))
		{
			description = new Yaml().load(in);
		}
		Map<String, Map<String, String>> declared = (Map<String, Map<String, String>>) description.get("commands");
		for (Map.Entry<String, Map<String, String>> entry : declared.entrySet())
			commands.put(entry.getKey(), new Command(entry.getKey(), entry.getValue().get("usage")));
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
		plugin.init(this, new File(folder, "plugins" + File.separator + description.get("name")));
		plugin.onEnable();
	}

	/** Runs console lines until "stop" or the end of input, then disables the plug-in. */
	public void run(BufferedReader in) throws Exception
	{
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");)
			if(!line.isBlank())
				dispatch(line.trim());
		pluginManager.disablePlugin(plugin);
	}

	public void dispatch(String line) throws IllegalAccessException
	{
		String[] words = line.split(" +", 3);
		if(!words[0].matches("join|chat|as"))
			command(console, line.split(" +"));
		else if(words.length < (words[0].equals("join") ? 2 : 3))
			print("Usage: join NAME | chat NAME MESSAGE | as NAME COMMAND ARGS");
		else if(words[0].equals("join"))
			login(new Player(this, words[1]));
		else if(getPlayerExact(words[1]) == null)
			print(words[1] + " is not online.");
		else if(words[0].equals("chat"))
			chat(getPlayerExact(words[1]), words[2]);
		else
			command(getPlayerExact(words[1]), words[2].split(" +"));
	}

	private void login(Player player) throws IllegalAccessException
	{
		PlayerLoginEvent event = new PlayerLoginEvent(player);
		pluginManager.callEvent(event);
		if(event.getResult() == PlayerLoginEvent.Result.ALLOWED)
		{
			players.put(player.getName().toLowerCase(), player);
			print(player.getName() + " joined the game.");
		}
		else
			print(player.getName() + " could not log in: " + event.getKickMessage());
	}

	private void chat(Player player, String message) throws IllegalAccessException
	{
		PlayerChatEvent event = new PlayerChatEvent(player);
		pluginManager.callEvent(event);
		if(!event.isCancelled())
			broadcastMessage("<" + player.getName() + "> " + message);
	}

	private void command(CommandSender sender, String[] words)
	{
		String label = words[0].replaceFirst("^/", "");
		Command command = commands.get(label.toLowerCase());
		if(command == null)
			sender.sendMessage("Unknown command: " + label);
		else if(!pluginManager.isPluginEnabled(plugin))
			sender.sendMessage("Cannot run " + label + ": the plug-in is disabled.");
		else if(!plugin.onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length)))
			sender.sendMessage(command.getUsage());
	}

	public void kick(Player player, String message)
	{
		players.remove(player.getName().toLowerCase());
		print(player.getName() + " was kicked: " + message);
	}

	/** Prints a line on the console, without its colour codes. */
	public void print(String message)
	{
		out.println(message.replaceAll("\u00A7.", ""));
	}

	/**
	 * Returns nothing and only prints to the console, unlike Bukkit's, which sends to every player
	 * and returns the number of recipients.
	 */
	public void broadcastMessage(String message)
	{
		print(message);
	}

	/**
	 * Only an exact, case-insensitive name is found here, unlike Bukkit, which also matches a
	 * player whose name starts with the given text.
	 */
	public Player getPlayer(String name)
	{
		return getPlayerExact(name);
	}

	public Player getPlayerExact(String name)
	{
		return players.get(name.toLowerCase());
	}

	public CommandSender getConsoleSender()
	{
		return console;
	}

	public PluginManager getPluginManager()
	{
		return pluginManager;
	}
}
