/*
 * SASL mechanism registered under the name X-MESSENGER-OAUTH2 for Smack's authentication. It needs
 * no challenge handling: authenticate sends one auth element and ignores the user name and host.
 */
package com.calbetor.dodo;

import java.io.IOException;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;

/**
 * SASL mechanism of Windows Live Messenger: the OAuth access token, passed as the password, is
 * sent as the text of the auth element.
 */
public class XMessengerOAuth2 extends SASLMechanism {

	public XMessengerOAuth2(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		// This string is both the mechanism name matched against the server's offer and the name
		// sent in the auth element.
		return "X-MESSENGER-OAUTH2";
	}

	@Override
	public void authenticate(String username, String host, String password) throws IOException, XMPPException {
		getSASLAuthentication().send(new AuthMechanism(getName(), password));
	}
}
