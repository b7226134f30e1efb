/*
 * Builds the URL that starts an authorization and later trades the returned code for a token over
 * HttpURLConnection. The caller opens that URL, takes the code from the redirect and passes it to
 * executeAccessTokenRequest. That method blocks on the network, so it must run off Android's main
 * thread. Server gives the endpoints and request style, Client the credentials, and
 * tokenTypeDefinition the token type the reply must name.
 */
package org.zallera.oauth2android;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;
import org.zallera.oauth2android.token.Token;
import org.zallera.oauth2android.token.TokenTypeDefinition;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The OAuth 2 authorization-code flow (RFC 6749, 4.1) of a client at a server.
 */
public class OAuth {

	private Server server;
	private Client client;
	private TokenTypeDefinition tokenTypeDefinition;

	public OAuth(Server server, Client client, TokenTypeDefinition tokenTypeDefinition) {
		this.server = server;
		this.client = client;
		this.tokenTypeDefinition = tokenTypeDefinition;
	}

	/**
	 * The page where the user grants access; the server then redirects to the client's redirect
	 * URI with the code.
	 */
	public String returnAuthorizationRequestUri() {
		// Each value is URL-encoded, so for example a space becomes a plus sign.
		return server.getAuthorizationServer() + "?response_type=code"
				+ "&client_id=" + encode(client.getClientId())
				+ "&redirect_uri=" + encode(client.getRedirectUri());
	}

	/**
	 * Exchanges the code for an access token. The request goes with the server's preferred HTTP
	 * method (POST unless GET is preferred); the client's credentials go in a Basic authorization
	 * header or, when the server does not use the header, with the parameters.
	 *
	 * @throws IOException when the server cannot be reached or refuses the code
	 * @throws JSONException when the reply holds no access token
	 */
	public Token executeAccessTokenRequest(String code) throws IOException, JSONException {
		String parameters = "grant_type=authorization_code"
				+ "&code=" + encode(code)
				+ "&redirect_uri=" + encode(client.getRedirectUri());
		// Without the header, the id and secret travel as parameters, which with GET also puts
		// them into the URL.
		if (!server.useAuthorizationHeader()) {
			parameters += "&client_id=" + encode(client.getClientId())
					+ "&client_secret=" + encode(client.getClientSecret());
		}
		// Anything but GET, null included, selects POST.
		boolean get = "GET".equalsIgnoreCase(server.getPreferredHttpMethod());
		URL url = new URL(get ? server.getAccessTokenServer() + "?" + parameters : server.getAccessTokenServer());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestProperty("Accept", "application/json");
			if (server.useAuthorizationHeader()) {
				String credentials = client.getClientId() + ":" + client.getClientSecret();
				connection.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			}
			if (get) {
				connection.setRequestMethod("GET");
			} else {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(parameters.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				// The error body is read into the message; read turns a missing body into an empty
				// string.
				throw new IOException("Access token request refused: HTTP " + status + " " + read(connection.getErrorStream()));
			}
			JSONObject reply = new JSONObject(read(connection.getInputStream()));
			String type = reply.getString("token_type");
			// Case is ignored, so "bearer" and "Bearer" both match BearerTokenTypeDefinition.
			if (!type.equalsIgnoreCase(tokenTypeDefinition.getTypeName())) {
				throw new IOException("Unexpected token type: " + type);
			}
			// Only the access token is kept; every other field of the reply is dropped.
			return new Token(new Token.AccessToken(reply.getString("access_token")));
		} finally {
			// Runs on every exit, including the thrown IOExceptions and JSONExceptions.
			connection.disconnect();
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires every runtime to support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		// All bytes are collected before decoding, so a multi-byte character split between two
		// reads stays whole.
		return bytes.toString("UTF-8");
	}
}
