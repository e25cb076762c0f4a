package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.offline.OfflineException;

/**
 * Interface for offline data cache service
 */
public interface OfflineDataCacheService {

	/**
	 * Gets cached object by key
	 * @param cacheKey
	 * @return Object
	 * @throws OfflineException
	 */
	public Object getObjByCacheKey(String cacheKey) throws OfflineException;

	/**
	 * Stores the object under the key if the key is not cached yet
	 * @param cacheKey
	 * @param cacheObject
	 * @throws OfflineException
	 */
	public void updateMapObject(String cacheKey, Object cacheObject) throws OfflineException;

}
