/*
 * Copies a Maximo REPORT record's app name, description, folder, id, name and number into a new
 * Report. The one-argument form calls the two-argument form with includeRelation false, and the
 * mapping does not read that flag.
 */
package com.fendaza.ezmaxmobile.report.service;

import com.fendaza.ezmaxmobile.mbo.MboTranslator;
import com.fendaza.ezmaxmobile.report.model.Report;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class ReportTranslator implements MboTranslator {


	@Override
	public Object translate(MboRemote mbo) throws MXException, RemoteException {
		return translate(mbo,false);
	}

	@Override
	public Object translate(MboRemote mbo, boolean includeRelation) throws MXException, RemoteException {
		Report report = new Report();
		report.setAppName(mbo.getString("APPNAME"));
		report.setDescription(mbo.getString("DESCRIPTION"));
		report.setReportFolder(mbo.getString("REPORTFOLDER"));
		report.setReportId(mbo.getInt("REPORTID"));
		report.setReportName(mbo.getString("REPORTNAME"));
		report.setReportNum(mbo.getInt("REPORTNUM"));
		return report;
	}

}
