/*
 * Turns one Maximo record into a model object; MboTemplate calls the one-argument form for each
 * row.
 */
package com.fendaza.ezmaxmobile.mbo;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

public interface MboTranslator {

	public Object translate(MboRemote mbo) throws MXException, RemoteException ;
	public Object translate(MboRemote mbo, boolean isIncludeRelations) throws MXException, RemoteException ;

}
