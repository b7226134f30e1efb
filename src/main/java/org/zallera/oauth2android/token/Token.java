/*
 * Keeps the access token in a nested holder. OAuth builds it from the reply's access_token, and
 * neither class offers a way to change the value afterwards.
 */
package org.zallera.oauth2android.token;

/**
 * The reply to an access token request.
 */
public class Token {

	private AccessToken accessToken;

	public Token(AccessToken accessToken) {
		this.accessToken = accessToken;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	/**
	 * The access token as the server issued it.
	 */
	public static class AccessToken {
		private String token;

		public AccessToken(String token) {
			this.token = token;
		}

		public String getToken() {
			return token;
		}
	}
}
