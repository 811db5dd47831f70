package de.obviza.v2.util;

import java.net.ProxySelector;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpParams;

/**
 * HTTP client that goes through the proxy the JVM is set to use (system properties http(s).proxyHost etc.).
 */
@SuppressWarnings("deprecation")
public class CustomHttpClient extends DefaultHttpClient {

	public CustomHttpClient(HttpParams params) {
		super(params);
		setRoutePlanner(new ProxySelectorRoutePlanner(getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
	}
}
