/*
 * Loads the classpath resource database.properties again on every call, and returns it either as
 * raw Properties or as a Datasource built from its keys; nothing is cached here.
 */
package com.priteto.externaldatasource;

import java.io.InputStream;
import java.util.Properties;

public class DatasourceController {
	private static final String DATABASE_PROPERTIES = "database.properties";
	
	public static Datasource getDatasource(String name) throws Exception {
		
		// The leading slash resolves the name from the classpath root, not this package; if the
		// resource is absent the stream is null and load fails.
		InputStream inputStream = DatasourceController.class.getResourceAsStream("/" + DATABASE_PROPERTIES);
      
		Properties properties = new Properties();
		properties.load(inputStream);

		Datasource dataSource = new Datasource();
		// A missing key yields null for that setter.
		dataSource.setUsername(properties.getProperty("USERNAME"));
		dataSource.setPassword(properties.getProperty("PASSWORD"));
		dataSource.setDatabaseName(properties.getProperty("DATABASE_NAME"));
		dataSource.setHost(properties.getProperty("DATABASE_HOST"));
		dataSource.setJdbcurl(properties.getProperty("DATABASE_URL"));
		dataSource.setPort(properties.getProperty("DATABASE_PORT"));
		// The name only sets the id, so every name gets the same file values.
		dataSource.setId(name);
			
		return dataSource;
	}
	
	public static Properties getDataBaseInfo() throws Exception {
		
		InputStream inputStream = DatasourceController.class.getResourceAsStream("/" + DATABASE_PROPERTIES);
		
		Properties properties = new Properties();
		properties.load(inputStream);
			
		return properties;
	}
}
