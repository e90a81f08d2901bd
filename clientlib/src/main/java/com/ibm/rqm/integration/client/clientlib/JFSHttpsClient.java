/*
 * Logs in to a Jazz server and then sends further HTTP(S) requests over the same pooled client, so
 * the session cookies and credentials from the login are reused. A constructor picks the login
 * scheme. Userid/password login uses HTTP Basic or a form post to the server's security check.
 * Kerberos uses SPNEGO, and for it the constructor writes a JRE-specific JAAS login file and sets
 * the related system properties before any request is sent. The Apache client and the credentials
 * provider are built lazily on first use and then shared, so the proxy route is read only once,
 * when the first request builds the client. login stores the credentials, relogin repeats them,
 * and every request goes through executeMethod.
 */
package com.ibm.rqm.integration.client.clientlib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.ConnectionConfig;
import org.apache.http.config.Lookup;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.win.WindowsCredentialsProvider;
import org.apache.http.impl.auth.win.WindowsNegotiateSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.SystemDefaultCredentialsProvider;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.BestMatchSpecFactory;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Client which logs in to a Jazz Foundation Server, using userid/password or
 * Kerberos, and then uses the established session for HTTPS communication
 * with the server.
 */
public class JFSHttpsClient {

	/**
	 * The chosen value decides which auth scheme is registered, which credentials provider is
	 * created and which login routine runs.
	 */
	public enum AuthenticationType {
        USERIDPASSWD,
        KERBEROSSPNEGO
        }
    
    /**
     * Together with host and port, builds serverURL; host and port also scope the Basic
     * credentials stored during login.
     */
    private String protocol;   // Protocol of the server URL.
    private String host;
    private int port;    
    /**
     * Stored by login so that relogin can send them again; they feed both the Basic credentials
     * and the form post fields.
     */
    private String username;
    private String password;
    
    protected URL serverURL;
    private String path;
    
	/**
	 * Raw proxy settings kept as strings until setProxyCredentials turns them into _proxy.
	 */
	private String proxy;  // Proxy host name;
	private String proxyPort;  // Proxy port;
	private String proxyUser;  // Proxy authentication user name;
	private String proxyPwd;  // Proxy authentication password;

	/**
	 * Built once by getHttpClient using double-checked locking; volatile so other threads see the
	 * fully built instance.
	 */
	private volatile CloseableHttpClient _httpClient;
	/**
	 * Single provider shared by login, for Basic credentials, and by setProxyCredentials, for
	 * proxy credentials.
	 */
	private volatile CredentialsProvider _credsProvider;
	/**
	 * Read only in buildHttpClient, so it must be set before the first request to have any effect
	 * on routing.
	 */
	private volatile HttpHost _proxy; 

    // The kerberos config file path passed by the user.
    private String kerberosConfigPath = null;    
	/**
	 * The constructors overwrite this default, so the value is fixed for the instance's lifetime.
	 */
	private volatile AuthenticationType _authenticationType = AuthenticationType.USERIDPASSWD;

	
    /**
     * Compared with the upper-cased authType, so "kerberos" or "Kerberos" also select SPNEGO.
     */
    private static final String KERBEROS = "KERBEROS";
    /**
     * Values of the X-com-ibm-team-repository-web-auth-msg response header that mean a login is
     * still needed or has failed.
     */
    private static final String AUTH_HEADER_VAL_REQ = "authrequired"; 
    private static final String AUTH_HEADER_VAL_FAIL = "authfailed"; 
    /**
     * Appended to a User-Agent header that a request already carries; the leading space separates
     * it from the existing value.
     */
    private static final String SPNEGO_ENABLED = " spnego-enabled";
    /**
     * Default User-Agent for requests that set none.
     */
    private static final String JAZZ_NATIVE_CLIENT = "Jazz Native Client spnego-enabled";
    private static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
    
