package com.ibm.rqm.integration.client.clientlib;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Example: logs in to a server and fetches the identity of the logged-in user through the session.
 * Usage: LoginExample protocol host port contextRoot user password
 */
public class LoginExample extends JFSHttpsClient {

	LoginExample(String protocol, String host, int port, String path) throws Exception {
		super(protocol, host, port, path);
	}

	public static void main(String[] args) throws Exception {
		LoginExample client = new LoginExample(args[0], args[1], Integer.parseInt(args[2]), args[3]);
		System.out.println("login: " + client.login(args[4], args[5]));

		HttpGet get = new HttpGet(client.serverURL + args[3] + "/authenticated/identity");
		try {
			HttpResponse response = client.executeMethod(get);
			System.out.println("identity: " + response.getStatusLine().getStatusCode() + " " + EntityUtils.toString(response.getEntity()));
		} finally {
			get.releaseConnection();
		}
	}
}
