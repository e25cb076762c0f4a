// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

import java.rmi.RemoteException;
import psdi.security.UserInfo;
import psdi.util.MXException;

/**
 * This stub declares far fewer methods than the library's MboSetRemote, so code built against it
 * can call only these.
 */
public interface MboSetRemote {
	String getName() throws RemoteException;
	String getApp() throws MXException, RemoteException;
	void setApp(String app) throws MXException, RemoteException;
	String getParentApp() throws MXException, RemoteException;
	String getRelationName() throws MXException, RemoteException;
	UserInfo getUserInfo() throws MXException, RemoteException;
	MboRemote getOwner() throws MXException, RemoteException;
	void setWhere(String where) throws MXException, RemoteException;
	String getCompleteWhere() throws MXException, RemoteException;
	String getUserAndQbeWhere() throws MXException, RemoteException;
	void setOrderBy(String orderBy) throws MXException, RemoteException;
	void setQbe(String attr, String value) throws MXException, RemoteException;
	void setQbe(String[] attrs, String value) throws MXException, RemoteException;
	String getQbe(String attr) throws MXException, RemoteException;
	void setQbeExactMatch(boolean exact) throws MXException, RemoteException;
	void setQbeOperatorOr() throws MXException, RemoteException;
	void resetQbe() throws MXException, RemoteException;
	void reset() throws MXException, RemoteException;
	int count() throws MXException, RemoteException;
	boolean isEmpty() throws MXException, RemoteException;
	MboRemote moveFirst() throws MXException, RemoteException;
	MboRemote moveNext() throws MXException, RemoteException;
	MboRemote moveTo(int pos) throws MXException, RemoteException;
	MboRemote getMbo() throws MXException, RemoteException;
	MboRemote getMbo(int pos) throws MXException, RemoteException;
	MboRemote getMboForUniqueId(long id) throws MXException, RemoteException;
	MboRemote getZombie() throws MXException, RemoteException;
	String getString(String attr) throws MXException, RemoteException;
	MboRemote add() throws MXException, RemoteException;
	MboRemote add(long access) throws MXException, RemoteException;
	MboRemote addAtEnd() throws MXException, RemoteException;
	MboRemote addFakeAtEnd() throws MXException, RemoteException;
	void deleteAll() throws MXException, RemoteException;
	void save() throws MXException, RemoteException;
	void setFlag(long flag, boolean state) throws MXException, RemoteException;
	boolean hasWarnings() throws MXException, RemoteException;
	MXException[] getWarnings() throws MXException, RemoteException;
	MboValueInfoStatic getMboValueInfoStatic(String attr) throws MXException, RemoteException;
	MboSetInfo getMboSetInfo() throws MXException, RemoteException;
	boolean isESigNeeded(String option) throws MXException, RemoteException;
	boolean verifyESig(String loginId, String password, String reason) throws MXException, RemoteException;
	void close() throws MXException, RemoteException;
}
