/*
 * Exercises JFSHttpsClient's form and Basic login, reuse of the session after login, relogin,
 * login through an authenticating proxy and the Kerberos vendor check. The tests run against two
 * in-process AuthServerStub servers that share one user table, one asking for form login and one
 * for Basic.
 */
package com.ibm.rqm.integration.client.clientlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.AuthServerStub;

public class JFSHttpsClientTest {

	/**
	 * The non-ASCII pair checks that form credentials arrive as UTF-8, and proxyuser is what the
	 * stub accepts in Proxy-Authorization, since it checks proxy credentials against this same
	 * table.
	 */
	private static final Map<String, String> USERS = Map.of("alice", "secret", "proxyuser", "proxypwd", "joão", "señha");
	private static AuthServerStub formServer;
	private static AuthServerStub basicServer;

	@BeforeClass
	public static void startServers() throws Exception {
		// Port 0 lets each server take a free port; both are started once and shared by every test
		// in the class.
		formServer = new AuthServerStub(0, "jts", USERS, false);
		basicServer = new AuthServerStub(0, "jts", USERS, true);
	}

	@AfterClass
	public static void stopServers() {
		formServer.stop();
		basicServer.stop();
	}

	private static JFSHttpsClient client(AuthServerStub server) throws Exception {
		return new JFSHttpsClient("http", "localhost", server.getPort(), "jts");
	}

	@Test
	public void formLoginAcceptsOnlyTheRightPassword() throws Exception {
		assertEquals(200, client(formServer).login("alice", "secret"));
		assertEquals(401, client(formServer).login("alice", "wrong"));
	}

	@Test
	public void formLoginSendsNonAsciiCredentialsAsUtf8() throws Exception {
		assertEquals(200, client(formServer).login("joão", "señha"));
	}

	@Test
	public void basicLoginAcceptsOnlyTheRightPassword() throws Exception {
		assertEquals(200, client(basicServer).login("alice", "secret"));
		assertEquals(401, client(basicServer).login("alice", "wrong"));
	}

	@Test
	public void requestsAfterLoginUseTheSession() throws Exception {
		JFSHttpsClient client = client(formServer);
		client.login("alice", "secret");
		// The stub matches the path /jts/authenticated/identity exactly, so this passes only if
		// serverURL ends with a slash.
		HttpGet get = new HttpGet(client.serverURL + "jts/authenticated/identity");
		try {
			HttpResponse response = client.executeMethod(get);
			assertEquals(200, response.getStatusLine().getStatusCode());
			assertEquals("alice", EntityUtils.toString(response.getEntity()));
		} finally {
			// Frees the connection even when an assertion above fails.
			get.releaseConnection();
		}
	}

	@Test
	public void reloginUsesTheLastCredentials() throws Exception {
		JFSHttpsClient client = client(formServer);
		client.login("alice", "secret");
		assertEquals(200, client.relogin());
	}

	@Test
	public void loginThroughAnAuthenticatingProxy() throws Exception {
		// server.invalid cannot resolve, so login can succeed only if the client sends its
		// requests to the proxy on localhost, where the stub first demands Basic proxy
		// credentials.
		JFSHttpsClient client = new JFSHttpsClient("http", "server.invalid", formServer.getPort(), "jts");
		client.setProxySettings("localhost", String.valueOf(formServer.getPort()), "proxyuser", "proxypwd");
		assertEquals(200, client.login("alice", "secret"));
	}

	@Test
	public void kerberosIsRejectedOnOtherJREs() throws Exception {
		String vendor = System.getProperty("java.vendor").toLowerCase();
		// Skipped on Sun, Oracle or IBM JREs; on any other JRE the constructor must throw
		// RQMProtocolException with exactly the message below.
		Assume.assumeFalse(vendor.contains("sun") || vendor.contains("oracle") || vendor.contains("ibm"));
		try {
			new JFSHttpsClient("http", "localhost", formServer.getPort(), "jts", "kerberos", null);
			fail("Kerberos accepted on " + vendor);
		} catch (RQMProtocolException e) {
			assertEquals("Kerberos is supported on IBM or Oracle JRE.", e.getMessage());
		}
	}
}
