// Stand-in for the plug-in statistics client that gBan starts: its service can't be reached here and no
// registry serves the client, so this one sends nothing.
package me.WelveVan.gBan;

import java.io.IOException;

import org.bukkit.plugin.java.JavaPlugin;

public class Metrics
{
	public Metrics(JavaPlugin plugin) throws IOException
	{
	}

	public void start()
	{
	}
}
