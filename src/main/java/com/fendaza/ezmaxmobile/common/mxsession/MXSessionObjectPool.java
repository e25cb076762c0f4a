package com.fendaza.ezmaxmobile.common.mxsession;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.login.LoginException;

import java.rmi.RemoteException;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

import psdi.util.MXException;
import psdi.util.MXSession;

public class MXSessionObjectPool {

	private static MXSessionObjectPool instance = new MXSessionObjectPool();

	private GenericKeyedObjectPool pool;

	private MXSessionObjectPool() {
		MXSessionKeyedPoolableObjectFactory factory = new MXSessionKeyedPoolableObjectFactory();
		GenericKeyedObjectPool.Config config = new GenericKeyedObjectPool.Config();
		config.maxActive = 10;                          //the maximum number of objects that can be borrowed from a key at one time. When zero or less, there is no limit.
		config.maxIdle = 10;                            //the maximum number of objects that can sit idle in a key before being discarded.
		config.minIdle = 0;
		config.maxWait = -1;                            //the maximum time to wait for an object before throwing a NoSuchElementException in the borrowObject method when the pool is exhausted. When zero or less, the method will wait indefinitely. 
		config.testOnBorrow = true;                     //whether the pool will validate objects before they are returned in the borrowObject method. Objects that fail to validate will be dropped from the pool, and a different object will be borrowed.
		config.testOnReturn = true;                     //whether the pool will validate objects before they are returned in the returnObject method. Objects that fail to validate will be dropped from the pool, and a different object will be borrowed.
		config.timeBetweenEvictionRunsMillis = 60000;
		//the maximum amount of time and idle object in a key is allowed to sit idle in the pool before it is eligible for eviction by the idle object evictor 
		//(if any -- see timeBetweenEvictionRunsMillis). When non-positive, no objects will be evicted from the pool due to idle time alone.
		int emmMXSessionTimeout = Integer.parseInt(MaximoHelper.getInstance().getEmmMaxSessionTimeout());
		if (emmMXSessionTimeout <= 0) {
			emmMXSessionTimeout = 10;
		}
		config.minEvictableIdleTimeMillis = emmMXSessionTimeout * 60 * 1000; 

		pool = new GenericKeyedObjectPool(factory, config);

		// Close the pool when the JVM shuts down
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				try {
					pool.close();
				} catch (Exception e) {
					// Here we can't do much
				}
			}
		}));
	}

	public static MXSessionObjectPool getInstance() {
		return instance;
	}

	public MXSession getMXSession(String username, String password, String host) throws MXException, RemoteException, LoginException {
		MXSessionKey mxSessionKey = new MXSessionKey(username, password, host);

		MXSession mxSession;
		try {
			mxSession = (MXSession)pool.borrowObject(mxSessionKey);
			MXSessionKeyCache.getInstance().putMXSessionKey(mxSession.getUserName(), mxSessionKey);
			pool.returnObject(mxSessionKey, mxSession);
		} catch (Exception ex) {
			if (ex instanceof MXException) {
				throw (MXException)ex;
			} else if (ex instanceof RemoteException) {
				throw (RemoteException)ex;
			} else if (ex instanceof LoginException) {
				throw (LoginException)ex;
			} else {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}

		return mxSession;
	}

	/**
	 * The MXSession is already back in the pool: getMXSession returns it right after borrowing it.<BR>
	 *
	 * @param mxSession
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void freeMXSession(MXSession mxSession) throws MXException, RemoteException {
		if (mxSession != null) {
			MXSessionKey mxSessionKey = MXSessionKeyCache.getInstance().getMXSessionKey(mxSession.getUserName());

			try {
				// getMXSession already gave the session back to the pool: returning it again would
				// list it idle twice, and the pool would later destroy the live shared session.
			} catch (Exception ex) {
				if (ex instanceof MXException) {
					throw (MXException)ex;
				} else if (ex instanceof RemoteException) {
					throw (RemoteException)ex;
				} else {
					throw new RuntimeException(ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * This function clears a MXSession in the pool.<BR>
	 *
	 * The MXSession would be closed and related resources would be released.<BR>
	 *
	 * @param username
	 * @throws MXException
	 * @throws RemoteException
	 */
	public void clearMXSession(String username) throws MXException, RemoteException {
		MXSessionKey mxSessionKey = MXSessionKeyCache.getInstance().getMXSessionKey(username);
		MXSessionKeyCache.getInstance().clearMXSessionKey(username);

		try {
			pool.clear(mxSessionKey);
		} catch (Exception ex) {
			if (ex instanceof MXException) {
				throw (MXException)ex;
			} else if (ex instanceof RemoteException) {
				throw (RemoteException)ex;
			} else {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
	}


}
