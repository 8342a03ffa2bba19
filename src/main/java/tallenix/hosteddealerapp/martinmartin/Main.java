/*
 * Holds the dealer service's domain; JSONRequestsTest expects it in each request address it
 * records.
 */
package tallenix.hosteddealerapp.martinmartin;

public class Main {

	/**
	 * Domain of the dealer web service, asked as http://www.SERVICE_URL/Operation.
	 * A placeholder under the reserved .example domain: the real host is not in the project's files.
	 */
	public static final String SERVICE_URL = "hosteddealer.example";
}
