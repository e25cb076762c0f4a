/*
 * Spring component that caches objects by String key in one HashMap; both methods synchronize on
 * the instance so concurrent calls never interleave.
 */
package com.fendaza.ezmaxmobile.offline.service;

import com.fendaza.ezmaxmobile.offline.OfflineException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class OfflineDataCacheServiceImpl implements OfflineDataCacheService {

	private Map<String, Object> mapCachedObjs;

	public OfflineDataCacheServiceImpl() {
		mapCachedObjs = new HashMap<String, Object>();
	}

	@Override
	public synchronized Object getObjByCacheKey(String cacheKey) throws OfflineException {
		return mapCachedObjs.get(cacheKey);
	}

	@Override
	public synchronized void updateMapObject(String cacheKey, Object cacheObject) throws OfflineException {
		// The first value stored for a key stays; later calls with the same key are ignored rather
		// than replacing it.
		if (!mapCachedObjs.containsKey(cacheKey))
			mapCachedObjs.put(cacheKey, cacheObject);
	}
}
