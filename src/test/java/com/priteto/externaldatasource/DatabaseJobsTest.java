/*
 * Runs the DBUtils transaction helpers against a live PostgreSQL database reached through the
 * "reports" data source. Each test rebuilds its own one-column table, does its work inside HDB or
 * DB, then reads the table back in a separate HDB call, so only committed rows are seen. The tests
 * expect HDB to wrap task failures in ServletException, DB to rethrow them unchanged, and nested
 * HDB calls on one thread to share one connection.
 */
package com.priteto.externaldatasource;

import static org.junit.Assert.*;

import com.priteto.externaldatasource.utils.DBUtils;
import com.priteto.externaldatasource.utils.W;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.servlet.ServletException;

import org.junit.Test;

public class DatabaseJobsTest {

	private static void sql(String statement) throws Exception {
		DBUtils.HDB(con -> con.createStatement().execute(statement));
	}

	private static void table(String name) throws Exception {
		// Drops and recreates in one execute call, so each run starts from an empty table whatever
		// an earlier run left.
		sql("DROP TABLE IF EXISTS " + name + "; CREATE TABLE " + name + " (v TEXT)");
	}

	private static String query(Connection con, String query) throws Exception {
		ResultSet rs = con.createStatement().executeQuery(query);
		rs.next();
		return rs.getString(1);
	}

	private static String rows(String name) throws Exception {
		W<String> rows = new W<String>();
		// string_agg yields NULL on an empty table, so rows returns null when nothing was
		// committed; the rollback tests assert exactly that.
		DBUtils.HDB(con -> rows.value = query(con, "SELECT string_agg(v, ',' ORDER BY v) FROM " + name));
		return rows.value;
	}

	@Test
	public void readsDataSourceSettings() throws Exception {
		Properties info = DatasourceController.getDataBaseInfo();
		Datasource ds = DatasourceController.getDatasource("reports");
		assertEquals("reports", ds.getId());
		assertEquals("jdbc:postgresql://localhost:5432/backend", ds.getJdbcurl());
		assertEquals("localhost", info.getProperty("DATABASE_HOST"));
		assertEquals("backend", info.getProperty("USERNAME"));
	}

	@Test
	public void hdbCommitsOverSsl() throws Exception {
		table("hdb_commit");
		W<String> ssl = new W<String>();
		DBUtils.HDB(con -> {
			con.createStatement().execute("INSERT INTO hdb_commit VALUES ('a')");
			// Matching pg_backend_pid() picks the pg_stat_ssl row of this very connection, whose
			// ssl column reads "t" when it is encrypted.
			ssl.value = query(con, "SELECT ssl FROM pg_stat_ssl WHERE pid = pg_backend_pid()");
		});
		assertEquals("t", ssl.value);
		assertEquals("a", rows("hdb_commit"));
	}

	@Test
	public void hdbRollsBackTaskThatThrows() throws Exception {
		table("hdb_rollback");
		try {
			DBUtils.HDB(con -> {
				con.createStatement().execute("INSERT INTO hdb_rollback VALUES ('a')");
				throw new IllegalStateException("broken task");
			});
			fail();
		} catch(ServletException e) {
			assertTrue(DBUtils.toString(e).contains("broken task"));
		}
		assertNull(rows("hdb_rollback"));
	}

	@Test
	public void nestedHdbReusesConnectionAndOuterCommits() throws Exception {
		table("hdb_nested");
		W<String> seen = new W<String>();
		DBUtils.HDB(outer -> {
			outer.createStatement().execute("INSERT INTO hdb_nested VALUES ('a')");
			DBUtils.HDB(inner -> {
				assertSame(outer, inner);
				// The count runs before the outer commit, so reading 1 shows the inner call sees
				// the outer's uncommitted insert.
				seen.value = query(inner, "SELECT count(*) FROM hdb_nested");
			});
			// The inner call must leave the shared connection open, or the outer commit could not
			// run.
			assertFalse(outer.isClosed());
		});
		assertEquals("1", seen.value);
		assertEquals("a", rows("hdb_nested"));
	}

	@Test
	public void hdbDoesNotHandOverAConnectionInUse() throws Exception {
		W<Connection> other = new W<Connection>();
		try(Connection admin = DatasourceController.getDatasource("reports").getConnection()) {
			DBUtils.HDB(con -> {
				/* with this connection and admin's, no other one can be opened */
				admin.createStatement().execute("ALTER DATABASE backend CONNECTION LIMIT 2");
				try {
					// The other thread's HDB must neither borrow this thread's connection nor open
					// a third; its ServletException is swallowed, so other.value simply stays
					// null.
					Thread thread = new Thread(() -> { try { DBUtils.HDB(otherCon -> other.value = otherCon); } catch(ServletException e) { } });
					thread.start();
					thread.join();
				} finally {
					// Done in finally so the limit is lifted even if the thread or join throws,
					// letting later tests connect.
					admin.createStatement().execute("ALTER DATABASE backend CONNECTION LIMIT -1");
				}
			});
		}
		assertNull(other.value);
	}

	@Test
	public void dbCommitsOnNamedDataSource() throws Exception {
		table("db_commit");
		W<String> db = new W<String>();
		DBUtils.DB("reports", con -> {
			con.createStatement().execute("INSERT INTO db_commit VALUES ('a')");
			db.value = query(con, "SELECT current_database()");
		});
		assertEquals("backend", db.value);
		assertEquals("a", rows("db_commit"));
	}

	@Test
	public void dbRollsBackAndRethrows() throws Exception {
		table("db_rollback");
		Exception broken = new Exception("broken task");
		try {
			DBUtils.DB("reports", con -> {
				con.createStatement().execute("INSERT INTO db_rollback VALUES ('a')");
				throw broken;
			});
			fail();
		} catch(Exception e) {
			// Unlike HDB, DB lets the task's own exception object through rather than a wrapper.
			assertSame(broken, e);
		}
		assertNull(rows("db_rollback"));
	}

	@Test
	public void closeClosesConnectionAndTakesNull() throws Exception {
		Connection con = DatasourceController.getDatasource("reports").getConnection();
		DBUtils.CLOSE(con);
		assertTrue(con.isClosed());
		DBUtils.CLOSE(null);
	}
}
