import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the proxy's request for a user with the proxy user and password typed into SetManagerDetails.
 */
public class SetManagerDetailsClosure extends Authenticator {

	private SetManagerDetails details = null;

	public SetManagerDetailsClosure(SetManagerDetails details) {
		this.details = details;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		// The fields are read at request time, so values set after the authenticator is installed
		// are the ones used.
		return new PasswordAuthentication(details.proxyuser, details.proxypwd.toCharArray());
	}
}
