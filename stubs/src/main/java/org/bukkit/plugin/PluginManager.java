// Stand-in for Bukkit's plug-in manager: registers listeners, calls their @EventHandler methods and disables plug-ins.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager
{
	private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();
	private final Set<JavaPlugin> disabled = new HashSet<>();

	public void registerEvents(Listener listener, JavaPlugin plugin)
	{
		listeners.put(listener, plugin);
	}

	public void disablePlugin(JavaPlugin plugin)
	{
		if(disabled.add(plugin))
			plugin.onDisable();
	}

	public boolean isPluginEnabled(JavaPlugin plugin)
	{
		return !disabled.contains(plugin);
	}

	/**
	 * Handlers run in registration order, with no EventPriority or ignoreCancelled, unlike Bukkit.
	 */
	public void callEvent(Object event) throws IllegalAccessException
	{
		for (Map.Entry<Listener, JavaPlugin> entry : listeners.entrySet())
			if(isPluginEnabled(entry.getValue()))
				for (Method method : entry.getKey().getClass().getMethods())
					if(method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event))
						try
						{
							method.invoke(entry.getKey(), event);
						}
						catch (InvocationTargetException e)
						{
							Bukkit.getServer().print("Could not pass event " + event.getClass().getSimpleName() + ": " + e.getCause());
						}
	}
}
