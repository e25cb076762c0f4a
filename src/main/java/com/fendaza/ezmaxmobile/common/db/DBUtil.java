package com.fendaza.ezmaxmobile.common.db;

import java.sql.Connection;

public class DBUtil {

	private static DBUtil util = new DBUtil();

	/** Prevent the instantiation this class. */
	private DBUtil() {
	}

	/**
	 * Gain the reference of this class.
	 *
	 * @return the reference of this class.
	 */
	public static DBUtil getInstance() {
		return util;
	}

	/**
	 * Free the specified database connection.
	 *
	 * @param conn Connection
	 * @exception DBException if a database access error occurs.
	 */
	public void freeConnection(Connection conn) throws DBException {

		try {
			conn.close();
		} catch (Exception ex) {
			throw new DBException(ex.getMessage(), ex);
		}
	}
}
