package me.WelveVan.gBan;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;

/** Starts the stand-in server with gBan in a folder of its own, on the database that .ci/run makes. */
class TestServer
{
	static final String CONFIG = "host: jdbc:mysql://localhost:3306/\ndatabase: gban_test\nusername: gban\npassword: gban\n";

	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	private final Server server;

	TestServer(File folder, String config) throws Exception
	{
		if(config != null)
		{
			File file = new File(folder, "plugins/gBan/config.yml");
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), config);
		}
		server = new Server(folder, new PrintStream(console, true, StandardCharsets.UTF_8));
		server.load(getClass().getClassLoader());
	}

	/** Runs console lines and gives back all that the console printed since the last call. */
	String run(String... lines) throws Exception
	{
		for (String line : lines)
			server.dispatch(line);
		String printed = console.toString(StandardCharsets.UTF_8);
		console.reset();
		return printed;
	}

	void stop() throws Exception
	{
		server.run(new BufferedReader(new StringReader("")));
	}

	/** Each row of the query's result, its columns joined by "|". */
	static List<String> rows(String sql) throws Exception
	{
		List<String> rows = new ArrayList<>();
		try (Connection connection = database(); ResultSet result = connection.createStatement().executeQuery(sql))
		{
			while (result.next())
			{
				List<String> columns = new ArrayList<>();
				for (int i = 1; i <= result.getMetaData().getColumnCount(); i++)
					columns.add(result.getString(i));
				rows.add(String.join("|", columns));
			}
		}
		return rows;
	}

	private static Connection database() throws Exception
	{
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/gban_test", "gban", "gban");
	}

	static void execute(String sql) throws Exception
	{
		try (Connection connection = database())
		{
			connection.createStatement().execute(sql);
		}
	}
}
