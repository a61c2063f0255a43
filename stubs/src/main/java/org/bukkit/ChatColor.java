// Stand-in for Bukkit's chat colours: each gives the section sign and its Minecraft format code.
package org.bukkit;

public enum ChatColor
{
	RED('c'), GOLD('6'), GRAY('7'), BOLD('l'), ITALIC('o');

	private final char code;

	ChatColor(char code)
	{
		this.code = code;
	}

	@Override
	public String toString()
	{
		return "\u00A7" + code;
	}
}
