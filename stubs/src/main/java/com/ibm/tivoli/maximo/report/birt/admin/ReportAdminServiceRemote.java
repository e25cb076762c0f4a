// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package com.ibm.tivoli.maximo.report.birt.admin;

import java.rmi.RemoteException;
import com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData;
import psdi.security.UserInfo;
import psdi.util.MXException;

public interface ReportAdminServiceRemote extends psdi.server.ServiceRemote {
	boolean isAuthorizedToRunReport(UserInfo ui, String report, String app) throws MXException, RemoteException;
	byte[] runReport(UserInfo ui, String report, String app, ReportParameterData params, String fileName, String format) throws MXException, RemoteException;
}