    /**
     * Lower-cased so the substring checks against "sun", "oracle" and "ibm" ignore case.
     */
    private static final String JAVA_VENDOR = System.getProperty("java.vendor").toLowerCase(Locale.ENGLISH);
    private static final String SUN_JRE = "sun";
    private static final String ORACLE_JRE = "oracle";
    private static final String IBM_JRE = "ibm";
    
    /**
     * Names of the system properties that setKerberosProperties sets for the whole JVM.
     */
    private static final String SUBJECT_CREDS_ONLY_PROP = "javax.security.auth.useSubjectCredsOnly";
    private static final String JAAS_LOGIN_MODULE_PROP = "java.security.auth.login.config";
    private static final String KERBEROS_CONFIG_PROP = "java.security.krb5.conf";
    
    /**
     * Static, so it is shared by every instance; executeJREVersionSpecificActions must set it
     * before getLoginFilePath writes it out.
     */
    private static String SPNEGO_CONFIG_FILE_CONTENT = null;  // Corresponding JRE specific login.conf file content.
    /**
     * Platform line separator, so the generated JAAS file uses native line endings.
     */
    private static final String LS = System.getProperty("line.separator");

    /**
     * JAAS entries for the Oracle/Sun Krb5LoginModule that read the existing ticket cache without
     * prompting.
     */
    private static final String SPNEGO_CONFIG_FILE_SUN = 
        "com.sun.security.jgss.login {" + LS	 
            + "\tcom.sun.security.auth.module.Krb5LoginModule required renewTGT=true"
            + " useTicketCache=true doNotPrompt=true;" + LS 
        + "};" + LS + LS
        + "com.sun.security.jgss.initiate {" + LS 
            + "\tcom.sun.security.auth.module.Krb5LoginModule required renewTGT=true"
            + " useTicketCache=true doNotPrompt=true;" + LS 
        + "};" + LS + LS
        + "com.sun.security.jgss.accept {" + LS 
            + "\tcom.sun.security.auth.module.Krb5LoginModule required renewTGT=true" 
            + " useTicketCache=true doNotPrompt=true;" + LS 
        + "};";
    
    /**
     * Equivalent JAAS entries for the IBM Krb5LoginModule, which uses the default credential
     * cache.
     */
    private static final String SPNEGO_CONFIG_FILE_IBM = 
        "com.ibm.security.jgss.login {" + LS
            + "\tcom.ibm.security.auth.module.Krb5LoginModule required renewable=true"
            + " useDefaultCcache=true;" + LS 
        + "};" + LS + LS 
        + "com.ibm.security.jgss.initiate {" + LS 
            + "\tcom.ibm.security.auth.module.Krb5LoginModule required renewable=true"
            + " useDefaultCcache=true;" + LS 
        + "};" + LS + LS 
        + "com.ibm.security.jgss.accept {" + LS 
            + "\tcom.ibm.security.auth.module.Krb5LoginModule required renewable=true" 
            + " useDefaultCcache=true;" + LS 
        + "};";

    /**
     * Userid/password constructor; it only builds serverURL and sends nothing over the network.
     */
    protected JFSHttpsClient(String protocol, String host, int port, String path) 
    		throws MalformedURLException, GeneralSecurityException {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        // An unknown protocol makes this throw MalformedURLException, so no instance is created.
        serverURL = new URL(this.protocol, this.host, this.port, "/");

        this.path = path;
        
        // Userid password authentication.
        kerberosConfigPath = null;
        _authenticationType = AuthenticationType.USERIDPASSWD;
    	Logger.Log.info("Using userid/password to authenticate.");
    }

    
    /**
     * Any authType other than a case-insensitive "KERBEROS", including null, falls back to
     * userid/password. Kerberos setup runs here, so an unsupported JRE or a failed login-file
     * write makes the constructor throw RQMProtocolException.
     */
    protected JFSHttpsClient(String protocol, String host, int port, String path, 
    					String authType, String kerberosConfigPath) 
    		throws MalformedURLException, GeneralSecurityException, RQMProtocolException {
    	
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        serverURL = new URL(this.protocol, this.host, this.port, "/");
    	
    	this.path = path;
    	this.kerberosConfigPath = kerberosConfigPath;
    	if(authType != null && authType.toUpperCase().equals(KERBEROS)) {  // Kerberos authentication.
    		_authenticationType = AuthenticationType.KERBEROSSPNEGO;
        	Logger.Log.info("Using kerberos to authenticate.");
        	initializeKerberos();
    	} else {    // Userid password authentication.
    		_authenticationType = AuthenticationType.USERIDPASSWD;
        	Logger.Log.info("Using userid/password to authenticate.");
    	}
    }

