/*
 * Extends BaseService without adding members, giving its operations a separate interface type.
 */
package com.fendaza.ezmaxmobile.common.service;

public interface SimpleService extends BaseService {}
