/*
 * Builds a Maximo thin-client session for a WebLogic server, with user name and password set. The
 * environment carries only the server name. The session is taken through MXSession's static
 * getNewSession, so it comes from whichever factory is installed globally at that moment. Failures
 * are printed and rethrown as a RuntimeException.
 */
package com.fendaza.ezmaxmobile.common.ldap;

import com.ibm.tivoli.maximo.thinclient.MXThinClientSessionFactory;

import java.util.Hashtable;

import psdi.util.MXSession;

public class MaximoWeblogicLDAPHelper {
	
	public MXSession getMXSession(String username,String password,String url){
        try {
    		 Hashtable env = new Hashtable(); 

			env.put("maximo.appservername", "weblogic"); 
			MXThinClientSessionFactory f = new MXThinClientSessionFactory(env); 
			MXSession.setMXSessionImplFactory(f); 
            MXSession session = MXSession.getNewSession();
            session.setUserName(username);
            session.setPassword(password);
            return session;
        } catch (Exception ex) {
        	ex.printStackTrace();
            throw new RuntimeException("Cannot get instance of MXSession.");
        }
	 }
}