    /**
     * Initialize Kerberos properties on the system.
     */
    private void initializeKerberos() throws RQMProtocolException {
    	
        // JRE specific actions.
    	executeJREVersionSpecificActions();
    	
    	// Get the path of the JAAS login module file.
    	String loginConfigPath = getLoginFilePath();
    	
    	// Set the kerberos properties on the machine.
    	setKerberosProperties(loginConfigPath, kerberosConfigPath);
    }
    
    
    /**
     * Set the kerberos system properties.
     * 
     * @param loginConfigPath - The JAAS login module file path.
     * @param kerberosConfigPath - Kerberos configuration (krb5.conf) file path, if provided.
     */
    private void setKerberosProperties(String loginConfigPath, String kerberosConfigPath) {
    	
    	// Set JAAS login as a system property.
    	System.setProperty(JAAS_LOGIN_MODULE_PROP, loginConfigPath);   
    	
        // Configure kerberos config file if provided by the user.
    	if(kerberosConfigPath != null) {
    		// When no path is given, the property is left untouched, so any krb5.conf location set
    		// earlier stays in force.
    		System.setProperty(KERBEROS_CONFIG_PROP, kerberosConfigPath);  // Set krb5.conf file path.
    	}
    	
    	// Set to false to create a system context if none exists.     	
    	System.setProperty(SUBJECT_CREDS_ONLY_PROP, String.valueOf(false)); 
    }
    
    
    /**
     * JRE Specific actions for Kerberos.
     */
    private void executeJREVersionSpecificActions() throws RQMProtocolException {
    	
    	// Matched by substring, e.g. "oracle corporation" contains "oracle" and selects the
    	// Sun/Oracle JAAS text.
    	if(JAVA_VENDOR.contains(SUN_JRE) || JAVA_VENDOR.contains(ORACLE_JRE)) {  // Sun JRE.
    		SPNEGO_CONFIG_FILE_CONTENT = SPNEGO_CONFIG_FILE_SUN;
    		
    	} else if(JAVA_VENDOR.contains(IBM_JRE)) { // IBM JRE
    		SPNEGO_CONFIG_FILE_CONTENT = SPNEGO_CONFIG_FILE_IBM;
    		
    	} else {  // Unsupported JRE vendor.
            // Status 500 is reported because no JAAS text exists for any other vendor; being
            // thrown from the constructor, it prevents a Kerberos instance from being created.
            throw new RQMProtocolException("Kerberos is supported on IBM or Oracle JRE.", HttpStatus.SC_INTERNAL_SERVER_ERROR, null);        		
    	}
    }
    
    
    /**
     * Create or get JAAS login module file path for JRE specific kerberos configuration.
     */
    private String getLoginFilePath() throws RQMProtocolException {
    	
    	// Get the file path if it was already set in the system property.
    	String loginConfigPath = System.getProperty(JAAS_LOGIN_MODULE_PROP);
		// There are three cases: an existing file named by the property is reused unchanged, a
		// missing named file is created and filled, and with no property a temporary file is made
		// that the JVM deletes on exit.
		FileOutputStream faosLoginConfig = null;

    	try {
    		File loginConfig = null;
    		if(loginConfigPath != null) {
        		loginConfig = new File(loginConfigPath);
    			// createNewFile returns false when the file already exists, so a login file set up
    			// beforehand is kept as it is.
    			if(!loginConfig.createNewFile()) return loginConfigPath;   
    		} else {
    			loginConfig = File.createTempFile("login", ".conf");
    			loginConfig.deleteOnExit();    		
    		}
    		// The absolute path is returned, and initializeKerberos then sets it as the JAAS login
    		// property.
    		loginConfigPath = loginConfig.getAbsolutePath();
    		faosLoginConfig = new FileOutputStream(loginConfig);
    		
    		// Needs SPNEGO_CONFIG_FILE_CONTENT to be non-null, which holds because
    		// initializeKerberos picks the vendor text first.
    		faosLoginConfig.write(SPNEGO_CONFIG_FILE_CONTENT.getBytes("UTF-8"));

    	} catch(IOException e) {
            Logger.Log.error("Unable to create 'login.conf' file for kerberos.");
            // Any IOException from creating or writing the file becomes an RQMProtocolException
            // with status 500.
            throw new RQMProtocolException("Unable to create 'login.conf' file for kerberos.", HttpStatus.SC_INTERNAL_SERVER_ERROR, null);   		
    	
    	} finally {
    		
    		// The stream is closed in finally, so it is closed on both success and failure; a
    		// failed close is also reported as status 500.
    		if(faosLoginConfig != null) {
    			try {
					faosLoginConfig.close();
				} catch(IOException exp) {
		            Logger.Log.error("Unable to close 'login.conf' file for kerberos." + exp.getMessage());
		            throw new RQMProtocolException("Unable to close 'login.conf' file for kerberos.", HttpStatus.SC_INTERNAL_SERVER_ERROR, null);
				}
    		}
    	}
    	
    	return loginConfigPath;
    }
    

    
    /**
     * Create connection manager for multi-threaded support.
     */
    private PoolingHttpClientConnectionManager getConnectionManager()
    	    throws GeneralSecurityException, IOException {

		// "http" uses plain sockets. "https" uses the system SSL factory, which takes its keystore
		// and truststore from the standard javax.net.ssl system properties.
		Registry<ConnectionSocketFactory> registry = 
    		RegistryBuilder.<ConnectionSocketFactory>create()
    			.register("http",  new PlainConnectionSocketFactory())
    	        .register("https", SSLConnectionSocketFactory.getSystemSocketFactory())
                .build();
       
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
        
        // SoLinger -1 leaves linger off, and TcpNoDelay turns off Nagle's algorithm so small
        // requests are sent at once.
        SocketConfig socketConfig = SocketConfig.custom()
        		.setSoLinger(-1)
        		.setTcpNoDelay(true)
        		.build();
        cm.setDefaultSocketConfig(socketConfig);
        
        // Each pooled connection gets an 8192-byte I/O buffer.
        ConnectionConfig connectionConfig = ConnectionConfig.custom()
        		.setBufferSize(8192)
        		.build();
        cm.setDefaultConnectionConfig(connectionConfig);
        
        // The pool defaults to 10 connections, and the MAX_ADAPTER_CONNECTIONS environment
        // variable overrides it, e.g. "25" gives 25. A non-numeric value makes parseInt throw;
        // buildHttpClient catches this, logs it and builds without this pool.
        int maxConnections = 10;
        String MAX_ADAPTER_CONNECTIONS = System.getenv("MAX_ADAPTER_CONNECTIONS");
        if (MAX_ADAPTER_CONNECTIONS != null) {
        	maxConnections = Integer.parseInt(MAX_ADAPTER_CONNECTIONS);
        }
        
        Logger.Log.debug("JFSHttpsClient: Max connections set to - "+maxConnections);
        // With the per-route and total limits equal, requests to one host can use the whole pool.
        cm.setDefaultMaxPerRoute(maxConnections);
        cm.setMaxTotal(maxConnections);
        
        return cm;
    }

