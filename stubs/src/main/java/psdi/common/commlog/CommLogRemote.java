// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.common.commlog;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Map;
import psdi.mbo.MboRemote;
import psdi.mbo.StubMeta;
import psdi.util.MXException;

public interface CommLogRemote extends MboRemote {
	/** Sends the message: no mail server here, so the row records it as sent (sender, date, outbound). */
	default void sendMessage() throws MXException, RemoteException {
		if (isNull("SENDTO")) throw new MXException("commlog", "nosendto");
		Map<String, Object> p = StubMeta.one("SELECT PRIMARYEMAIL FROM PERSON WHERE PERSONID=?", getUserInfo().getPersonId());
		if (isNull("SENDFROM") && p != null) setValue("SENDFROM", (String) p.get("PRIMARYEMAIL"), 2L);
		setValue("CREATEBY", getUserInfo().getUserName(), 2L);
		setValue("CREATEDATE", new Date(), 2L);
		setValue("INBOUND", false, 2L);
	}
}
