// Stand-in for the server's client API (no server here): plain version over the seeded H2 database.
package psdi.security.ejb;

public class AccessToken implements java.io.Serializable {
}
