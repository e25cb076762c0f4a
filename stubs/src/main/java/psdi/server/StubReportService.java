// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;
import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;
import psdi.client.MXAbstractClientSession;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** BIRTREPORT service; filled in by the reports work. runReport must stay declared in this class (callers use getDeclaredMethod). */
public class StubReportService implements ReportAdminServiceRemote {
	final MXAbstractClientSession session;
	public StubReportService(MXAbstractClientSession session) { this.session = session; }
	public boolean isAuthorizedToRunReport(UserInfo ui, String report, String app) throws MXException { throw new MXException("system", "notimplemented"); }
	public byte[] runReport(UserInfo ui, String report, String app, ReportParameterData params, String fileName, String format) throws MXException { throw new MXException("system", "notimplemented"); }
}
