// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.util.MXException;

public interface ClassStructureSetRemote extends MboSetRemote {
	void findTopLevel() throws MXException, RemoteException;
	MboValueData[][] getTop(String[] attrs, int max) throws MXException, RemoteException;
	void setHierarchy(String object, String uid, String systemId) throws MXException, RemoteException;
	MboValueData[][] getChildren(String object, String uid, String[] attrs, int max) throws MXException, RemoteException;
	default void reSetForNewUniqueId(String uid) throws MXException, RemoteException { resetQbe(); setQbe("CLASSSTRUCTUREUID", "=" + uid); reset(); }
}
