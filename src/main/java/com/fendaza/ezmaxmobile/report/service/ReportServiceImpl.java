/*
 * Runs, emails and lists Maximo BIRT reports for the injected User, whose session supplies the
 * server lookup, MBO sets, locale and user info. runReport builds a parameter object and calls the
 * BIRTREPORT service through reflection, returning the rendered PDF bytes. emailReport instead
 * saves a one-time REPORTSCHED row tied to a new REPORTSCHEDULE cron task instance, leaving
 * delivery to that cron task. getReportList queries the REPORT rows the user's groups may run and
 * maps each through ReportTranslator. All three wrap failures in ReportException.
 */
package com.fendaza.ezmaxmobile.report.service;

import com.fendaza.ezmaxmobile.report.ReportException;
import com.fendaza.ezmaxmobile.user.model.User;
import com.ibm.tivoli.maximo.report.birt.admin.ReportAdminServiceRemote;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.app.report.ReportSchedRemote;
import psdi.app.report.ReportUtil;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.ServiceRemote;
import psdi.util.MXAccessException;

@Scope("prototype")
@Component
public class ReportServiceImpl implements ReportService {
	private static Log log = LogFactory.getLog(ReportServiceImpl.class);
	/**
	 * Every call goes through this user's session, so one instance serves only that user.
	 */
	private User user;
	
	@Autowired
	public ReportServiceImpl(User user) {
		this.user = user;
	}

	@Override
	public boolean canRunReport() throws ReportException {
		// NumberUtils.toInt parses the literal "7" and falls back to 6 only when parsing fails, so
		// majorVersion is 7 and the method returns true.
		int majorVersion = NumberUtils.toInt("7",6);
		if (majorVersion >= 7) 
			return true;
		else
			return false;
	}

	@Override
	public byte[] runReport(String reportName, String appName, String whereClause) throws ReportException {
		byte[] bytes = null;

		// ReportParameterData and the service's runReport are reached by reflection, so the
		// parameter class is resolved by name at run time.
		try {
			// create Report Parameter Data Object
			Object objParam = Class.forName("com.ibm.tivoli.maximo.report.birt.runtime.ReportParameterData").newInstance();
				
			// add parameters
			Method methodOfObjParam = objParam.getClass().getDeclaredMethod("addParameter",
																new Class[]{String.class, String.class});

			// The only parameter sent is named where, and it carries the caller's clause
			// unchanged.
			methodOfObjParam.invoke(objParam, new Object[]{"where", whereClause});

			// look up Business Service Class
			ServiceRemote serviceRemote = (ServiceRemote)user.getSession().getMXServerRemote().lookup("BIRTREPORT");
			// only a report that the user's groups may run, as the report list shows
			if (!((ReportAdminServiceRemote)serviceRemote).isAuthorizedToRunReport(user.getSession().getUserInfo(), reportName, appName))
				throw new MXAccessException("reports", "noreportsec");

			// define file name and type
			String pdfFileName = reportName.replace("rptdesign", "pdf");

			// run Service
			Method methodOfServiceRemote = serviceRemote.getClass().getDeclaredMethod("runReport",
					new Class[]{UserInfo.class, String.class, String.class, objParam.getClass(), String.class, String.class });

			// The reflected call takes user info, report name, app name, the parameter object, an
			// output file name and the format "pdf"; for example, report "wo.rptdesign" gives the
			// file name "wo.pdf".
			bytes = (byte[])methodOfServiceRemote.invoke(serviceRemote, 
					new Object[]{user.getSession().getUserInfo(), reportName, appName, objParam, pdfFileName, "pdf"});
			
			return bytes;

		}
		catch (Exception e) {
			log.error("runReport",e);
			// Reflection wraps the service's own exception in InvocationTargetException, so its
			// cause's message is used; the exception that was caught stays attached as the cause.
			throw new ReportException((e instanceof InvocationTargetException ? e.getCause() : e).getMessage(),e);
		}
	}

