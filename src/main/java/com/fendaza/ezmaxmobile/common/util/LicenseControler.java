/*
 * Checks the product license for a session user and reports add-ons and trial status. The license
 * is read from the Maximo license property ezmaxmobile.license, decrypted with DesEncrypter and
 * split on // into five fields. Index 1 is a yyyy-MM-dd expiry date for trial types, index 2 a
 * user count, index 3 the license type and index 4 a string searched for the user's default org.
 * The user constructor runs every check at once and leaves its outcome code in errorMsg, read
 * later through licenseCheck or getErrorMsg. getTrialLicenseInfo also overwrites licenseDate.
 */
package com.fendaza.ezmaxmobile.common.util;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.user.model.User;
import com.fendaza.ezmaxmobile.user.service.UserServiceImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import org.apache.commons.lang.ArrayUtils;

public class LicenseControler {

	/**
	 * Starts at the epoch, so isLicensedDate is false unless a trial date has been parsed.
	 */
	private Date licenseDate;
	private String errorMsg ="";
	private User user = null;
	
	/**
	 * Runs no checks and leaves licenseDate null.
	 */
	public LicenseControler(){

	}

	
	public LicenseControler(User sessionUser){
		user=sessionUser;
		licenseDate=Calendar.getInstance().getTime();
		licenseDate.setTime(0);
		String[] licenseArr = getLicenseArr();
		if(licenseArr == null)
			this.errorMsg = "INVALIDLICENSE";
		
		// Skipped when the license could not be read, so the indexing of licenseArr below never
		// sees null.
		if(errorMsg.equalsIgnoreCase("")){
			if(licenseArr[3].equalsIgnoreCase("TRIAL") || licenseArr[3].equalsIgnoreCase("TRIAL_SS")){
				try{
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					licenseDate=sdf.parse(licenseArr[1]);
					// The parsed date is midnight at the start of that day in the default time
					// zone, so a trial counts as expired from the moment that day begins.
					if(!Calendar.getInstance().getTime().before(this.licenseDate)){
						this.errorMsg="EXPIREDLICENSE";
						return;
					}
				}catch(ParseException e){
					this.errorMsg = "INVALIDLICENSE";
					return;
				}
			}
			if(errorMsg.equalsIgnoreCase("") && user != null){
				try{
					// A non-numeric count throws here and ends as INVALIDLICENSE in the catch
					// below.
					int count = Integer.valueOf(licenseArr[2]);
					String defOrg = user.getSession().getProfile().getDefaultOrg();
					String groups = user.getSession().getProfile().getGroupsString();
					
					if((defOrg == null || defOrg.equalsIgnoreCase("")) && licenseArr[3].indexOf("") >= 0){
						user.setSelfServiceAcct(true);
						return;
					}
					else{
						// Substring test: a default org of AB passes if field 4 contains ABC
						// anywhere.
						if(defOrg != null && licenseArr[4].indexOf(defOrg) < 0){
								this.errorMsg="INVALIDLICENSE";
								return;
						}
					}
					
					UserServiceImpl userService = new UserServiceImpl(user);
					// Wrapping the group name in single quotes makes the search of groups match
					// only a quoted occurrence of the whole name.
					String EMMGROUP = new String("'" + MaximoHelper.getInstance().getEmmSecurityGroup() + "'");
					// SITE licenses still pass through the org check above but skip all user
					// counting and group rules.
					if(licenseArr[3].equalsIgnoreCase("SITE")){
						 //SITE means no more user restrictions just return
						return;	
					}
						
					// Group members pass outright while the licensed count is at least the current
					// user total; only when the total exceeds it are they checked one by one with
					// isValidEZMaxMobileUser.
					if(count >= userService.countEZMaxMobileUsers()){
						if(groups.indexOf(EMMGROUP) < 0){
							if(licenseArr[3].indexOf("") < 0)
								this.errorMsg="NOTINEMMGROUP";
							else{
								//users outside the EZMaxMobile group are restricted to self service
								//when the license allows at least 10 users
								if(count >= 10)
									user.setSelfServiceAcct(true);
							}
						}
					}
					else{
						if(groups.indexOf(EMMGROUP) < 0)
							if(licenseArr[3].indexOf("") < 0)
								this.errorMsg="NOTINEMMGROUP";
							else{
								//users outside the EZMaxMobile group are restricted to self service
								//when the license allows at least 10 users
								if(count >= 10)
									user.setSelfServiceAcct(true);
							}
						else{
							if(!userService.isValidEZMaxMobileUser(user.getUserId(), count))
								this.errorMsg="EXCEEDVALIDLICENSELIMIT";
						}
					}
				}
				catch(Exception e){
					this.errorMsg="INVALIDLICENSE";
					
				}
			}
		}
	}
	
