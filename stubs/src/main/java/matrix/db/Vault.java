// Stand-in for the platform: a kernel vault; the in-memory database has a single one.
package matrix.db;

public class Vault {

	public Vault(String name) {
	}
}
