package com.fendaza.ezmaxmobile.db.service;

import com.fendaza.ezmaxmobile.db.DatabaseException;
import com.fendaza.ezmaxmobile.db.SelectQuery;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JsonConfig;

/**
 * Servicio sobre la base de datos.
 * <br/>Libreria de acceso y control de la base de datos Maximo.
 */
public interface DatabaseService {

	/**
	 * Permite ejecutar queries sobre la base datos Maximo.
	 * 
	 * @param sqlQuery String con el query en sintaxis SQL. La peticion debe ser codificada de forma correcta.
	 *        <br/>Ante cualquier problema al ejecutar el query rompe la ejecucion del mismo para evitar inconsistencias.
	 * @return List<Object> con el resultado del query que equivaldra a un Vector, HashTable, Array o Map donde cada elemento sera un Object
	 *         con atributos que equivaldran a los campos del query ejecutado.
	 * @throws DatabaseException
	 * @throws IllegalArgumentException
	 */
	public List<Object> query(String sqlQuery) throws DatabaseException;
	
	/**
	 * Permite ejecutar queries sobre la base datos Maximo.
	 * 
	 * @param sqlQuery SelectQuery con la clase que contiene el query en sintaxis SQL. La peticion debe ser codificada de forma correcta.
	 *        <br/>Ante cualquier problema al ejecutar el query rompe la ejecucion del mismo para evitar inconsistencias.
	 * @return List<Object> con el resultado del query que equivaldra a un Vector, HashTable, Array o Map donde cada elemento sera un Object
	 *         con atributos que equivaldran a los campos del query ejecutado.
	 * @throws DatabaseException
	 * @throws IllegalArgumentException
	 */
	public List<Object> query(SelectQuery sqlQuery) throws DatabaseException;
	
	/**
	 * Permite ejecutar queries sobre la base datos Maximo.
	 * 
	 * @param sqlQuery String con el query en sintaxis SQL. La peticion debe ser codificada de forma correcta.
	 *        <br/>Ante cualquier problema al ejecutar el query rompe la ejecucion del mismo para evitar inconsistencias.
	 * @return JSONArray con el resultado del query usando el motor de transformacion a JSON por defecto y las clases DefaultValueProcessor.
	 * @throws DatabaseException
	 * @throws IllegalArgumentException
	 */
	public JSONArray queryToJSON(String sqlQuery) throws DatabaseException;
	
	/**
	 * Permite ejecutar queries sobre la base datos Maximo.
	 * 
	 * @param sqlQuery SelectQuery con la clase que contiene el query en sintaxis SQL. La peticion debe ser codificada de forma correcta.
	 *        <br/>Ante cualquier problema al ejecutar el query rompe la ejecucion del mismo para evitar inconsistencias.
	 * @return JSONArray con el resultado del query usando el motor de transformacion a JSON por defecto y las clases DefaultValueProcessor.
	 * @throws DatabaseException
	 * @throws IllegalArgumentException
	 */
	public JSONArray queryToJSON(SelectQuery sqlQuery) throws DatabaseException;
	
	/**
	 * Permite ejecutar queries sobre la base datos Maximo.
	 * 
	 * @param sqlQuery String con el query en sintaxis SQL. La peticion debe ser codificada de forma correcta.
	 *        <br/>Ante cualquier problema al ejecutar el query rompe la ejecucion del mismo para evitar inconsistencias.
	 * @param jsonConfig JsonConfig con configuracion especifica usada en el proceso de generar el JSON
	 *        (ejm. para agregar DefaultValueProcessor a ciertas clases).
	 * @return JSONArray con el resultado del query
	 * @throws DatabaseException
	 * @throws IllegalArgumentException
	 */
	public JSONArray queryToJSON(String sqlQuery, JsonConfig jsonConfig) throws DatabaseException;
	
	/**
	 * Permite ejecutar queries sobre la base datos Maximo.
	 * 
	 * @param sqlQuery SelectQuery con la clase que contiene el query en sintaxis SQL. La peticion debe ser codificada de forma correcta.
	 *        <br/>Ante cualquier problema al ejecutar el query rompe la ejecucion del mismo para evitar inconsistencias.
	 * @param jsonConfig JsonConfig con configuracion especifica usada en el proceso de generar el JSON
	 *        (ejm. para agregar DefaultValueProcessor a ciertas clases).
	 * @return JSONArray con el resultado del query
	 * @throws DatabaseException
	 * @throws IllegalArgumentException
	 */
	public JSONArray queryToJSON(SelectQuery sqlQuery, JsonConfig jsonConfig) throws DatabaseException;
	
}
