package com.priteto.externaldatasource;

import java.sql.Connection;
import java.sql.DriverManager;

/**
 * A named data source described by the database properties
 *
 */
public class Datasource {
	/**
	 * Every field stays null until its setter runs. getConnection passes jdbcurl, username and
	 * password on as they are.
	 */
	private String id = null;
	private String username = null;
	private String password = null;
	private String databaseName = null;
	private String host = null;
	private String port = null;
	private String jdbcurl = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getJdbcurl() {
		return jdbcurl;
	}

	public void setJdbcurl(String jdbcurl) {
		this.jdbcurl = jdbcurl;
	}

	/**
	 * Opens a new connection to this data source
	 * 
	 * @return the connection, or null when it cannot be established
	 */
	public Connection getConnection() {
		// Each call opens a new connection, which the caller owns and must close.
		try {
			return DriverManager.getConnection(jdbcurl, username, password);
		} catch(Exception e) {
			System.out.println("unable to connect to the datasource [" + id + "]: " + e.getMessage());
			return null;
		}
	}
}
