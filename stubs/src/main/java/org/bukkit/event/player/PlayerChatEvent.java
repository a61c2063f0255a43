// Stand-in for Bukkit's PlayerChatEvent: a player's chat line, which a listener may cancel.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerChatEvent
{
	private final Player player;
	private boolean cancelled;

	public PlayerChatEvent(Player player)
	{
		this.player = player;
	}

	public Player getPlayer()
	{
		return player;
	}

	public boolean isCancelled()
	{
		return cancelled;
	}

	public void setCancelled(boolean cancelled)
	{
		this.cancelled = cancelled;
	}
}