    /**
     * Returns the shared client, building it on first call; the local copy avoids a second
     * volatile read once the client exists.
     */
    private CloseableHttpClient getHttpClient() {
    	
        CloseableHttpClient result = _httpClient;
        
        if (result == null) {
            synchronized (this) {
                result = _httpClient;
                if (result == null) {
                	result = _httpClient =  buildHttpClient();
                }
            }
        }
        
        return result;
    }
 
    /**
     * Assembles the client from the current authentication type, _proxy and the shared credentials
     * provider; getHttpClient calls it only once per instance.
     */
    private CloseableHttpClient buildHttpClient() {
        
    	HttpClientBuilder builder = HttpClients.custom();

    	// Set the connection manager to support multi-threading.
    	try {
	    	PoolingHttpClientConnectionManager cm = getConnectionManager();
	    	builder.setConnectionManager(cm);
    	} catch(Exception e) {
            // The failure is only logged, so the builder falls back to its own default connection
            // manager.
            Logger.Log.error("Exception while creating connection manager: " + e);
    	}
    	
    	// Configure Authentication schemes. 
    	RegistryBuilder<AuthSchemeProvider> authSchemeRegistryBuilder = RegistryBuilder.<AuthSchemeProvider>create();
    	switch(_authenticationType) {
    	case USERIDPASSWD: 
            // Basic credentials are encoded as UTF-8, so user names and passwords outside ASCII
            // are sent intact.
            authSchemeRegistryBuilder.register(AuthSchemes.BASIC, new BasicSchemeFactory(Charset.forName("UTF-8")));
 
            String cookiePolicy = System.getenv("RQM_CLIENT_COOKIE_POLICY");
            if ( cookiePolicy == null ) {
            	cookiePolicy =  CookieSpecs.DEFAULT;
            }
            
            // The second BestMatchSpecFactory argument is oneHeader=true, which sends all cookies
            // in one Cookie header; the request config below selects "oneheader-best-match".
            Registry<CookieSpecProvider> r = RegistryBuilder.<CookieSpecProvider>create()
                            .register("best-match", new BestMatchSpecFactory(null, true))
                            .register("oneheader-best-match", new BestMatchSpecFactory(null, true))
                            .build();

            RequestConfig requestConfig = RequestConfig.custom()
                    .setCookieSpec("oneheader-best-match")
                    .build();
            builder.setDefaultRequestConfig(requestConfig);
            builder.setDefaultCookieSpecRegistry(r);

            break;
    	case KERBEROSSPNEGO:
            // Only SPNEGO is registered, so in Kerberos mode the client does not answer Basic
            // challenges.
            authSchemeRegistryBuilder.register(AuthSchemes.SPNEGO, new WindowsNegotiateSchemeFactory(null));
            break;
    	}
    	Lookup<AuthSchemeProvider> authSchemeRegistry = authSchemeRegistryBuilder.build();
    	builder.setDefaultAuthSchemeRegistry( authSchemeRegistry );

        // Use proxy server to route the request base on the proxy host.
    	if(_proxy != null) {
            // When a proxy is set, every request, including login and redirect requests, is routed
            // through it.
            Logger.Log.debug("Using proxy server to route the request.");
    		DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(_proxy);
    		builder.setRoutePlanner(routePlanner);
    	}

    	// Set the credentials provider for the current authentication type.
    	builder.setDefaultCredentialsProvider(getCredsProvider());
    	// executeMethod adds the spnego-enabled suffix only to requests that set their own
    	// User-Agent; this default already contains it.
    	builder.setUserAgent(JAZZ_NATIVE_CLIENT); 
    	
    	return builder.build();
    }
    
