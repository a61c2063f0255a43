// Stand-in for Bukkit's file configuration: flat keys and their defaults, kept in a YAML file through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration
{
	public class Options
	{
		public Options copyDefaults(boolean value)
		{
			copyDefaults = value;
			return this;
		}
	}

	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, Object> defaults = new LinkedHashMap<>();
	private boolean copyDefaults;

	public void addDefault(String path, Object value)
	{
		defaults.put(path, value);
	}

	public Options options()
	{
		return new Options();
	}

	/**
	 * A dotted path is one flat key here, not a path into nested sections as in Bukkit.
	 */
	public String getString(String path)
	{
		Object value = values.containsKey(path) ? values.get(path) : defaults.get(path);
		return value == null ? null : value.toString();
	}

	public void load(File file) throws IOException
	{
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8))
		{
			Map<String, Object> loaded = new Yaml().load(reader);
			if(loaded != null)
				values.putAll(loaded);
		}
	}

	public void save(File file) throws IOException
	{
		Map<String, Object> saved = new LinkedHashMap<>();
		if(copyDefaults)
			saved.putAll(defaults);
		saved.putAll(values);
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8))
		{
			new Yaml(options).dump(saved, writer);
		}
	}
}
