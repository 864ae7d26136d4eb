package com.priteto.externaldatasource.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.priteto.externaldatasource.DataSourceConnectionException;
import com.priteto.externaldatasource.Datasource;
import com.priteto.externaldatasource.DatasourceController;
import com.priteto.externaldatasource.InvalidDataSourceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.postgresql.util.PSQLException;

public class DBUtils
{
	/**
	 * This class is used to keep link & transaction information for each of the threads
	 */
	private static class ConnectionHolder
	{
		/**
		 * HDB refreshes this on each reuse, so only a connection idle for more than an hour counts
		 * as abandoned.
		 */
		public long startTime = 0;
		public Connection dbConn = null;
		
		public ConnectionHolder(Connection dbConn)
		{
			this.startTime = System.currentTimeMillis();
			this.dbConn = dbConn;
		}
	}
	
	/**
	 * Keyed by thread id: at most one configuration connection per thread, and nested HDB calls on
	 * that thread share it.
	 */
	private static volatile ConcurrentHashMap<Long, ConnectionHolder> threadConnectionMap = new ConcurrentHashMap<Long, ConnectionHolder>();
	public static final ObjectMapper jsonDeserializer = new ObjectMapper();
	
	static {
		// Lets this shared mapper read JSON with properties the target class does not declare.
		jsonDeserializer.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}
	
	public static String toString(Throwable ex)
	{
		StringWriter s = new StringWriter();
		ex.printStackTrace(new PrintWriter(s, true));
		return s.toString();
	}
	
	public static abstract class StringTransformer
	{
		public abstract String transform(String str) throws Exception;
	}
	
	/**
	 * Transformers run in order, each on the previous result. Null elements and null results are
	 * skipped, e.g. ["a", null, "b"] gives "a,b".
	 */
	public static String toString(Collection list, StringTransformer... transformerChain) throws Exception
	{
		StringBuilder retval = new StringBuilder();
		for(Object o : list)
		{
			if(o != null)
			{
				String val = o.toString();
				if(transformerChain != null && transformerChain.length > 0)
				{
					for(StringTransformer tr : transformerChain)
					{
						if(tr != null) val = tr.transform(val);
					}
				}
				
				if(val != null)
				{
					if(retval.length() > 0) retval.append(",");
					retval.append(val);
				}
			}
		}
		
		return retval.toString();
	}
	
	/**
	 * The whole cache is dropped at once after an hour, not per entry.
	 */
	private static volatile long datasourceCacheDate = System.currentTimeMillis();
	private static Map<String, Datasource> datasourceCache = Collections.synchronizedMap(new HashMap<String, Datasource>());
	
