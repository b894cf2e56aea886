package uy.com.jalriria.plugin.groupmanager.external;

import java.io.IOException;
import java.util.HashMap;

import javax.security.sasl.Sasl;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.Base64;

/**
 * DIGEST-MD5 for the Facebook chat service: the digest-uri names the host the connection went to
 * ("xmpp/" + host), and the server's last challenge (rspauth) is answered with an empty response.
 */
public class FBSASLDigestMD5Mechanism extends SASLMechanism {

	public FBSASLDigestMD5Mechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	protected String getName() {
		return "DIGEST-MD5";
	}

	public void authenticate(String username, String host, String password) throws IOException, XMPPException {
		this.authenticationId = username;
		this.password = password;
		this.hostname = host;
		sc = Sasl.createSaslClient(new String[] { getName() }, null, "xmpp", host, new HashMap<String, Object>(), this);
		super.authenticate();
	}

	public void challengeReceived(String challenge) throws IOException {
		byte[] response = null;
		if (challenge != null) {
			response = sc.evaluateChallenge(Base64.decode(challenge));
		}
		String text = response == null ? "" : Base64.encodeBytes(response, Base64.DONT_BREAK_LINES);
		getSASLAuthentication().send(new Response(text));
	}
}
