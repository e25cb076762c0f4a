// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package com.ibm.tivoli.maximo.report.birt.runtime;

public class ReportParameterData implements java.io.Serializable {
	public final java.util.Map<String, String> params = new java.util.LinkedHashMap<String, String>();
	public ReportParameterData() { }
	public void addParameter(String name, String value) { params.put(name, value); }
}
