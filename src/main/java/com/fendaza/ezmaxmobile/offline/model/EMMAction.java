/*
 * Carries the description of one action as seven string fields with plain accessors and no checks.
 * Any value, including null or a type outside the three named, is stored exactly as given.
 */
package com.fendaza.ezmaxmobile.offline.model;

import com.fendaza.ezmaxmobile.common.model.BaseObject;

/**
 * An action of an offline entity: its type (INIT, DELTA or SYNC) and the bean and method that run it.
 */
public class EMMAction extends BaseObject {

	private static final long serialVersionUID = 1L;

	private String name;
	private String transentityName;
	private String transentityKey;
	/**
	 * Kept as free text, so nothing here limits it to INIT, DELTA or SYNC.
	 */
	private String type;
	private String path;
	/**
	 * The bean and the method are held by name only; this class never looks them up or calls them.
	 */
	private String beanName;
	private String methodName;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTransentityName() {
		return transentityName;
	}

	public void setTransentityName(String transentityName) {
		this.transentityName = transentityName;
	}

	public String getTransentityKey() {
		return transentityKey;
	}

	public void setTransentityKey(String transentityKey) {
		this.transentityKey = transentityKey;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
}
