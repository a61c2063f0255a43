// Stand-in for Bukkit's Player: a name on the stand-in server, holding no permissions.
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender
{
	private final Server server;
	private final String name;

	public Player(Server server, String name)
	{
		this.server = server;
		this.name = name;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void sendMessage(String message)
	{
		server.print("[" + name + "] " + message);
	}

	@Override
	public boolean hasPermission(String permission)
	{
		return false;
	}

	public void kickPlayer(String message)
	{
		server.kick(this, message);
	}
}