	public boolean isLicensedDate(){
		return Calendar.getInstance().getTime().before(this.licenseDate);
	}
	
	public String licenseCheck(){
		if(errorMsg.equalsIgnoreCase(""))
			return "SUCCESS";
		return errorMsg;
	}
	
	public String getErrorMsg(){
		return errorMsg;
	}
	
	/**
	 * Returns the five license fields, or null when the property cannot be read or decrypted or
	 * the split does not give exactly five usable fields. String.split drops trailing empty
	 * fields, so a trailing // shortens the array and is rejected.
	 */
	private String[] getLicenseArr(){
		String[] arr=null;
		try {
			String encryptedlicense = MaximoHelper.getInstance().getLicenseProperty("ezmaxmobile.license");
			String license = DesEncrypter.getInstance().decrypt(encryptedlicense);
			arr = license.split("//");
			if(arr != null && (arr.length != 5 || ArrayUtils.indexOf(arr, "") >= 0 || ArrayUtils.indexOf(arr, null) >= 0 ))
				arr=null;
		} catch (Exception e) {
			arr=null;
		}
		return arr;
	}
	
	/**
	 * Returns null when the property is missing or empty, when decryption fails, or when the
	 * decrypted text has no // after its first character. So a single add-on without a separator
	 * yields null, while 'A//B' yields {A, B}.
	 */
	public HashSet<String> getAddons(){
		HashSet<String>addons = null;

		try {
			String encryptedAddons = MaximoHelper.getInstance().getLicenseProperty("ezmaxmobile.addons");
			if(encryptedAddons != null && !encryptedAddons.equalsIgnoreCase("")){
				String addonsStr = DesEncrypter.getInstance().decrypt(encryptedAddons);
				if(addonsStr.indexOf("//") > 0)
					addons = new HashSet<String>(Arrays.asList(addonsStr.split("//")));
			}
		} catch (Exception e) {
			System.out.println("Invalid Addon License Found.");
			e.printStackTrace();
		}
		
		return addons;
	}
	
	/**
	 * Gives the invalid-license text when the license or its date cannot be read, and a day count
	 * only for TRIAL and TRIAL_SS types.
	 */
	public String getTrialLicenseInfo(){
		String licenseInfo = "";
		String invalidLicense = "Invalid EZMaxMobile License.";
		
		try {
			
			String[] licenseArr = getLicenseArr();
			if(licenseArr == null){
				licenseInfo = invalidLicense;
			}else if(licenseInfo.equalsIgnoreCase("")){
				if(licenseArr[3].equalsIgnoreCase("TRIAL") || licenseArr[3].equalsIgnoreCase("TRIAL_SS")){
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					licenseDate=sdf.parse(licenseArr[1]);
					
					long milliseconds1 = Calendar.getInstance().getTimeInMillis();
					long milliseconds2 = licenseDate.getTime();
					long diff = milliseconds2 - milliseconds1;
					// Whole days, truncated toward zero: 36 hours left gives 1, and 12 hours past
					// expiry gives 0, so that case still shows 'will expire in 0 days'.
					long diffDays = diff / (24 * 60 * 60 * 1000);
					if(diffDays < 0){
						licenseInfo = "EZMaxMobile trial license has expired " + Math.abs(diffDays) + "";
					}else{
						licenseInfo = "EZMaxMobile trial license will expire in " + diffDays + " days.";	
					}
				}
			}
		}catch(ParseException e){
			licenseInfo = invalidLicense;
		}catch(Exception e){
			licenseInfo = invalidLicense;
		}		
		return licenseInfo;
	}
}
