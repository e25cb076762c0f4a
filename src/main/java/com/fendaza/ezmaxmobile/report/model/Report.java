/*
 * Describes one report by numeric id and number, name, description, application name and folder.
 * All of these have plain accessors and no logic.
 */
package com.fendaza.ezmaxmobile.report.model;

import com.fendaza.ezmaxmobile.common.model.BaseMaximoObject;

/**
 * A report of an application.
 */
public class Report extends BaseMaximoObject {

	private static final long serialVersionUID = 1L;

	/**
	 * reportId and reportNum are primitive ints, so an unset value reads as 0, not null, while the
	 * string fields start null.
	 */
	private int reportId;
	private int reportNum;
	private String reportName;
	private String description;
	private String appName;
	/**
	 * Stored as given, with no path handling or checks here.
	 */
	private String reportFolder;

	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}

	public int getReportNum() {
		return reportNum;
	}

	public void setReportNum(int reportNum) {
		this.reportNum = reportNum;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getReportFolder() {
		return reportFolder;
	}

	public void setReportFolder(String reportFolder) {
		this.reportFolder = reportFolder;
	}
}
