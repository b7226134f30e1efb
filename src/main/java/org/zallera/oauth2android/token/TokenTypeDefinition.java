package org.zallera.oauth2android.token;

/**
 * The token type that the access token response must name.
 */
public interface TokenTypeDefinition {

	/**
	 * @return the token_type value, e.g. "bearer"
	 */
	String getTypeName();
}
