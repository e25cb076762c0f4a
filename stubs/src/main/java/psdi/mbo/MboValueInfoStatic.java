// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

public class MboValueInfoStatic {
	static final java.util.List<String> TYPES = java.util.Arrays.asList("ALN,UPPER,LOWER,DATE,DATETIME,TIME,INTEGER,SMALLINT,FLOAT,DECIMAL,AMOUNT,YORN,GL,LONGALN,DURATION,CRYPTO,CRYPTOX,CLOB,BLOB,BIGINT".split(","));
	private final String name, title;
	private final int type;
	MboValueInfoStatic(String name, String title, String type) { this.name = name; this.title = title; this.type = Math.max(0, TYPES.indexOf(type)); }
	public String getName() { return name; }
	public String getTitle() { return title; }
	public int getTypeAsInt() { return type; }
}