	/**
	 * Connects to the configuration database described in the database properties
	 * 
	 * @return the connection to the configuration database
	 * @throws Exception
	 */
	protected static synchronized Connection REOPEN_DATABASE() throws Exception
	{
		Properties properties = DatasourceController.getDataBaseInfo();
	
		String strDbUri =
			"postgres://" +
			properties.getProperty("USERNAME") + ":" +
			properties.getProperty("PASSWORD") + "@" +
			properties.getProperty("DATABASE_HOST") + ":" +
			properties.getProperty("DATABASE_PORT") + "/" +
			properties.getProperty("DATABASE_NAME") + "?" +
			"ssl=true";
		
		URI dbUri = new URI(strDbUri);	
		String username = dbUri.getUserInfo().split(":")[0];
	    String password = dbUri.getUserInfo().split(":")[1];
	    String dbUrl = "jdbc:postgresql://" + strDbUri.substring(strDbUri.indexOf('@') + 1);
	    
		Connection dbConn = null;
	    // Up to 5 attempts 2 seconds apart. Only PSQLException is retried; any other error
	    // propagates at once.
	    int max_retry = 5;
	    String lastErrorMessage = null;
	    while(max_retry > 0)
	    {
		    try
			{
				dbConn = DriverManager.getConnection(dbUrl, username, password);
				break;
			}
			catch(PSQLException pgEx)
			{
				lastErrorMessage = pgEx.getMessage();
				max_retry--;
				dbConn = null;
				try { Thread.sleep(2000); } catch(Exception e) {}
			}
	    }

	    if(dbConn != null)
	    {	    	
			// Auto-commit is off so the opening HDB call decides between commit and rollback.
			dbConn.setAutoCommit(false);
			threadConnectionMap.put(Thread.currentThread().getId(), new ConnectionHolder(dbConn));
	    }
	    else
	    {
	    	System.out.print("I could not establish a connection to the configuration database. The last error was: [" + lastErrorMessage + "]");
	    	
	    	/* only a connection open for more than 1 hour is taken as no longer in use by its thread (see below) */
	    	Long firstThread = null;
	    	// Map iteration order is unspecified, so which stale connection is taken over is
	    	// arbitrary.
	    	for(Map.Entry<Long, ConnectionHolder> entry : threadConnectionMap.entrySet())
	    	{
	    		if(firstThread == null && (System.currentTimeMillis() - entry.getValue().startTime) > DateRange.HOUR) firstThread = entry.getKey();
	    	}
	    	
	    	if(firstThread != null)
	    	{
	    		dbConn = threadConnectionMap.get(firstThread).dbConn;
	    		threadConnectionMap.remove(firstThread);
	    		// The fresh start time keeps the taken-over connection out of the sweep below.
	    		threadConnectionMap.put(Thread.currentThread().getId(), new ConnectionHolder(dbConn));
	    		
	    		System.out.print("Since there were not enough available connections the connection associated to the thread [" +
	    						 firstThread + "] was re-assigned"); 
	    	}
	    }
	    
	    // Closes and forgets every connection registered more than an hour ago, including those of
	    // other threads.
	    ArrayList<Long> deadConnections = new ArrayList<Long>();
	    for(long threadId : threadConnectionMap.keySet())
	    {
	    	ConnectionHolder holder = threadConnectionMap.get(threadId);
	    	if(holder != null && (System.currentTimeMillis() - holder.startTime) > DateRange.HOUR)
	    	{
	    		System.out.println("A database connection has been open for more than 1 hour associated to the thread: " + String.valueOf(threadId));
	    		CLOSE(holder.dbConn);
	    		deadConnections.add(threadId);
	    	}
	    }
	    
	    for(long threadId : deadConnections) { threadConnectionMap.remove(threadId); }
		// Null when every attempt failed and no connection could be taken over.
		return dbConn;
	}
	
	public static void CLOSE(Connection dbConn)
	{
		try {
			// isValid may wait up to 10 seconds. All errors are swallowed, so a failed close goes
			// unnoticed.
			if(dbConn != null && dbConn.isValid(10) && !dbConn.isClosed()) {
				dbConn.close();
			}
		} catch(Exception e) { }
	}
	
	/**
	 * Performs the HDB Task on the HDB database
	 * 
	 * @param task The task to run on the HDB database
	 * @throws ServletException
	 */
	public static void HDB(HDBTask task) throws ServletException
	{
		try
		{
			/* Reuse the connection already associated to this thread, if any */
			ConnectionHolder holder = threadConnectionMap.get(Thread.currentThread().getId());
			Connection dbConn = null;
			
			if(holder != null) {
				// Refreshing the timestamp keeps a connection in use from being swept by another
				// thread's REOPEN_DATABASE.
				holder.startTime = System.currentTimeMillis();
				dbConn = holder.dbConn;
			}
					
			boolean wasConnectionOpened = false;
			try
			{
				/* check if we need to open an DB transaction, if true the dbConn can be null */
				if(dbConn == null)
				{
					dbConn = REOPEN_DATABASE();
					wasConnectionOpened = true;
				}
				else if(dbConn.isClosed()) {
					dbConn = REOPEN_DATABASE();
					wasConnectionOpened = true;
				}
				
				if(dbConn == null)
				{
					System.out.println("A valid connection to the configuration database could not be sent to this task. The database connection will be null.");
				}
	
				/* run the database transaction */
				task.run(dbConn);
				// Only the call that opened the connection commits; nested calls join the outer
				// transaction.
				if(wasConnectionOpened && dbConn != null)
				{ 
					/* if we are successfull in running the task, we'll save the data */
					dbConn.commit();
				}
			}
			catch(Throwable ex)
			{
				// A failure in a nested call rolls back the whole shared transaction, not only its
				// own work.
				if(dbConn != null && dbConn.isClosed() == false)
				{
					/* An error occurred on the HDB database, we need to properly rollback the data */
					dbConn.rollback();
				}
				
				throw new Exception(ex);
			}
			finally
			{
				if(wasConnectionOpened)
				{
					/* check if we were the ones who opened the database transaction */
					if(dbConn != null && dbConn.isClosed() == false)
					{ 
						// Removed before closing so the next call on this thread opens a new
						// connection instead of finding a closed one.
						threadConnectionMap.remove(Thread.currentThread().getId());
						dbConn.setAutoCommit(true);
						dbConn.clearWarnings(); 
						dbConn.close(); 
					}
				}
			}
		}
		catch(Exception ex) { throw new ServletException(ex); }
	}
	
