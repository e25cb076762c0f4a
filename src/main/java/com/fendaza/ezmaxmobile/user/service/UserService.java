/*
 * Declares user checks for licensing and push notifications: group membership against a license
 * count, group size, whether an organization exists, and a person's tags.
 */
package com.fendaza.ezmaxmobile.user.service;

import com.fendaza.ezmaxmobile.user.UserException;

import java.util.List;

public interface UserService {
	
	public boolean isValidEZMaxMobileUser(String userId, int validLicenseCount) throws UserException;
	public int countEZMaxMobileUsers() throws UserException;
	public List<String> getTags(String personid) throws UserException;
	public boolean validateLicenseOrg(String orgId) throws UserException;
	
}