    /**
     * Returns the shared provider, creating it under the same double-checked locking.
     * Userid/password mode uses an in-memory store that login fills later; Kerberos mode wraps the
     * system default provider in the Windows provider.
     */
    private CredentialsProvider getCredsProvider() {
        CredentialsProvider result = _credsProvider;
        if (result == null) {
            synchronized (this) {
                result = _credsProvider;
                if (result == null) {
                	switch(_authenticationType) {
                	case USERIDPASSWD:
                		result = _credsProvider = new BasicCredentialsProvider(); 
                		break;
                	case KERBEROSSPNEGO:
                		result = _credsProvider = new WindowsCredentialsProvider(new SystemDefaultCredentialsProvider());
                		break;
                	}
                }
            }
        }
        return result;
    }
    
    /**
     * Log in again using the previously supplied credentials.
     * 
     * @return
     * @throws IOException
     */
    public int relogin() throws IOException {
    	// Sends the credentials saved by the last login call again; before any login, both are
    	// null.
    	return login(username, password);
    }
    
    /**
     * login to the server.
     * @param user
     * @param password
     * @return
     * @throws IOException
     */
    public int login(String user, String password) throws IOException {
    	// Saved before the attempt, so relogin can repeat it even if this attempt fails.
    	username = user;
    	this.password = password;
    	
    	// Each enum value replaces -1 with the status returned by the matching login routine.
    	int returnCode = -1;
    	switch(_authenticationType) {
    	case USERIDPASSWD:
    		returnCode = basicLogin();    	
    		break;    		
    	case KERBEROSSPNEGO:
    		returnCode = kerberosLogin();
    		break;
    	}
    	
    	return returnCode;
    }
    
