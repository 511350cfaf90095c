/*
 * Holds connection settings and turns them into a HikariCP config.
 */
package ru.lanrara.sql;

import com.zaxxer.hikari.HikariConfig;

public class SQL
{

	private String host;
	private int port;
	private String database;
	private String user;
	private String password;


	public SQL(String host, int port, String database, String user, String password)
	{
		this.host = host;
		this.port = port;
		this.database = database;
		this.user = user;
		this.password = password;
	}

	public HikariConfig createConfig()
	{
		HikariConfig config = new HikariConfig();
		config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database);
		config.setUsername(user);
		config.setPassword(password);
		return config;
	}
}
