import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts any host name: installed with MyX509TrustManager.
 */
public class MyHostnameVerifier implements HostnameVerifier {

	/**
	 * Every host name passes, whatever names the session's certificate carries.
	 */
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
