package com.fendaza.ezmaxmobile.doclinks.model;

import psdi.mbo.MboRemote;

/**
 * An attachment of a record: its document record, web address, and the name and description
 * given on upload.
 */
public class DocInfo {

	private MboRemote docinfoMbo;
	private String weburl;
	private String document;
	private String description;

	public MboRemote getDocinfoMbo() {
		return docinfoMbo;
	}

	public void setDocinfoMbo(MboRemote docinfoMbo) {
		this.docinfoMbo = docinfoMbo;
	}

	public String getWeburl() {
		return weburl;
	}

	public void setWeburl(String weburl) {
		this.weburl = weburl;
	}

	public String getDocument() {
		return document;
	}

	public void setDocument(String document) {
		this.document = document;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
