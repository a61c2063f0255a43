// Stand-in for Bukkit's static entry point: it hands on to the one stand-in server that runs.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit
{
	static Server server;

	public static Server getServer()
	{
		return server;
	}

	public static CommandSender getConsoleSender()
	{
		return server.getConsoleSender();
	}

	public static Player getPlayerExact(String name)
	{
		return server.getPlayerExact(name);
	}
}
