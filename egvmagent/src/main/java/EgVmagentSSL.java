import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Sets HTTPS up for the connections to the eG manager, with the JVM's own trust.
 */
public class EgVmagentSSL {

	private static EgVmagentSSL instance = new EgVmagentSSL();

	public static EgVmagentSSL getInstance() {
		return instance;
	}

	public static void enableSSL() {
		try {
			SSLContext ctx = SSLContext.getInstance("TLS");
			// Null managers and random take the JVM defaults, so the manager's certificate must
			// pass the JVM's own trust store.
			ctx.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
