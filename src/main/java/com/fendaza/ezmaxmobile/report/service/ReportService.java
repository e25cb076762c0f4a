/*
 * Report operations used by the action layer: a capability check, running a report to bytes,
 * emailing it and listing an application's reports, each failing with ReportException.
 */
package com.fendaza.ezmaxmobile.report.service;

import com.fendaza.ezmaxmobile.report.ReportException;

import java.util.List;

public interface ReportService {
	boolean canRunReport() throws ReportException;
	byte[] runReport(String reportName, String appName, String whereClause) throws ReportException;
	void emailReport(String email, String subject, String comment, String reportName, String appName, String whereClause) throws ReportException;
	List<Object> getReportList(String appName) throws ReportException;
}
