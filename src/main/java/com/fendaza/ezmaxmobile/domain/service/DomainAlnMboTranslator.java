/*
 * Copies a domain row's DOMAINID, VALUE and DESCRIPTION strings into a new Domain. The value is
 * read as text, which suits alphanumeric domains.
 */
package com.fendaza.ezmaxmobile.domain.service;

import com.fendaza.ezmaxmobile.domain.model.Domain;
import com.fendaza.ezmaxmobile.mbo.MboTranslator;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class DomainAlnMboTranslator implements MboTranslator {

	@Override
	public Object translate(MboRemote mbo) throws MXException, RemoteException {
		// Delegates with includeRelation false. The two-argument form never reads that flag.
		return translate(mbo, false);
	}

	@Override
	public Object translate(MboRemote mbo, boolean includeRelation) throws MXException, RemoteException {
		Domain domain = new Domain();
		domain.setDomainID(mbo.getString("DOMAINID"));
		domain.setValue(mbo.getString("VALUE"));
		domain.setDescription(mbo.getString("DESCRIPTION"));
		
		return domain;
	}

}
