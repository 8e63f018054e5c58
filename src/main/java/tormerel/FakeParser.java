package tormerel;

/** FakeParser is used for parser fakeIpMapCh from java.
 */
public interface FakeParser {
	/**
	 * Receives a fake IP and returns the domain it stands for.
	 */
	String parseDomain(String p0);
}
