package org.zallera.oauth2android;

/**
 * Server URL providers.
 * The constructor as well as each setter filters one trailing
 * "/" (slash) from the URL.
 * The getters return the URL without slash.
 * The authorization, access token and resource server URLs must not be
 * null; the preferred HTTP method may be left null.
 */
public class Server {

	/**
	 * Access token server URL.
	 */
	private String accessTokenServer;
	
	/**
	 * Authorization server URL.
	 */
	private String authorizationServer;
	
	/**
	 * Resource server URL.
	 */
	private String resourceServer;
	
	/**
	 * Preferred HTTP method for HTTP requests, e.g. GET or POST.
	 * May explicitly be left without value, thus being null.
	 */
	private String preferredHttpMethod;
	
	/**
	 * Indicates if the authorization header shall be used.
	 * Defaults to true.
	 */
	private boolean useAuthorizationHeader;
	
	public Server(String authorizationServer, String accessTokenServer, String resourceServer)
	{
		// These setters also apply the slash filtering to constructor arguments, so a null URL
		// makes construction fail.
		setAuthorizationServer(authorizationServer);
		setAccessTokenServer(accessTokenServer);
		setResourceServer(resourceServer);
		
		// The header stays on unless it is switched off later. The preferred HTTP method stays
		// null until it is set.
		useAuthorizationHeader = true;
	}
	
	public String getAccessTokenServer() {
		return accessTokenServer;
	}
	public void setAccessTokenServer(String accessTokenServer) {
		if (accessTokenServer.endsWith("/"))
			accessTokenServer = accessTokenServer.substring(0, accessTokenServer.length() - 1);
		this.accessTokenServer = accessTokenServer;
	}
	public String getAuthorizationServer() {
		return authorizationServer;
	}
	public void setAuthorizationServer(String authorizationServer) {
		// Same single-slash trimming and null rule as the access token setter.
		if (authorizationServer.endsWith("/"))
			authorizationServer = authorizationServer.substring(0, authorizationServer.length() - 1);
		this.authorizationServer = authorizationServer;
	}
	public String getResourceServer() {
		return resourceServer;
	}
	public void setResourceServer(String resourceServer) {
		// Same single-slash trimming and null rule as the access token setter.
		if (resourceServer.endsWith("/"))
			resourceServer = resourceServer.substring(0, resourceServer.length() - 1);
		this.resourceServer = resourceServer;
	}
	
	/**
	 * @param useAuthorizationHeader whether the authorization header shall be used
	 */
	public void useAuthorizationHeader(boolean useAuthorizationHeader) {
		this.useAuthorizationHeader = useAuthorizationHeader;
	}
	
	/**
	 * Returns true if the authorization header shall be used.
	 * @return whether the authorization header shall be used
	 */
	public boolean useAuthorizationHeader() {
		return useAuthorizationHeader;
	}

	/**
	 * @return the preferredHttpMethod
	 */
	public String getPreferredHttpMethod() {
		return preferredHttpMethod;
	}

	/**
	 * @param preferredHttpMethod the preferredHttpMethod to set
	 */
	public void setPreferredHttpMethod(String preferredHttpMethod) {
		// Null is accepted and stored unchanged.
		this.preferredHttpMethod = preferredHttpMethod;
	}
}
