/*
 * Struts actions under the /calibration namespace that take a report request from HTTP parameters,
 * check it, and pass it to the injected ReportService. The list action loads an application's
 * reports into reportList for list.jsp. runReport puts the returned PDF bytes into reportStream,
 * which the stream result reads through getReportStream and serves inline. emailReport schedules
 * delivery and then redirects to toEmailSuccess, carrying appName and where along. Prototype scope
 * gives each request its own instance, so the fields hold one request's parameters, and a failure
 * returns "error", which renders error.jsp.
 */
package com.fendaza.ezmaxmobile.report.action;

import com.fendaza.ezmaxmobile.common.BaseMaximoException;
import com.fendaza.ezmaxmobile.common.action.BaseAction;
import com.fendaza.ezmaxmobile.common.model.EZMessage;
import com.fendaza.ezmaxmobile.report.ReportException;
import com.fendaza.ezmaxmobile.report.service.ReportService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.struts2.convention.annotation.Action;
import org.apache.struts2.convention.annotation.Namespace;
import org.apache.struts2.convention.annotation.ParentPackage;
import org.apache.struts2.convention.annotation.Result;
import org.apache.struts2.convention.annotation.ResultPath;
import org.apache.struts2.convention.annotation.Results;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Namespace("/calibration")
@ResultPath(value="/")
@ParentPackage(value = "mydefault")
@Results({
	@Result(name="error", location="/error/error.jsp")
})
public class ReportMainAction extends BaseAction  {

	private static final long serialVersionUID = 1L;

	private String appName;
	private String reportName;
	// The clause that becomes the report's where parameter; list, runReport and emailReport all
	// stop with an error when it is null or empty.
	private String where;
	@Autowired private ReportService reportService;
	// Filled only by execute, for list.jsp to read.
	private List<Object> reportList;
	private String fromActionURL;
	private InputStream reportStream;
	private String email;
	private String subject;
	private String comment;
	// Used only as the email subject when subject is null or empty.
	private String description;
	
	@Action(value="list", results={@Result(name="success", location="list.jsp")})
	public String execute() {
		if (appName == null  ||  appName.length() == 0  ||
		    where == null  ||  where.length() == 0) {
			addActionError("Missing Application Name or Where Clause");
			return "error";
		}
		// A ReportException message is shown through setMessage as an EZMessage, while any other
		// exception is wrapped in BaseMaximoException and added as an action error.
		try {
			reportList = reportService.getReportList(appName);
			return "success";
		} 
		catch (ReportException e) {
			setMessage(new EZMessage(e.getMessage(),"a"));
			return "error";
		} catch (Exception e) {
			BaseMaximoException ex = new BaseMaximoException(e);
			addActionError(ex.getMessage());
			return "error";
		}
	}
	
	// The stream result sends reportStream as application/pdf named report.pdf, with no-cache
	// headers, so the service's byte array is wrapped in a ByteArrayInputStream for it to read.
	@Override
	@Action(value="runReport", results={@Result(name="success", type="stream", params={
										   "contentType", "application/pdf",
										   "inputName", "reportStream",
										   "contentDisposition", "inline; filename=report.pdf",
										   "Cache-Control", "no-cache",
										   "Expires", "0",
										   "Pragma", "No-cache"
										   	}
					      )})
	public String runReport()
	{
		// The outer catch turns any exception not handled by the inner ones into an EZMessage.
		try {
			if (reportName == null  ||  reportName.length() == 0  ||
				where == null  ||  where.length() == 0) {
				addActionError("Missing Report Name or Where Clause");
				return "error";			
			}
			try {
				byte[] data = reportService.runReport(reportName, appName, where);
				reportStream = new ByteArrayInputStream(data);
				return "success";
			}
			catch (ReportException e) {
				setMessage(new EZMessage(e.getMessage(),"a"));
				return "error";
			} 
			catch (Exception e) {
				BaseMaximoException ex = new BaseMaximoException(e);
				addActionError(ex.getMessage());
				return "error";
			}
		}
		catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(),"a"));
			return "error";
		}
	}

	// The email is checked before the report name and where clause, so a missing email is the
	// error reported first. On success the redirect fills appName and where into the query string
	// from the ${} expressions.
	@Override
	@Action(value="emailReport", results={@Result(name="success", location="toEmailSuccess.action", type="redirect", params={"appName", "${appName}", "where", "${where}"})})
	public String emailReport()
	{
		try {
			if (email == null  ||  email.equals("")) {
				addActionError("Invalid Email");
				return "error";			
			}
			if (reportName == null  ||  reportName.length() == 0  ||
				where == null  ||  where.length() == 0) {
				addActionError("Missing Report Name or Where Clause");
				return "error";			
			}
			try {
				// The description fallback may itself be null, and it is passed on as the subject
				// unchecked.
				if (subject == null  ||  subject.length() == 0) subject = description;
				reportService.emailReport(email, subject, comment, reportName, appName, where);
				return "success";
			}
			catch (ReportException e) {
				setMessage(new EZMessage(e.getMessage(),"a"));
				return "error";
			} 
			catch (Exception e) {
				BaseMaximoException ex = new BaseMaximoException(e);
				addActionError(ex.getMessage());
				return "error";
			}
		}
		catch (Exception e) {
			setMessage(new EZMessage(e.getMessage(),"a"));
			return "error";
		}
	}
	
	// Target of emailReport's redirect; it does nothing but render emailSuccess.jsp.
	@Action(value="toEmailSuccess", results={@Result(name="success", location="emailSuccess.jsp")})
	public String toEmailSuccess()
	{
		return "success";
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppName() {
		return appName;
	}
	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}
	public ReportService getReportService() {
		return reportService;
	}
	public void setReportList(List<Object> reportList) {
		this.reportList = reportList;
	}
	public List<Object> getReportList() {
		return reportList;
	}
	public void setFromActionURL(String fromActionURL) {
		this.fromActionURL = fromActionURL;
	}
	public String getFromActionURL() {
		return fromActionURL;
	}

	public void setWhere(String where) {
		this.where = where;
	}
	public String getWhere() {
		return where;
	}
	
	// Read by runReport's stream result through its inputName parameter.
	@Override
	public InputStream getReportStream() {
		return reportStream;
	}

	@Override
	public void setReportStream(InputStream reportStream) {
		this.reportStream = reportStream;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	public String getEmail() {
		return email;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getSubject() {
		return subject;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	public String getComment() {
		return comment;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}


}
