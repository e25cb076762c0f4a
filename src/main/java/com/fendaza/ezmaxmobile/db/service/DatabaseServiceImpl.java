package com.fendaza.ezmaxmobile.db.service;

import com.fendaza.ezmaxmobile.db.CustomRowSetDynaClass;
import com.fendaza.ezmaxmobile.db.DatabaseException;
import com.fendaza.ezmaxmobile.db.SelectQuery;
import com.fendaza.ezmaxmobile.json.preprocessors.NullDefaultValueProcessor;
import com.fendaza.ezmaxmobile.json.preprocessors.TimestampValueProcessor;
import com.fendaza.ezmaxmobile.offline.util.MaximoDatabaseHelper;
import com.fendaza.ezmaxmobile.user.model.User;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JsonConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection its own instance bound to the User it was built with.
 */
@Scope("prototype")
@Component
public class DatabaseServiceImpl implements DatabaseService {
	private static Log log = LogFactory.getLog(DatabaseServiceImpl.class);
	@Autowired
	protected User user;
	
	@Autowired
	public DatabaseServiceImpl(User user) {
		this.user = user;
	}

	/**
	 * Valida que un argumento para un query no sea un objeto nulo
	 * 
	 * @param obj argumento para el query
	 * @throws IllegalArgumentException
	 */
	private void isNull(Object obj) throws IllegalArgumentException {
		// Also rejects an object whose toString() is empty, so a SelectQuery that renders to ""
		// fails here as well.
		if((obj == null) || obj.toString().length()==0)
			throw new IllegalArgumentException("Illegal Sql query argument!");
	}

    /**
     * Permite ejecutar queries sobre la base datos Maximo.
     * <br/>Usar solo cuando se ejecuta un query SELECT.
     * El proceso cierra el ResultSet, el statement y la conexion antes de retornar.
     * 
     * @param sqlQuery String con el query en sintaxis SQL.
     * @return List<Object> con las filas del resultado.
     * @throws DatabaseException, en caso de errores capturados con SQLException o Exception se genera una DatabaseException.
     * @throws IllegalArgumentException 
     */
	@Override
	public List<Object> query(String sqlQuery) throws DatabaseException {
    	// This check runs before the try, so an IllegalArgumentException reaches the caller as is
    	// and is not wrapped in a DatabaseException.
    	this.isNull(sqlQuery);
    	List<Object> list = new ArrayList<Object>();
    	Connection conn = null;
    	try {

    		MaximoDatabaseHelper helper = MaximoDatabaseHelper.getInstance();
    		conn = helper.getConnection();
    		
    		log.debug("### QUERY ###");
    		log.debug(sqlQuery.toString());
    		log.debug("### END QUERY ###");

        	Statement stmt = conn.createStatement();
        	ResultSet rs = stmt.executeQuery(sqlQuery);
    		
        	CustomRowSetDynaClass rsdc = new CustomRowSetDynaClass(rs, false, true);
        	
        	rs.close();
        	stmt.close();
        	
    		// The rows are read from rsdc only after rs and stmt are closed, so rsdc must already
    		// hold its own rows by this point.
    		list = rsdc.getRows();
        	
		} catch (SQLException e) {
        	log.error("SqlException:"+e.getMessage());
        	log.error("Stacktrace:", e);
        	throw new DatabaseException(e.getMessage(), e);
        } catch (Exception e) {
        	log.error("Exception:"+e.getMessage());
        	log.error("Stacktrace:", e);
        	throw new DatabaseException(e.getMessage(), e);
        } finally {
        	// The connection is closed on every path. An error while closing is ignored so it
        	// cannot hide the exception already being thrown.
        	if (conn != null) {
                try {
                	conn.close();
                } catch (SQLException ignore) {}
            }
        }
    	
    	return list;
    }
    
    /**
     * Permite ejecutar queries sobre la base datos Maximo.
     * <br/>Usar solo cuando se ejecuta un query SELECT.
     * 
     * @param sqlQuery SelectQuery con la clase que contiene el query en sintaxis SQL.
     * @return List<Object> con las filas del resultado.
     * @throws DatabaseException, en caso de errores capturados con SQLException o Exception se genera una DatabaseException.
     * @throws IllegalArgumentException 
     */
	@Override
	public List<Object> query(SelectQuery sqlQuery) throws DatabaseException {
		this.isNull(sqlQuery);
		
		// The null check must come first, because toString() on a null query would throw a
		// NullPointerException instead.
		return this.query(sqlQuery.toString());
    }

	@Override
	public JSONArray queryToJSON(String sqlQuery) throws DatabaseException {
		this.isNull(sqlQuery);
		
		return queryToJSON(sqlQuery, null);
	}

	@Override
	public JSONArray queryToJSON(String sqlQuery, JsonConfig jsonConfig) throws DatabaseException {
		this.isNull(sqlQuery);
		
		// The default config is built only when none is given. A caller's config is used as it is,
		// without these processors.
		if(jsonConfig == null){
			jsonConfig = new JsonConfig();
			
			jsonConfig.registerDefaultValueProcessor(String.class, new NullDefaultValueProcessor());
			jsonConfig.registerDefaultValueProcessor(Integer.class, new NullDefaultValueProcessor());
			jsonConfig.registerDefaultValueProcessor(Float.class, new NullDefaultValueProcessor());
			jsonConfig.registerDefaultValueProcessor(BigDecimal.class, new NullDefaultValueProcessor());
			jsonConfig.registerDefaultValueProcessor(Long.class, new NullDefaultValueProcessor());
			jsonConfig.registerDefaultValueProcessor(Double.class, new NullDefaultValueProcessor());
			
			jsonConfig.registerJsonValueProcessor(Date.class, new TimestampValueProcessor());
			jsonConfig.registerJsonValueProcessor(Time.class, new TimestampValueProcessor());
			jsonConfig.registerJsonValueProcessor(Timestamp.class, new TimestampValueProcessor());
		}
		
		return JSONArray.fromObject(this.query(sqlQuery), jsonConfig);
	}

	@Override
	public JSONArray queryToJSON(SelectQuery sqlQuery) throws DatabaseException {
		this.isNull(sqlQuery);
		
		return this.queryToJSON(sqlQuery.toString());
	}

	@Override
	public JSONArray queryToJSON(SelectQuery sqlQuery, JsonConfig jsonConfig) throws DatabaseException {
		this.isNull(sqlQuery);
		
		return this.queryToJSON(sqlQuery.toString(), jsonConfig);
	}

}
