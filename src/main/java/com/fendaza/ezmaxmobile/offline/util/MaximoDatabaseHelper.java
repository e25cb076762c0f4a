package com.fendaza.ezmaxmobile.offline.util;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.db.SelectQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSourceFactory;

/**
 * A singleton Class that will hold an instance to Database connection for the Maximo Database.
 */
public class MaximoDatabaseHelper {
	
	/**
	 * Built eagerly at class load. Connection settings are read from MaximoHelper once, so later
	 * changes to them are not picked up.
	 */
	private static MaximoDatabaseHelper instance = new MaximoDatabaseHelper();
	
	// Connection Properties
	private String driver;
	private String url;
	private String username;
	private String password;
	
	// Connection Pool for Maximo Database
	private static DataSource datasource;
	
	
	//Private constructor - holds the connection properties and creates the connection pool
	private MaximoDatabaseHelper(){
		Properties props = new Properties();
		driver =MaximoHelper.getInstance().getDbDriver();
		url =  MaximoHelper.getInstance().getDbURL();
		username = MaximoHelper.getInstance().getDbUsername();
		password = MaximoHelper.getInstance().getDbPassword();
		props.put("driverClassName", driver);
		props.put("url", url);
		props.put("username", username);
		props.put("password", password);
		// use DUMMY_TABLE for testing connection
		props.put("validationQuery", new SelectQuery().column("1")
				.from("DUMMY_TABLE").toString());
		
		try {
			// An exception thrown here happens during class initialization. It surfaces as
			// ExceptionInInitializerError, and later uses of the class fail with
			// NoClassDefFoundError.
			datasource = BasicDataSourceFactory.createDataSource(props);
		} catch (Exception e) {
			throw new RuntimeException("Cannot create datasource instance.");
		}
	}
	
	public static MaximoDatabaseHelper getInstance() {
		return instance;
	}
	
	/**
	 * The pool exists only after the class has loaded. Callers must close the Connection to return
	 * it to the DBCP pool.
	 */
	public static Connection getConnection() throws SQLException {
		return datasource.getConnection();
	}
}
