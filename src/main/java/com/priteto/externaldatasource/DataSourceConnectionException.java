package com.priteto.externaldatasource;

public class DataSourceConnectionException extends Exception
{
	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 8369996456390486456L;

	/**
	 * Default constructor
	 * 
	 * @param ds The datasource that could not be connected to
	 */
	public DataSourceConnectionException(Datasource ds)
	{
		// The message carries the datasource id and JDBC URL, so ds must not be null.
		super("Cannot establish a connection to the datasource: " + ds.getId() + " with the URL: " + ds.getJdbcurl());
	}
}
