import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts any certificate: installed when the eG manager's certificate is not a trusted one (HighSecurity false).
 */
public class MyX509TrustManager implements X509TrustManager {

	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	/**
	 * Returning without an exception accepts every server chain.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	public X509Certificate[] getAcceptedIssuers() {
		// No issuer is named to the peer.
		return new X509Certificate[0];
	}
}
