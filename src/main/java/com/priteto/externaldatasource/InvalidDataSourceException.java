package com.priteto.externaldatasource;

/**
 * This exception is thrown when an invalid datasource name is used on a {@code DBUtils.DB} request
 *
 */
public class InvalidDataSourceException extends Exception
{
	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = -4458898386881968001L;

	/**
	 * Default constructor
	 * 
	 * @param dataSourceName The name of the datasource
	 */
	public InvalidDataSourceException(String dataSourceName)
	{
		// DBUtils.DB throws this when the lookup yields no datasource for the requested name.
		super("The datasource [" + dataSourceName + "] has not been defined on this instance");
	}
}
