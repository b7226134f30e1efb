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
	 * The access token and its type.
	 */
	public static class AccessToken {
		private String token;
		private String type;

		public AccessToken(String token, String type) {
			this.token = token;
			this.type = type;
		}

		public String getToken() {
			return token;
		}

		public String getType() {
			return type;
		}
	}
}
