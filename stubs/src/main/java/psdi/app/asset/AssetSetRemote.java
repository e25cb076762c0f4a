// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.app.asset;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.util.MXException;

public interface AssetSetRemote extends MboSetRemote {
	void findTopLevel() throws MXException, RemoteException;
	MboValueData[][] getTop(String[] attrs, int max) throws MXException, RemoteException;
	default void findAssetAtLocation(String location) throws MXException, RemoteException { setQbe("LOCATION", "=" + location); reset(); }
	MboValueData[][] getMboValueData(int start, int count, String[] attrs) throws MXException, RemoteException;
}
