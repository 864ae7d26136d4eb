/*
 * Callback that performs work using a JDBC connection its caller passes in.
 */
package com.priteto.externaldatasource.utils;

import java.sql.Connection;

public interface HDBTask {
	public void run(Connection con) throws Exception;
}
