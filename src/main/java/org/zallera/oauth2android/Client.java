/*
 * Immutable set of the values the OAuth flow sends. The id and redirect URI go into request URLs
 * or forms; the secret goes into a Basic header or the form, depending on the server.
 */
package org.zallera.oauth2android;

/**
 * The client as registered at the authorization server.
 */
public class Client {

	private String clientId;
	private String clientSecret;
	private String redirectUri;

	public Client(String clientId, String clientSecret, String redirectUri) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUri = redirectUri;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public String getRedirectUri() {
		return redirectUri;
	}
}