	public static void DB(String dataSourceName, HDBTask task) throws Exception
	{
		if((System.currentTimeMillis() - datasourceCacheDate) > DateRange.HOUR)
		{
			datasourceCache.clear();
			datasourceCacheDate = System.currentTimeMillis();
			
			System.out.println("Datasource cache has been cleared");
		}
		
		// On a miss a new Datasource is built from the properties and cached under this name.
		Datasource ds = datasourceCache.get(dataSourceName);
		if(ds == null)
		{
			ds = DatasourceController.getDatasource(dataSourceName);
			datasourceCache.put(dataSourceName, ds);
		}
		
		if(ds == null) throw new InvalidDataSourceException(dataSourceName);
		
		// Unlike HDB, each call gets its own connection, committed and closed here; nothing is
		// shared per thread.
		Connection dbConn = ds.getConnection();
		if(dbConn != null)
		{
			try
			{
				dbConn.setAutoCommit(false);
				task.run(dbConn);
				dbConn.commit();
			}
			catch(Exception ex)
			{
				try { dbConn.rollback(); } 
				catch(Exception ex1) { System.out.println("unable to rollback task data after error"); }
				
				// The original exception is rethrown; a failed rollback is only logged.
				throw ex;
			}
			finally
			{
				try { dbConn.setAutoCommit(true); }
				catch(Exception ex) { System.out.println("unable to reset the auto-commit state for this connection"); }
				
				try {
					if(dbConn != null && dbConn.isClosed() == false) dbConn.close(); 
				}
				catch(Exception ex) { System.out.println("unable to close the established connection"); } 
			}
		}
		else {
			throw new DataSourceConnectionException(ds);
		}
	}

	public static String toString(InputStream in) throws Exception
	{
		return toString(in, "UTF-8");
	}
	
	public static String toString(InputStream in, String encoding) throws Exception
	{
		/* collect all bytes first so multi-byte characters are not split across reads */
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		
		byte[] b = new byte[8192];
		int rb = 0;
		
		// The stream is read to its end but not closed.
		while((rb = in.read(b)) != -1)
		{
			s.write(b, 0, rb);
		}
		
		return new String(s.toByteArray(), encoding);
	}
	
	public static String toJSON(JO jsonObject) throws Exception
	{
		ObjectMapper objMapper = new ObjectMapper();
		return objMapper.writeValueAsString(jsonObject);
	}

	
	public static String REFERER(HttpServletRequest request)
	{
		return request.getHeader("referer");
	}
	
	public static String REFERER_HOST(HttpServletRequest request) throws MalformedURLException
	{
		// The host is cached in the session on first use, so later referers are ignored. A missing
		// referer header makes new URL throw.
		if(request.getSession().getAttribute("REF_HOST") == null)
		{
			URL url = new URL(REFERER(request));
			
			request.getSession().setAttribute("REF_HOST", url.getHost());
		}
		
		return (String)request.getSession().getAttribute("REF_HOST");
	}
	
	/**
	 * Calculates the UTC date
	 * 
	 * @param systemDate The system date
	 * @return	The UTC date
	 */
	public static Date UTC(Date systemDate)
	{
		// Shifts the instant by the local offset, e.g. in UTC+2 local 12:00 becomes an instant
		// that reads 10:00 locally, the UTC wall time.
		long dt = systemDate.getTime() - TimeZone.getDefault().getOffset(systemDate.getTime());
		return new Date(dt);
	}
	
