/*
 * Answers user and licensing questions by querying business object sets through the current user's
 * session. Each method gets a fresh set from user.getSession(), narrows it with a where clause or
 * QBE, and reads only the rows it needs. MXException becomes a UserException with a message from
 * MaximoExceptionUtil, while RemoteException is logged and then wrapped. The bean is
 * prototype-scoped, so each injection gets its own instance bound to the given User.
 */
package com.fendaza.ezmaxmobile.user.service;

import com.fendaza.ezmaxmobile.MaximoHelper;
import com.fendaza.ezmaxmobile.common.service.BaseServiceImpl;
import com.fendaza.ezmaxmobile.common.util.MaximoExceptionUtil;
import com.fendaza.ezmaxmobile.user.UserException;
import com.fendaza.ezmaxmobile.user.model.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class UserServiceImpl extends BaseServiceImpl implements UserService {

	private static final Log log = LogFactory.getLog(UserServiceImpl.class);

	/**
	 * The User handed to the base class supplies the session that every query here runs in.
	 */
	@Autowired
	public UserServiceImpl(User user) {
		super(user);
	}

	@Override
	public boolean isValidEZMaxMobileUser(String userId, int validLicenseCount) throws UserException {
		boolean valid = false;
		String emmUserGroup = "EZMAXMOBILE";
		// A positive count means only the first validLicenseCount group members, in GROUPUSERID
		// order, hold a license; zero or less checks plain membership with no limit.
		if (validLicenseCount > 0) {
			try {
				MboSetRemote mboSet = user.getSession().getMboSet("GROUPUSER");
				mboSet.setWhere(new StringBuilder("GROUPNAME = '").append(emmUserGroup).append("' ").toString());
				mboSet.setOrderBy(" GROUPUSERID ");
				mboSet.setQbeExactMatch(true);

				// The post-decrement ends the scan after validLicenseCount rows: with a count of 2
				// and the user in third place, rows one and two are compared, the test then sees
				// 0, and false is returned.
				for(MboRemote mboRemote = mboSet.moveFirst(); mboRemote != null && validLicenseCount-- > 0; mboRemote = mboSet.moveNext()){
					// Matching ignores case, and a null userId never matches.
					if(mboRemote.getString("userid").equalsIgnoreCase(userId))
					{
						valid = true;
						break;
					}
				}	
			} catch (MXException e) {
				throw new UserException(MaximoExceptionUtil.getMessage(user.getSession(), e), e);
			} catch (RemoteException e) {
				log.error("isValidEZMaxMobileUser:",e);
				throw new UserException(e.getMessage(), e);
			}	
		} else {
			try {
				MboSetRemote mboSet = user.getSession().getMboSet("GROUPUSER");
				// escape single quotes so the user id cannot break out of the SQL literal
				String safeUserId = userId == null ? null : userId.replace("'", "''");
				mboSet.setWhere(new StringBuilder("GROUPNAME = '").append(emmUserGroup).append("' AND USERID = '").append(safeUserId).append("'").toString());
				mboSet.reset();
				MboRemote mbo = mboSet.moveFirst();
							
				// Any row found means the user is in the group; no license limit applies on this
				// path.
				if (mbo != null)
						valid = true;

			} catch (MXException e) {
			throw new UserException(MaximoExceptionUtil.getMessage(user.getSession(), e), e);
			} catch (RemoteException e) {
				log.error("isValidEZMaxMobileUser:",e);
				throw new UserException(e.getMessage(), e);
			}
		}
		return valid;
	}
	
	@Override
	public int countEZMaxMobileUsers() throws UserException {
		int count = 0;
		String emmUserGroup = MaximoHelper.getInstance().getEmmSecurityGroup();
		// An unset or empty group name skips the query and yields 0.
		if (emmUserGroup != null && !emmUserGroup.equalsIgnoreCase("")) {
			try {
				MboSetRemote mboSet = user.getSession().getMboSet("GROUPUSER");
				mboSet.setWhere(new StringBuilder("GROUPNAME = '").append(emmUserGroup).append("' ").toString());
				mboSet.reset();
				count = mboSet.count();
			} catch (MXException e) {
				throw new UserException(MaximoExceptionUtil.getMessage(user.getSession(), e), e);
			} catch (RemoteException e) {
				log.error("countEZMaxMobileUsers:",e);
				throw new UserException(e.getMessage(), e);
			}
		}
		return count;
	}

	@Override
	public boolean validateLicenseOrg(String orgId) throws UserException {
		boolean valid = false;
		try {
		
			MboSetRemote mboSet = user.getSession().getMboSet("ORGANIZATION");
			// Exact-match QBE on ORGID; the result is true when at least one organization row
			// matches.
			mboSet.setQbe("ORGID", orgId);
			mboSet.setQbeExactMatch(true);
			mboSet.reset();
			
			MboRemote mbo = mboSet.moveFirst();
			
			if (mbo != null) {
				valid = true;
			}
			
		} catch (MXException e) {
			throw new UserException(MaximoExceptionUtil.getMessage(user.getSession(), e), e);
		} catch (RemoteException e) {
			log.error("countEZMaxMobileUsers:", e);
			throw new UserException(e.getMessage(), e);
		}
		return valid;
	}

	@Override
	public List<String> getTags(String personid) throws UserException
	{
		List<String> tags = new ArrayList<String>();
		
		try {
			MboSetRemote personGroup = user.getSession().getMboSet("PERSONGROUPTEAM");
			personGroup.setQbe("RESPPARTYGROUP", personid); 
			personGroup.setQbeExactMatch(true);
			// Each team row for the person adds a tag made of the push client name, an underscore
			// and the group name.
			for(MboRemote group = personGroup.moveFirst(); group != null; group = personGroup.moveNext()){
				tags.add(MaximoHelper.getInstance().getPushClient() + "_" + group.getString("PERSONGROUP"));
			}
			
			String supportSites = user.getSession().getProfile().getSitesString(); 
			// Cuts two characters from each end, strips single quotes, then splits on commas; a
			// string shorter than four characters makes substring throw an uncaught
			// StringIndexOutOfBoundsException, and exactly four yields one empty site, giving a
			// tag that ends in an underscore.
			supportSites = supportSites.substring(2, (supportSites.length()-2));
			List<String> sites = Arrays.asList(supportSites.replace("'", "").split("\\s*,\\s*"));
			Iterator<String> sIterator = sites.iterator();
			while(sIterator.hasNext()){
				tags.add(MaximoHelper.getInstance().getPushClient() + "_" + sIterator.next());
			}
			
			String supportOrgs = user.getSession().getProfile().getOrgsString();
			// Orgs are parsed like sites and get the same prefix, so tags come out as groups, then
			// sites, then orgs.
			supportOrgs = supportOrgs.substring(2, (supportOrgs.length()-2));
			List<String> orgs = Arrays.asList(supportOrgs.replace("'", "").split("\\s*,\\s*"));
			Iterator<String> oIterator = orgs.iterator();
			while(oIterator.hasNext()){
				tags.add(MaximoHelper.getInstance().getPushClient() + "_" + oIterator.next());
			}
			
			return tags;
			
		} catch (MXException e) {
			throw new UserException(MaximoExceptionUtil.getMessage(user.getSession(), e), e);
		} catch (RemoteException e) {
			log.error("getTags:", e);
			throw new UserException(e.getMessage(), e);
		}
		
	}
}
