// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.workflow;

public interface WFInstanceSetRemote extends psdi.mbo.MboSetRemote {
}