    private int kerberosLogin() throws IOException {
    	
        int responseCode = -1;
        // A single GET to a protected service. The client performs the SPNEGO exchange itself when
        // challenged, and the final status is this request's own.
        HttpGet get = new HttpGet(serverURL.toString() + path + "/service/com.ibm.team.repository.service.internal.webuiInitializer.IWebUIInitializerRestService/initializationData");
		
		try {
			HttpResponse response = executeMethod(get);
			responseCode = response.getStatusLine().getStatusCode();
            Header authHeader = response.getFirstHeader("X-com-ibm-team-repository-web-auth-msg");
            // A 200 can still mean no login, so the status becomes 401 when the auth-msg header
            // says "authrequired" or "authfailed", e.g. 200 with "authrequired" returns 401.
            if ( authHeader != null && (AUTH_HEADER_VAL_REQ.equals(authHeader.getValue()) || AUTH_HEADER_VAL_FAIL.equals(authHeader.getValue())) ) {
            	responseCode = HttpStatus.SC_UNAUTHORIZED;
            	Logger.Log.error("Unable to login to the server using kerberos.");
            }
		} finally {
            // Returns the pooled connection; the response body is not read.
            get.releaseConnection();
		}
		
		return responseCode;
    }
    
    /**
     * An instance field that is set true on the first Basic challenge and never reset, so later
     * logins on this instance skip the form post.
     */
    private boolean usingBasicAuth = false; 
    /**
     * Runs in four steps. It touches a protected URL, asks for the identity (answering a Basic
     * challenge if one comes), posts the login form when Basic was not used, and finally calls a
     * service whose status becomes the result.
     */
    private int basicLogin()  throws IOException {
               
		// Try to execute a method that is protected
		HttpGet get = new HttpGet(serverURL.toString() + path + "/auth/authrequired");
        
        int responseCode;
        String body;
        Header location;
        Header jazz_auth_uri;
        try {
            HttpResponse response = executeMethod(get);
            responseCode = response.getStatusLine().getStatusCode();
            
            location = response.getFirstHeader("Location");
            // When present, this header gives the URL the form post is sent to.
            jazz_auth_uri = response.getFirstHeader("X-com-ibm-team-repository-web-auth-uri");
        }
        finally {
            get.releaseConnection();
        }
		
        // handle redirects
        followRedirects(location, responseCode);

		HttpGet get2 = new HttpGet(serverURL.toString() + path + "/authenticated/identity");
        try {
            HttpResponse response2 = executeMethod(get2);
            responseCode = response2.getStatusLine().getStatusCode();
    		
            // handle Basic auth vs form based
            if ( responseCode == HttpStatus.SC_UNAUTHORIZED ) {
            	Header wwwAuthHeader = response2.getFirstHeader(WWW_AUTHENTICATE_HEADER);
            	// Basic is detected when WWW-Authenticate starts with "basic realm" in any case,
            	// e.g. 'Basic realm="jazz"' gives index 0.
            	if ( wwwAuthHeader != null && wwwAuthHeader.getValue().toLowerCase(Locale.ENGLISH).indexOf("basic realm") == 0 ) {
            		usingBasicAuth = true;
            		// Credentials are scoped to this host and port, and a new request is then sent
            		// so the client can answer the Basic challenge with them.
            		getCredsProvider().setCredentials(new AuthScope(host, port), new UsernamePasswordCredentials(username, password));
        			get2.releaseConnection();
        			
        			get2 = new HttpGet(serverURL.toString() + path + "/authenticated/identity");

        			response2 = executeMethod(get2);
        			responseCode = response2.getStatusLine().getStatusCode();
                    // Only 200 and 302 count as success; for any other status the body is read
                    // only to log it.
                    if (responseCode != HttpStatus.SC_OK && responseCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                        body = "";
                        try {
	                        HttpEntity entity = response2.getEntity();
	                        body = EntityUtils.toString(entity);
	                        get2.releaseConnection();
                        }
                        catch (Exception e) {
                            // Don't bother us if we failed to grab the body for the exception log
                        }
                        Logger.Log.error("login error (response code) - " + responseCode + "\nResponse Body: " + body);
                    }
            	}
            }
    		
            location = response2.getFirstHeader("Location");
        }
        finally {
            get2.releaseConnection();
        }
        
		// handle redirects
        followRedirects(location, responseCode);
		// Form login runs when no Basic challenge was seen.
		if (!usingBasicAuth) {

			// Build form url if not found already
			HttpPost post = null;
			// Without an advertised URI, the form is posted to the container's standard
			// "/j_security_check" under path.
			if ( jazz_auth_uri == null ) { 
				post = new HttpPost(serverURL.toString() + path + "/j_security_check");
			} else {
				String auth_uri = jazz_auth_uri.getValue();
	        	post = new HttpPost(auth_uri);
			}
	    	
			// Standard j_username/j_password fields, sent URL-encoded in UTF-8.
			ArrayList<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>(2);
			postParameters.add(new BasicNameValuePair("j_username", username));
			postParameters.add(new BasicNameValuePair("j_password", password));
	        
			post.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
			post.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
	
			try {
                HttpResponse postResponse = executeMethod(post);
                responseCode = postResponse.getStatusLine().getStatusCode();
    			
                // Check for failed auth in the response header and redirected location
                Header authHeader = postResponse.getFirstHeader("X-com-ibm-team-repository-web-auth-msg");
                // An "authfailed" header, or a Location containing "authfailed", ends the login at
                // once with 401; the finally block still releases the connection.
                if ( authHeader != null && AUTH_HEADER_VAL_FAIL.equals(authHeader.getValue()) ) {
            		return HttpStatus.SC_UNAUTHORIZED;
                }

                location = postResponse.getFirstHeader("Location");
                if ( location != null && location.getValue().indexOf(AUTH_HEADER_VAL_FAIL) >= 0) {
            		return HttpStatus.SC_UNAUTHORIZED;
                }

                // Any other status is logged but does not stop the login, so the final service
                // call still decides the result.
                if (responseCode != HttpStatus.SC_OK && responseCode != HttpStatus.SC_MOVED_TEMPORARILY) {
                    body = "";
                    try {
                        HttpEntity entity = postResponse.getEntity();
                        body = EntityUtils.toString(entity);
                        post.releaseConnection();
                    }
                    catch (Exception e) {
                        // Don't bother us if we failed to grab the body for the exception log
                    }
                    Logger.Log.error("login error (response code) - " + responseCode + "\nResponse Body: " + body);
                } else {
                    location = postResponse.getFirstHeader("Location");

                    // Consume the stream
                    post.releaseConnection();
    			
                    // A successful form post usually redirects, and the chain is followed so the
                    // session cookie is settled.
                    followRedirects(location, responseCode);
                }
            }
            finally {
            	post.releaseConnection();
            }
        }
        
        // check again for auth by doing a service call
        HttpGet get3 = new HttpGet(serverURL.toString() + path + "/service/com.ibm.team.repository.service.internal.webuiInitializer.IWebUIInitializerRestService/initializationData");
        try {
            // The returned value is this request's own status. followRedirects gets a copy of
            // responseCode, so a redirect chain is walked but a 302 is still what login reports.
            HttpResponse response3 = executeMethod(get3);
            responseCode = response3.getStatusLine().getStatusCode();
            location = response3.getFirstHeader("Location");
        }
        finally {
            get3.releaseConnection();
        }
        followRedirects(location, responseCode);

        return responseCode;
    }
    
