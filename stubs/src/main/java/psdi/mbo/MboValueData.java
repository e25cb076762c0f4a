// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

public class MboValueData implements java.io.Serializable {
	private final String name;
	private String data;
	private final boolean readOnly, list;
	MboValueData(String name, String data, boolean readOnly, boolean list) { this.name = name; this.data = data; this.readOnly = readOnly; this.list = list; }
	public String getName() { return name; }
	public String getData() { return data; }
	public long getDataAsLong() { try { return Long.parseLong(data.replace(",", "")); } catch (Exception e) { return 0L; } }
	public void overrideStringData(String s) { data = s; }
	public boolean isReadOnly() { return readOnly; }
	public boolean hasList() { return list; }
	public String toString() { return data; }
}
