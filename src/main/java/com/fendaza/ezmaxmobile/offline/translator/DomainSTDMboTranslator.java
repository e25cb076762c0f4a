/*
 * Builds a new DomainSTD from a Maximo domain record by copying six string fields one by one. The
 * one-argument translate hands off to the two-argument form.
 */
package com.fendaza.ezmaxmobile.offline.translator;

import com.fendaza.ezmaxmobile.mbo.MboTranslator;
import com.fendaza.ezmaxmobile.offline.model.DomainSTD;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public class DomainSTDMboTranslator implements MboTranslator {

	@Override
	public Object translate(MboRemote mbo) throws MXException, RemoteException {
		return translate(mbo, false);
	}

	@Override
	public Object translate(MboRemote mbo, boolean includeRelation)
			throws MXException, RemoteException {
		DomainSTD domain = new DomainSTD();
		domain.setDOMAINID(mbo.getString("DOMAINID"));
		domain.setVALUE(mbo.getString("VALUE"));
		domain.setDESCRIPTION(mbo.getString("DESCRIPTION"));
		domain.setSITEID(mbo.getString("SITEID"));
		domain.setORGID(mbo.getString("ORGID"));
		// Any exception while reading MAXVALUE is swallowed and the field is left null, so the
		// record is still returned.
		try {
			domain.setMAXVALUE(mbo.getString("MAXVALUE"));
		}catch(Exception e){
			domain.setMAXVALUE(null);
		}
		return domain;
	}

}
