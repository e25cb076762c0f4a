// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package com.ibm.tivoli.maximo.thinclient;

import java.util.Hashtable;
import psdi.client.MXAbstractClientSession;
import psdi.util.MXSession;
import psdi.util.MXSessionImplFactory;

public class MXThinClientSessionFactory implements MXSessionImplFactory {
	private final Hashtable env;
	private MXSession session;
	public MXThinClientSessionFactory(Hashtable env) { this.env = env; }
	public synchronized MXSession getSession() {
		if (session == null) session = new MXAbstractClientSession();
		return session;
	}
	public MXSession getNewSession() { return new MXAbstractClientSession(); }
}
