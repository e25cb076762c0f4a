/*
 * Contract for opening a user session by name, with or without a password, and closing it again.
 */
package com.fendaza.ezmaxmobile.login.service;

import com.fendaza.ezmaxmobile.login.LoginException;
import com.fendaza.ezmaxmobile.user.model.User;

public interface LoginService {

	public void logout(User user) throws LoginException;
	public User login(String username) throws LoginException;
	public User login(String username, String password) throws LoginException;

}
