package de.obviza.v2.util;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.lang.StringUtils;

/**
 * Applies the JVM's proxy setting (system properties http.proxyHost, http.proxyPort) to an HTTP client.
 */
public class ProxyConfigurator {

	public static void setProxyForApacheCommonsLib(HttpClient client) {
		String host = System.getProperty("http.proxyHost");
		if (StringUtils.isNotBlank(host)) {
			client.getHostConfiguration().setProxy(host, Integer.getInteger("http.proxyPort", 80));
		}
	}
}
