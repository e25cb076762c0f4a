/*
 * Concrete prototype-scoped Spring component that inherits every BaseServiceImpl operation
 * unchanged and only hands the injected User to the base constructor.
 */
package com.fendaza.ezmaxmobile.common.service;

import com.fendaza.ezmaxmobile.user.model.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class SimpleServiceImpl extends BaseServiceImpl implements SimpleService {

	@Autowired
	public SimpleServiceImpl(User user) {
		super(user);
	}

}