	@Override
	public void emailReport(String email, String subject, String comment,
			String reportName, String appName, String whereClause) throws ReportException {
		try {
			// Same authorization check as runReport, made before any record is added, so a refused
			// request creates nothing.
			if (!((ReportAdminServiceRemote)user.getSession().getMXServerRemote().lookup("BIRTREPORT")).isAuthorizedToRunReport(user.getSession().getUserInfo(), reportName, appName))
				throw new MXAccessException("reports", "noreportsec");
			Locale locale = user.getSession().getLocale();
			String schedule = null;
			// The schedule is a single run at the current moment, converted with the JVM default
			// locale and the calendar's default time zone rather than the session locale read
			// above.
			Calendar c = Calendar.getInstance();
			c.setLenient(false);
			Date date = Calendar.getInstance().getTime();
			c.setTime(date);
			schedule = ReportUtil.convertOnceToSchedule(date, Locale.getDefault(), c.getTimeZone());

			MboSetRemote reportSchedSet = user.getSession().getMboSet("REPORTSCHED");
			// The new schedule row records the requester, the report, the email details and the
			// session's locale, time zone and language code.
			MboRemote reportSched = reportSchedSet.add();
			reportSched.setValue("REPORTNAME", reportName);
			reportSched.setValue("APPNAME", appName);
			reportSched.setValue("USERID", user.getUserId());
			
			reportSched.setValue("TYPE", "once");

			// add Email Users
			reportSched.setValue("EMAILUSERS", email);
			reportSched.setValue("EMAILSUBJECT", subject);
			reportSched.setValue("EMAILCOMMENTS", comment);
			reportSched.setValue("COUNTRY", locale.getCountry());
			reportSched.setValue("LANGUAGE", locale.getLanguage());
			reportSched.setValue("VARIANT", locale.getVariant());
			reportSched.setValue("TIMEZONE", user.getSession().getTimeZone().getID());
			reportSched.setValue("LANGCODE", user.getSession().getUserInfo().getLangCode());

			// create a scheduler entry
			MboRemote cronTaskDef = ((ReportSchedRemote)reportSched).getMboSet("$parent", "crontaskdef", "crontaskname='REPORTSCHEDULE'").getMbo(0);

			// The cron instance is added under the REPORTSCHEDULE definition, which is reached
			// through the schedule row's $parent relationship.
			MboSetRemote cronTaskInstSet = cronTaskDef.getMboSet("CRONTASKINSTANCE");
			MboRemote cron = cronTaskInstSet.add(11L);
			cron.setValue("SCHEDULE", schedule);
			// The current time in milliseconds, as text, names the instance; the same name links
			// the schedule row and the cron parameters below.
			String cronInstancename = String.valueOf(new Date().getTime());
			cron.setValue("INSTANCENAME", cronInstancename);
			cron.setValue("CRONTASKNAME", "REPORTSCHEDULE");
			cron.setValue("ACTIVE", "1");
			cron.setValue("AUTOREMOVAL", "1");
			cron.setValue("HASLD","0",11L);
			cron.setValue("RUNASUSERID", user.getUsername());

			// prelim update
			reportSched.setValue("INSTANCENAME", cron.getString("INSTANCENAME"));
			reportSched.setValue("CRONTASKNAME", cron.getString("CRONTASKNAME"));

			MboSetRemote cronParamSet = cron.getMboSet("PARAMETER");
			MboSetRemote reportParamSet = user.getSession().getMboSet("REPORTPARAM");
			reportParamSet.setQbe("REPORTNAME", reportName);
			reportParamSet.reset();
			MboRemote reportParamMbo = null;
			// Walks the report's declared parameters until getMbo returns null. Only one named
			// WHERE, in any letter case, becomes a cron parameter holding the caller's clause, so
			// a report without such a parameter gets no cron parameters.
			for (int i=0; (reportParamMbo=reportParamSet.getMbo(i)) != null; i++) {
				String paramName = reportParamMbo.getString("PARAMNAME");
				if (paramName.toUpperCase().equals("WHERE")) {
					MboRemote cronParam = cronParamSet.add(11L);
					cronParam.setValue("CRONTASKNAME", "REPORTSCHEDULE",11L);
					cronParam.setValue("INSTANCENAME", cronInstancename,11L);
					cronParam.setValue("PARAMETER", paramName,11L);
					cronParam.setValue("VALUE", whereClause,11L);
				}
			}
			// Only reportSchedSet is saved; the cron rows were reached through relationships that
			// start from reportSched.
			reportSchedSet.save();
		}
		catch (Exception e) {
			// Unlike runReport, this neither logs the failure nor unwraps
			// InvocationTargetException.
			throw new ReportException(e.getMessage(),e);
		}
	}

	@Override
	public List<Object> getReportList(String appName) throws ReportException {
		List<Object> list = null;
		// list stays null when appName is null or empty.
		if (appName != null && appName.length() != 0) {
			list = new ArrayList<Object>();
		}
		try {
			MboSetRemote mboSet = user.getSession().getMboSet("REPORT");
			// quotes are doubled so the values stay inside their SQL literals
			String userId = user.getUserId().toUpperCase().replace("'", "''");
			// Access comes one of two ways: a reportauth row for this report and one of the user's
			// groups, or a reportappauth row whose group covers the report's app and run type.
			String sqlWhere = "(exists (select 1 from reportauth a, groupuser b where a.reportnum=report.reportnum and a.groupname=b.groupname and b.userid='" + userId + "') ";
			sqlWhere += " or exists (select 1 from reportappauth a, groupuser b where a.groupname=b.groupname and b.userid='" + userId + "' and a.appname=report.appname "; 
			sqlWhere += " and a.runtype=report.runtype)) ";
			// String.valueOf turns a null appName into the text "null".
			sqlWhere += " and appname = '" + String.valueOf(appName).replace("'", "''") + "' ";
			sqlWhere += " and detail = 1 ";
			mboSet.setWhere(sqlWhere);
			// moveFirst and moveNext walk the set until null, adding one Report per row.
			MboRemote mbo = mboSet.moveFirst();
			ReportTranslator translator = new ReportTranslator();
			while (mbo != null) {
				list.add(translator.translate(mbo));
				mbo = mboSet.moveNext();
			}
		}
		catch (Exception e) {
			throw new ReportException(e.getMessage(),e);
		}
		return list;
	}

}
