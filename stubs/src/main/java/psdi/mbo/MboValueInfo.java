// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.mbo;

public class MboValueInfo {
	private final boolean esig;
	MboValueInfo(boolean esig) { this.esig = esig; }
	public boolean isESigEnabled() { return esig; }
}
