/*
 * MXSession implementation factory that creates IPClientSession instances from one environment
 * table. getSession keeps a single session in a static field shared by every factory instance, so
 * the first caller's environment fixes that session. getNewSession builds a separate session on
 * each call.
 */
package com.fendaza.ezmaxmobile.common.mxsession;

import java.util.Hashtable;

import psdi.util.MXSession;
import psdi.util.MXSessionImplFactory;

public class IPClientSessionFactory implements MXSessionImplFactory{

private static MXSession session = null;
private Hashtable environment = null;
	  
	  
	  public IPClientSessionFactory() {
		
	  }

	  public IPClientSessionFactory(Hashtable environment) {
		  this.environment = environment;
	  }

	  public MXSession getSession() {
	  	  if(session == null) {
	  		  session = new IPClientSession(this.environment);
	  	  }
	  	  return session;
	  }

	  public MXSession getNewSession() {
		  return new IPClientSession(this.environment);
	  }

}
