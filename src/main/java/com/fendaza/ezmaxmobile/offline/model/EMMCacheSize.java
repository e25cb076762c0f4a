package com.fendaza.ezmaxmobile.offline.model;

/**
 * Enumerator of the different possible values for the cache size
 *
 */
public enum EMMCacheSize {
    /**
     * These constants carry no fields, so the size appears only in each name.
     */
    CACHE_SIZE_500, 
    CACHE_SIZE_1000, 
    CACHE_SIZE_2000, 
    CACHE_SIZE_3000, 
    CACHE_SIZE_4000, 
    CACHE_SIZE_5000;
}