	/**
	 * Extracts the bytes from a input stream and closes it
	 * 
	 * @param in The InputStream with the bytes
	 * @return The bytes read from the stream
	 * @throws IOException
	 */
	public static byte[] getBytes(InputStream in) throws IOException
	{
		return getBytes(in, true);
	}
	
	/**
	 * Extracts the bytes from a input stream
	 * 
	 * @param in The InputStream with the bytes
	 * @param close Will close the stream after reading, if set to true
	 * @return The bytes read from the stream
	 * @throws IOException
	 */
	public static byte[] getBytes(InputStream in, boolean close) throws IOException
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int rb = 0;
		
		while((rb = in.read(buf)) != -1)
		{
			byteOut.write(buf, 0, rb);
		}
		
		// If read throws, the stream is left open.
		if(close) in.close();
		return byteOut.toByteArray();
	}
	
	/**
	 * Converts an object to a byte array
	 * 
	 * @param obj The object we would like to convert
	 * 
	 * @return The byte value of the object
	 * 
	 * @throws IOException
	 */
	public static byte[] toBytes(Object obj) throws IOException
	{
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream objOut = new ObjectOutputStream(byteOut);
		objOut.writeObject(obj);
		
		objOut.close();
		return byteOut.toByteArray();
	}
	
	/**
	 * Will properly load an object using a specific class loader
	 */
	private static class ClassLoadedObjectInputStream extends ObjectInputStream
	{
		/**
		 * The reference class loader
		 */
		private ClassLoader refClassLoader = null;
		
		/**
		 * Overloaded constructor
		 * 
		 * @param refClassLoader The reference class loader
		 * @param clsIn The class input stream
		 */
		public ClassLoadedObjectInputStream(ClassLoader refClassLoader, InputStream clsIn) throws IOException
		{
			super(clsIn);
			this.refClassLoader = refClassLoader;
		}
		
		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
		{
			// initialize=false so static initializers do not run while the stream resolves
			// classes.
			return Class.forName(desc.getName(), false, refClassLoader);
		}
	}
	
	/**
	 * Loads a class from a byte array
	 * 
	 * @param refClassLoader The reference class loader
	 * @param cls The class we would like to read
	 * @param classBytes The byte array representing the class
	 * 
	 * @return The object representation after reading the bytes
	 * 
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	public static <T extends Serializable> T fromBytes(ClassLoader refClassLoader, Class<T> cls, byte[] classBytes, int offset, int length) throws ClassNotFoundException, IOException
	{
		// Only classBytes[offset, offset+length) is read. A stored object of another type makes
		// cast throw ClassCastException.
		ClassLoadedObjectInputStream objIn = new ClassLoadedObjectInputStream(refClassLoader, new ByteArrayInputStream(classBytes, offset, length));
		return cls.cast(objIn.readObject());
	}
	
	public static String TRIM(String str)
	{
		// Null stays null and a blank string becomes empty.
		if(str == null) return null;
		String newStr = str.trim();
		
		if(newStr.isEmpty()) return newStr;
		int start = 0;
		
		for(int i = 0; i < newStr.length(); i++)
		{
			char c = newStr.charAt(i);
			if(c != '\n' && c != '\r')
			{
				start = i;
				break;
			}
		}
		
		int end = 0;
		for(int i = (newStr.length() - 1); i >= 0; i--)
		{
			char c = newStr.charAt(i);
			if(c != '\n' && c != '\r')
			{
				end = i;
				break;
			}
		}
		
		return newStr.substring(start, end + 1);
	}
	
	/**
	 * Equal objects give equal checksums only if they serialize to identical JSON text.
	 */
	public static long CRC(JO jsonObject) throws Exception { return CRC(toJSON(jsonObject)); }	
	public static long CRC(String str) throws UnsupportedEncodingException
	{
		Checksum checksum = new CRC32();
		
	    // UTF-8 makes the checksum independent of the platform charset. The result is an unsigned
	    // 32-bit value, 0 to 4294967295.
	    byte[] strBytes = str.getBytes("UTF-8");
	    checksum.update(strBytes,0,strBytes.length);
	    return checksum.getValue();
	}
}
