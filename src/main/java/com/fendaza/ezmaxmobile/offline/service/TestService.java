/*
 * Declares one operation that runs an offline transaction and returns its result as text.
 */
package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.offline.OfflineException;
import com.fendaza.ezmaxmobile.offline.model.EMMTransEntity;

public interface TestService {

	public abstract String processTransaction(EMMTransEntity txEntity)
			throws OfflineException;
}
