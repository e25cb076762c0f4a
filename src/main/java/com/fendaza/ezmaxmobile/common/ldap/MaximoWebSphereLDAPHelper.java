/*
 * Builds Maximo client sessions for a WebSphere server. Both methods copy the JNDI root context
 * and access-token provider name from JVM system properties into an environment table, but only
 * when those properties are set. They mark the server as websphere, build a factory from that
 * table, install it as MXSession's global implementation factory and ask it for a fresh session.
 * getMXSession uses the thin-client factory and sets user name and password. getMXWebSession uses
 * IPClientSessionFactory and sets only the user name. Any failure becomes a RuntimeException with
 * the same fixed message.
 */
package com.fendaza.ezmaxmobile.common.ldap;

import com.ibm.tivoli.maximo.thinclient.MXThinClientSessionFactory;
import com.fendaza.ezmaxmobile.common.mxsession.IPClientSessionFactory;

import java.util.Hashtable;

import psdi.util.MXSession;

public class MaximoWebSphereLDAPHelper {
	
	public MXSession getMXSession(String username,String password,String url){
        try {
    		 Hashtable env = new Hashtable(); 
			 String rootContext = System.getProperty("maximo.jndi.rootContext");
			 String accessTokenJNDIName = System.getProperty("maximo.jndi.ejb.accesstoken");
			 // Unset properties are left out of the table rather than put as null, because
			 // Hashtable rejects null values.
			 if(rootContext != null) {
				 env.put("maximo.jndi.rootContext", rootContext);
			 }
			 if(accessTokenJNDIName != null) {
				 env.put("maximo.jndi.ejb.accesstoken", accessTokenJNDIName);
			 }
			env.put("maximo.appservername", "websphere"); 
			MXThinClientSessionFactory f = new MXThinClientSessionFactory(env); 
			// The factory is installed on MXSession itself, so it replaces whatever factory an
			// earlier call installed; the session comes from this call's own factory all the same.
			MXSession.setMXSessionImplFactory(f); 
            MXSession session = f.getNewSession();
            session.setUserName(username);
            session.setPassword(password);
            return session;
        } catch (Exception ex) {
            throw new RuntimeException("Cannot get instance of MXSession.");
        }
	 }
	
	public MXSession getMXWebSession(String username){
        try {
    		 Hashtable env = new Hashtable(); 
			 String rootContext = System.getProperty("maximo.jndi.rootContext");
			 String accessTokenJNDIName = System.getProperty("maximo.jndi.ejb.accesstoken");
			 if(rootContext != null) {
				 env.put("maximo.jndi.rootContext", rootContext);
			 }
			 if(accessTokenJNDIName != null) {
				 env.put("maximo.jndi.ejb.accesstoken", accessTokenJNDIName);
			 }
			env.put("maximo.appservername", "websphere"); 
			// IPClientSession reads the same environment keys when it looks up its access token.
			// On WebSphere it first tries the thread's current run-as identity, so no password is
			// set here.
			IPClientSessionFactory f = new IPClientSessionFactory(env); 
			MXSession.setMXSessionImplFactory(f); 
            MXSession session = f.getNewSession();
            session.setUserName(username);
            return session;
        } catch (Exception ex) {
            throw new RuntimeException("Cannot get instance of MXSession.");
        }
	 }
}
