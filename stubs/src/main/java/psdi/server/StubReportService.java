// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.server;

import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;
import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;
import java.nio.charset.StandardCharsets;
import psdi.client.MXAbstractClientSession;
import psdi.mbo.StubMeta;
import psdi.security.UserInfo;
import psdi.util.MXException;

/** BIRTREPORT service. runReport must stay declared in this class (callers use getDeclaredMethod). */
public class StubReportService implements ReportAdminServiceRemote {
	final MXAbstractClientSession session;
	public StubReportService(MXAbstractClientSession session) { this.session = session; }

	/** True when a group of the user may run the report: by REPORTAUTH, or by REPORTAPPAUTH for the report's application and run type. */
	public boolean isAuthorizedToRunReport(UserInfo ui, String report, String app) throws MXException {
		return StubMeta.one("SELECT 1 FROM REPORT R WHERE R.REPORTNAME=? AND R.APPNAME=COALESCE(?, R.APPNAME) AND ("
				+ "EXISTS (SELECT 1 FROM REPORTAUTH A, GROUPUSER G WHERE A.REPORTNUM=R.REPORTNUM AND A.GROUPNAME=G.GROUPNAME AND G.USERID=?) OR "
				+ "EXISTS (SELECT 1 FROM REPORTAPPAUTH A, GROUPUSER G WHERE A.APPNAME=R.APPNAME AND A.RUNTYPE=R.RUNTYPE AND A.GROUPNAME=G.GROUPNAME AND G.USERID=?))",
				report, app, ui.getUserName(), ui.getUserName()) != null;
	}

	/** No report engine here: a one-page PDF that names the report, its application and the parameters it was given. */
	public byte[] runReport(UserInfo ui, String report, String app, ReportParameterData params, String fileName, String format) throws MXException {
		if (StubMeta.one("SELECT 1 FROM REPORT WHERE REPORTNAME=?", report) == null) throw new MXException("reports", "noreport", new Object[] { report });
		StringBuilder t = new StringBuilder("BT /F1 12 Tf 72 740 Td 16 TL");
		t.append(line("Report " + report + (app == null ? "" : " of " + app) + ", run by " + ui.getUserName()));
		if (params != null) for (java.util.Map.Entry<String, String> e : params.params.entrySet()) t.append(line(e.getKey() + ": " + e.getValue()));
		t.append(" ET");
		String[] objs = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
				"<< /Length " + t.length() + " >>\nstream\n" + t + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>" };
		StringBuilder b = new StringBuilder("%PDF-1.4\n");
		StringBuilder x = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objs.length; i++) {
			x.append(String.format("%010d 00000 n \n", b.length()));
			b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int start = b.length();
		b.append(x).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return b.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A text line of the page: printable ASCII only, ( ) \ escaped. */
	private static String line(String s) {
		return " (" + s.replaceAll("[^\\x20-\\x7e]", "?").replaceAll("([()\\\\])", "\\\\$1") + ") '";
	}
}
