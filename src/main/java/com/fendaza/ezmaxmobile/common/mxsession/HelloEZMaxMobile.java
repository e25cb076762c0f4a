/*
 * Command-line check that a Maximo server can be reached and logged into. Arguments are
 * positional: 0 the naming provider URL, 1 the user, 2 the password, 3 the app server name
 * (default websphere), and 4 a root context used only on WebSphere. It sets JNDI system properties
 * for the chosen server and installs a thin-client factory on MXSession. It then connects, fetches
 * the WORKORDER set and disconnects, printing progress. Errors are printed by kind.
 */
package com.fendaza.ezmaxmobile.common.mxsession;

import com.ibm.tivoli.maximo.thinclient.MXThinClientSessionFactory;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.security.auth.login.LoginException;

import psdi.util.MXException;
import psdi.util.MXSession;

public class HelloEZMaxMobile {

	public static void main(String[] args) {
			try {
			    Hashtable env = new Hashtable(); 
			    String appServer = "websphere";
			    if (args != null && args[3] != null) {
				appServer = args[3];
			    }
			    if (args != null && args[0] != null) {
				System.setProperty("java.naming.provider.url",args[0] );
			    }
			    // The match is exact and case-sensitive, so any other value, including "WebLogic",
			    // takes the WebSphere branch.
			    if (appServer.equals("weblogic")) {
				System.setProperty("java.naming.factory.initial", "weblogic.jndi.WLInitialContextFactory" );
				// On WebLogic the credentials also go into the JNDI security principal and
				// credentials properties.
				System.setProperty("java.naming.security.principal", args[1]);
				System.setProperty("java.naming.security.credentials", args[2]);
			    } else {
				System.setProperty("java.naming.factory.initial", "com.ibm.websphere.naming.WsnInitialContextFactory" );
				// The WebSphere branch points the client at local SAS and SSL client property
				// files. It puts the standard access-token provider name into the environment.
				System.setProperty("maximo.jndi.ejb.accesstoken", "C:\\Program Files (x86)\\IBM\\WebSphere\\AppServer\\profiles\\ctgAppSrv01\\properties\\sas.client.props");
				System.setProperty("com.ibm.CORBA.ConfigURL", "C:\\Program Files (x86)\\IBM\\WebSphere\\AppServer\\profiles\\ctgAppSrv01\\properties\\ssl.client.props");
				if (args != null && args[4] != null) {
				    env.put("maximo.jndi.rootContext", args[4]);
				}
				env.put("maximo.jndi.ejb.accesstoken", "ejb/maximo/remote/accesstokenprovider");
			    }
			    env.put("maximo.appservername", appServer); 
			    MXThinClientSessionFactory f = new MXThinClientSessionFactory(env); 
			        MXSession.setMXSessionImplFactory(f); 

			    MXSession session = MXSession.getSession();
					
			    System.out.println("MAXIMO session used = "+session);

					// User name and password are set before connect, which opens the connection
					// with them.
					session.setUserName(args[1]);
					session.setPassword(args[2]);
			    session.connect();
			    session.getUserName();

					// Fetching a set confirms that a server call works after login. The result is
					// not kept.
					session.getMboSet("WORKORDER");
					System.out.println("Hello Maximo!!");
					session.disconnect();
					} catch (RemoteException e) {
		 		System.out.println("REMOTE exception");
					e.printStackTrace();
					
				} catch (MXException e) {
		 		System.out.println("MX exception");
					e.printStackTrace();
					System.out.println(e.getClass().getName());
					if (e.getCause() != null) {
						System.out.println(e.getCause().getClass().getName());
						//Check if the Cause is LOGINEXCEPTION
						if (e.getCause() instanceof LoginException ) {
							System.out.println(e.getCause().getMessage());
							System.out.println("INVALID USER/PWD");
						}
					}
				} catch (Exception e) {
		 		System.out.println("EXCEPTION exception");
					e.printStackTrace();				
		 	}
	}
}
