/*
 * Supplies the name that OAuth compares, ignoring case, with the token_type of the access token
 * reply.
 */
package org.zallera.oauth2android.token;

/**
 * Bearer tokens (RFC 6750).
 */
public class BearerTokenTypeDefinition implements TokenTypeDefinition {

	@Override
	public String getTypeName() {
		return "bearer";
	}
}