    private void followRedirects(Header location, int responseCode) throws IOException {
        // Only 302 responses that carry a Location are followed; any other status, or a missing
        // header, ends the loop.
        while (location != null && responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
        	HttpGet get3 = new HttpGet(location.getValue());
            try {
	            final HttpResponse response = executeMethod(get3);
	            responseCode = response.getStatusLine().getStatusCode();
	            // Log any non-OK response met while following the redirect chain
	            if (responseCode != HttpStatus.SC_OK) {
	                // Non-200 steps are only logged at debug level and do not stop the walk.
	                Logger.Log.debug("after login, attempt to access init data returned: " + responseCode + " for location: " + location);
	            }
	            location = response.getFirstHeader("Location");
            }
            finally {
            	get3.releaseConnection();
            }
        }
    }
    	
	/**
	 * If the request already has a User-Agent, " spnego-enabled" is appended, e.g. "Tool/1.0"
	 * becomes "Tool/1.0 spnego-enabled"; running the same request object again appends the suffix
	 * again.
	 */
	public HttpResponse executeMethod(final HttpRequestBase method) throws IOException {
		
		// Pass the spnego-enabled user-agent value.
		Header userAgent = method.getFirstHeader("User-Agent");
		if(userAgent != null) {
			String jazzAgent = userAgent.getValue();
			jazzAgent = jazzAgent + SPNEGO_ENABLED;
			method.setHeader("User-Agent", jazzAgent);
		}
		
		// The first call builds the shared client, fixing the proxy route and auth schemes from
		// then on.
		return getHttpClient().execute(method);
	}

    
	/**
	 * Set proxy server settings. 
	 * @param proxy
	 * @param proxyPort
	 * @param proxyUser
	 * @param proxyPwd
	 */
	public void setProxySettings(String proxy, String proxyPort, String proxyUser, String proxyPwd) {
		
		// Must run before the first request for the proxy route to be used, because the client
		// reads _proxy only once, when it is built.
		this.proxy = proxy;
		this.proxyPort = proxyPort;
		this.proxyUser = proxyUser;
		this.proxyPwd = proxyPwd;
		
		setProxyCredentials();
	}
	
	/**
	 * Set the proxy credentials.
	 */
	private void setProxyCredentials() {
		
		// A proxy is used only when both host and port are given; a non-numeric port makes
		// parseInt throw NumberFormatException to the caller.
		if(proxy != null && proxyPort != null) {
			_proxy = new HttpHost(proxy, Integer.parseInt(proxyPort));
			if(proxyUser != null && proxyPwd != null) {
		    	// Proxy credentials are scoped to the proxy host only and go into the same
		    	// provider that holds the server credentials.
		    	getCredsProvider().setCredentials(new AuthScope(_proxy), new UsernamePasswordCredentials(proxyUser, proxyPwd));
			}
		}		
	}
}
