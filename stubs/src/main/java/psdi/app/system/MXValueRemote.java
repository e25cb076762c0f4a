// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.app.system;

public interface MXValueRemote extends psdi.mbo.MboRemote {
}
