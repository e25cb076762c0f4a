/*
 * Manages the schema of the offline store through connections from DBUtils. initdb compares the
 * stored VERSION row with DB_VERSION, drops the sync tables on a mismatch, then runs each create
 * method; a create that hits SQL state X0Y32 treats the table as already existing and does
 * nothing. cleanupTrans prunes old transaction rows and their autokey rows. Each schema method
 * opens its own connection, commits its own work and closes everything in finally, so no
 * connection or transaction is shared between calls. SQLExceptions with other states are rethrown,
 * while any other exception, including a failure to get a connection, is only logged.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.offline.util.DBUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EMMDBModel {
    
    private static Log log = LogFactory.getLog(EMMDBModel.class);

    /**
     * Age in days beyond which cleanupTrans deletes transactions in any status, together with
     * their autokey rows.
     */
    private static int ALL_CLEANUP = 180;
    /**
     * Age in days used for the PROCESSED pass when the configured clean-up days are below -1.
     */
    private static int DEFAULT_CLEANUP = 90;

    /**
     * Key of the emmvars row holding the schema version; createEMMVarsTable writes it and initdb
     * reads it.
     */
    private static String VARS_VERSION = "VERSION";
    /**
     * Schema version written into a new emmvars table; any other stored value makes initdb drop
     * and rebuild the tables.
     */
    private static String DB_VERSION = "2.0.0";

    /**
     * Brings the schema up to date at start-up. For example, a stored VERSION of 1.5 differs from
     * 2.0.0, so emmvars, transactions, transautokeys, dbrequests and emmdoctrans are dropped and
     * recreated empty, and the new emmvars row holds 2.0.0. If the lookup throws, for example
     * because emmvars does not exist yet, or if it finds no VERSION row, nothing is dropped and
     * the create calls only add the missing tables.
     */
    public static void initdb() throws SQLException {
        boolean dbUpgrade = false;
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            ps = conn.prepareStatement("SELECT varvalue FROM emmvars WHERE varname = '" + VARS_VERSION + "'");
            rs = ps.executeQuery();
            if (rs.next()) {
                String version = rs.getString("varvalue");
                log.debug("DB Version: " + version);
                // A null stored value throws here and lands in the catch below, so it also leaves
                // the schema untouched.
                if (!version.equals(DB_VERSION)) {
                    log.debug("Updated Version: " + DB_VERSION);
                    dbUpgrade = true;
                }
            }
        } catch (Exception e) {
            // version lookup failed, no upgrade is done
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(rs);
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
        // Dropping emmvars lets createEMMVarsTable below succeed and write the current DB_VERSION,
        // so the next start sees a match and does not rebuild again.
        if (dbUpgrade) {
            log.debug("Upgrading DB Schema");
            dropEMMVarsTable();
            dropTransactionsTable();
            dropTransAutoKeyTable();
            dropDatabaseRequestTable();
            dropEMMDocTransTable();
        }
        // Each create can run on a start where its table already exists, because the resulting
        // X0Y32 is swallowed; on a normal start these calls change nothing.
        createEMMVarsTable();
        createTransactionsTable();
        createTransAutoKeyTable();
        createEMMDocTransTable();
        
        // XMLTABLE is dropped on every start when it is found under EMMADMIN, and nothing in
        // initdb creates it again.
        dropXMLTable();
        boolean registryEnabled = MaximoHelper.getInstance().isRegistryEnabled();
        // With the registry disabled, dbrequests is dropped and recreated empty below, so its rows
        // do not survive a restart; with the registry enabled, the existing table and its rows are
        // kept.
        if(!registryEnabled)
        	dropDatabaseRequestTable();
        
        createDatabaseRequestTable();
    }

    /**
     * Deletes old transactions in two passes, each committed on its own. The first pass removes
     * PROCESSED rows older than the configured number of days, and the second removes rows of any
     * status older than ALL_CLEANUP days. Any exception is logged rather than thrown, so if the
     * second pass fails, the deletes already committed by the first pass remain.
     */
    public static void cleanupTrans() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            int cleanupDays = DEFAULT_CLEANUP;
            // A configured value of -1 or more replaces the default. For example, 30 removes
            // PROCESSED rows whose txdate is more than 30 days before today, while -5 keeps the
            // 90-day default.
            if (MaximoHelper.getInstance().getDbCleanUpDays() >= -1) {
                cleanupDays = MaximoHelper.getInstance().getDbCleanUpDays();
            }
            // transautokeys rows are deleted first because they are matched through
            // transactions.txhashcode; deleting the transactions first would leave those autokey
            // rows with nothing to match.
            String sqlAutoKey = "DELETE FROM transautokeys WHERE hashcode in (SELECT txhashcode FROM transactions WHERE status = ? AND {fn timestampdiff(sql_tsi_day, txdate, current_date) } > ?)";
            ps = conn.prepareStatement(sqlAutoKey);
            ps.setObject(1, "PROCESSED");
            ps.setObject(2, new Integer(cleanupDays));
            int deleteCount = ps.executeUpdate();
            log.debug("Deleted " + deleteCount + " records from transautokeys");
            // The JDBC timestampdiff escape counts days from txdate to current_date. With 90 days,
            // a row dated 91 days ago matches and a row dated exactly 90 days ago does not.
            String sqlTransactions = "DELETE FROM transactions WHERE status = ? AND { fn timestampdiff(sql_tsi_day, txdate, current_date) } > ?";
            // Each statement is closed before ps is reassigned, because only the last one is
            // closed in finally.
            ps.close();
            ps = conn.prepareStatement(sqlTransactions);
            ps.setObject(1, "PROCESSED");
            ps.setObject(2, new Integer(cleanupDays));
            deleteCount = ps.executeUpdate();
            // Committing here keeps the status-based deletes even if the age-only pass below
            // fails.
            conn.commit();
            log.debug("Deleted " + deleteCount + " records from transactions");
            // delete all records older than ALL_CLEANUP days, whatever their status
            cleanupDays = ALL_CLEANUP;
            // Same order as the first pass: autokeys are matched through transactions before those
            // transactions are removed, this time with no status filter.
            sqlAutoKey = "DELETE FROM transautokeys WHERE hashcode in (SELECT txhashcode FROM transactions WHERE {fn timestampdiff(sql_tsi_day, txdate, current_date) } > ?)";
            ps.close();
            ps = conn.prepareStatement(sqlAutoKey);
            ps.setObject(1, new Integer(cleanupDays));
            deleteCount = ps.executeUpdate();
            log.debug("All Deleted " + deleteCount + " records from transautokeys");
            sqlTransactions = "DELETE FROM transactions WHERE { fn timestampdiff(sql_tsi_day, txdate, current_date) } > ?";
            ps.close();
            ps = conn.prepareStatement(sqlTransactions);
            ps.setObject(1, new Integer(cleanupDays));
            deleteCount = ps.executeUpdate();
            conn.commit();
            log.debug("All Deleted " + deleteCount + " records from transactions");
            log.debug("Transactions cleanup processed.");
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(rs);
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Creates emmvars and seeds it with the VERSION row. The insert runs only when CREATE TABLE
     * succeeds, so an existing table never gets a second VERSION row; the insert leaves emmvarsid
     * null.
     */
    public static void createEMMVarsTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            String sql = "CREATE TABLE emmvars("
                    + "emmvarsid int, " + "varname varchar(255), "
                    + "varvalue varchar(255))";
            ps = conn.prepareStatement(sql);
            ps.execute();
            conn.commit();
            log.debug("emmvars table created.");
            ps.close();
            ps = conn.prepareStatement("INSERT INTO emmvars (varname, varvalue) VALUES (?,?)");
            ps.setObject(1, VARS_VERSION);
            ps.setObject(2, DB_VERSION);
            ps.executeUpdate();
            conn.commit();
        } catch (SQLException e) {
            // X0Y32 is handled as "table already exists" and ends the method without the insert;
            // any other SQL state propagates to the caller.
            if (e.getSQLState().equalsIgnoreCase("X0Y32")) {
                log.debug("emmvars table already exists!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(rs);
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Creates the transactions table with an identity key and three indexes. If the table already
     * exists, CREATE TABLE fails first, so the indexes are not attempted again.
     */
    public static void createTransactionsTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            String sql = "CREATE TABLE transactions("
                    + "transactionsid INTEGER NOT NULL PRIMARY KEY "
                    + "GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
                    + "entityid VARCHAR(255), "
                    + "entityname VARCHAR(255),"
                    + "txid VARCHAR(255),"
                    + "txentityid VARCHAR(255), "
                    + "txentityname VARCHAR(255), "
                    + "txrequest CLOB, "
                    + "txtimestamp VARCHAR(255), "
                    + "txdate DATE, "
                    + "txtime TIME, "
                    + "txhashcode VARCHAR(255), "
                    + "parenttxhashcode VARCHAR(255), "
                    + "syncaction VARCHAR(255),"
                    + "userid VARCHAR(255),"
                    + "memo VARCHAR(255),"
                    + "status VARCHAR(255), "
                    + "responsemessage CLOB )";
            ps = conn.prepareStatement(sql);
            ps.execute();
            stmt = conn.createStatement();
            stmt.execute("CREATE INDEX idx_txn_1 ON transactions (txhashcode, status)");
            // The status and txdate pair matches the filter of the PROCESSED pass in cleanupTrans.
            stmt.execute("CREATE INDEX idx_txn_2 ON transactions (status, txdate)");
            stmt.execute("CREATE INDEX idx_txn_3 ON transactions (txhashcode)");
            conn.commit();
            log.debug("transactions table created.");
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("X0Y32")) {
                log.debug("transactions table already exists!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(stmt);
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Creates transautokeys, whose hashcode column cleanupTrans matches against
     * transactions.txhashcode; the hashcode index is created in the same step and is skipped when
     * the table already exists.
     */
    public static void createTransAutoKeyTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            String sql = "CREATE TABLE transautokeys("
                    + "transautokeyid INTEGER NOT NULL PRIMARY KEY "
                    + "GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
                    + "hashcode VARCHAR(255),"
                    + "entity VARCHAR(255),"
                    + "field VARCHAR(255),"
                    + "offlinevalue VARCHAR(255),"
                    + "servervalue VARCHAR(255),"
                    + "userid VARCHAR(255))";
            ps = conn.prepareStatement(sql);
            ps.execute();
            stmt = conn.createStatement();
            stmt.execute("CREATE INDEX idx_txauto_1 ON transautokeys (hashcode)");
            conn.commit();
            log.debug("transautokeys table created.");
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("X0Y32")) {
                log.debug("transautokeys table already exists!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(stmt);
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Creates emmdoctrans with an identity key and an index on usrdeviceid; an existing table is
     * left as it is, indexes included.
     */
    public static void createEMMDocTransTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            String sql = "CREATE TABLE emmdoctrans("
                    + "emmdoctransid INTEGER NOT NULL PRIMARY KEY "
                    + "GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
                    + "docinfoid VARCHAR(255),"
                    + "usrdeviceid VARCHAR(255),"
                            + "id VARCHAR(255))";
            ps = conn.prepareStatement(sql);
            ps.execute();
            stmt = conn.createStatement();
            stmt.execute("CREATE INDEX idx_emmdoctrans_1 ON emmdoctrans (usrdeviceid)");
            conn.commit();
            log.debug("emmdoctrans table created.");
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("X0Y32")) {
                log.debug("emmdoctrans table already exists!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(stmt);
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Creates dbrequests with a message CLOB sized 64000 and indexes on (userid, syncdate) and on
     * url. initdb calls this on every start, so whether old rows survive depends only on the drops
     * made before the call.
     */
    public static void createDatabaseRequestTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            String sql = "CREATE TABLE dbrequests("
                    + "dbautokeyid INTEGER NOT NULL PRIMARY KEY "
                    + "GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
                    + "reqtype VARCHAR(255),"
                    + "status VARCHAR(255),"
                    + "url VARCHAR(255),"
                    + "reqdate VARCHAR(255),"
                    + "syncdate VARCHAR(255),"
                    + "userid VARCHAR(255),"
                    + "message CLOB(64000),"
                    + "position INTEGER)";
            ps = conn.prepareStatement(sql);
            ps.execute();
            stmt = conn.createStatement();
            stmt.execute("CREATE INDEX idx_dbauto_1 ON dbrequests (userid, syncdate)");
            stmt.execute("CREATE INDEX idx_dbauto_2 ON dbrequests (url)");
            conn.commit();
            log.debug("dbrequests table created.");
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("X0Y32")) {
                log.debug("dbrequests table already exists!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(stmt);
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Creates XMLTABLE, which holds one named CLOB document per row. Unlike the other creates, it
     * also prints stack traces to standard error for every failure, including the X0Y32 case that
     * is otherwise ignored.
     */
    public static void createXMLTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        Statement stmt = null;
        try {
            conn = getConnection();
            String sql = "CREATE TABLE XMLTABLE("
                    + "xmlautokeyid INTEGER NOT NULL PRIMARY KEY "
                    + "GENERATED ALWAYS AS IDENTITY (START WITH 1, INCREMENT BY 1),"
                    + "documentname VARCHAR(255),"
                    + "document clob)";
            log.debug("############### Creating XMLTABLE SQL ##########" + sql);
            ps = conn.prepareStatement(sql);
            ps.execute();
            conn.commit();
            log.debug("########### DB URl ###########" + conn.getMetaData().getURL());
            log.debug("############### Creating XMLTABLE SUCCESSFULLY ##########");
            log.debug("dbrequests table created.");
        } catch (SQLException e) {
            e.printStackTrace();
            if (e.getSQLState().equalsIgnoreCase("X0Y32")) {
                log.debug("dbrequests table already exists!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(stmt);
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Drops dbrequests and all its rows. SQL state 42Y55, which the code treats as a missing
     * table, is ignored, so the call also works when the table is absent.
     */
    public static void dropDatabaseRequestTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            String sql = "DROP TABLE dbrequests";
            ps = conn.prepareStatement(sql);
            ps.execute();
            conn.commit();
            log.debug("dbrequests dropped");
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("42Y55")) {
                log.debug("dbrequests table does not exist!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Drops emmvars and with it the VERSION row; initdb relies on this so that the following
     * create writes the current DB_VERSION.
     */
    public static void dropEMMVarsTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            String sql = "DROP TABLE emmvars";
            ps = conn.prepareStatement(sql);
            ps.execute();
            conn.commit();
            log.debug("emmvars dropped");
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("42Y55")) {
                log.debug("emmvars table does not exist!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Drops transactions and every row queued in it; a missing table (42Y55) is ignored.
     */
    public static void dropTransactionsTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            String sql = "DROP TABLE transactions";
            ps = conn.prepareStatement(sql);
            ps.execute();
            conn.commit();
            log.debug("transactions dropped");
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("42Y55")) {
                log.debug("transactions table does not exist!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Drops transautokeys; like the other drops, it ignores 42Y55 and rethrows any other SQL
     * state.
     */
    public static void dropTransAutoKeyTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            String sql = "DROP TABLE transautokeys";
            ps = conn.prepareStatement(sql);
            ps.execute();
            conn.commit();
            log.debug("transautokeys dropped");
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("42Y55")) {
                log.debug("transautokeys table does not exist!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Drops emmdoctrans, ignoring 42Y55 when the table is absent.
     */
    public static void dropEMMDocTransTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = getConnection();
            String sql = "DROP TABLE emmdoctrans";
            ps = conn.prepareStatement(sql);
            ps.execute();
            conn.commit();
            log.debug("emmdoctrans dropped");
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("42Y55")) {
                log.debug("emmdoctrans table does not exist!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }
    /**
     * Looks up XMLTABLE in the EMMADMIN schema through DatabaseMetaData before dropping it, so an
     * absent table is skipped without any SQL error. The upper-case schema and table names are
     * matched as given, so a table under another schema is not found and is not dropped.
     */
    public static void dropXMLTable() throws SQLException {
        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            DatabaseMetaData dmd = conn.getMetaData();
            rs = dmd.getTables(null, "EMMADMIN", "XMLTABLE", null);
            if (rs.next()) {
            
            String sql = "DROP TABLE XMLTABLE";
            ps = conn.prepareStatement(sql);
            ps.execute();
            conn.commit();
            log.debug("xml dropped");
            }else{
               
                log.debug("XMLTABLE doesn't exist");
            }
        } catch (SQLException e) {
            if (e.getSQLState().equalsIgnoreCase("X0Y32")) {
                log.debug("transautokeys table does not exist!");
            } else {
                throw e;
            }
        } catch (Exception ex) {
            Logger.getLogger(EMMDBModel.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            org.apache.commons.dbutils.DbUtils.closeQuietly(rs);
            org.apache.commons.dbutils.DbUtils.closeQuietly(ps);
            org.apache.commons.dbutils.DbUtils.closeQuietly(conn);
        }
    }

    /**
     * Returns a connection from DBUtils; every caller in this class closes it in its finally
     * block.
     */
    public static Connection getConnection() throws Exception {
        // get instance to make sure that DBUtils initializes
        DBUtils.getInstance();
        return DBUtils.getConnection();
    }
}
