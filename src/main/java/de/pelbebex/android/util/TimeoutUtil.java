/*
 * Sets the connect timeout on Spring's HttpComponents or Simple client request factories.
 */
package de.pelbebex.android.util;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class TimeoutUtil {

    /**
     * 30 seconds, given in milliseconds.
     */
    public static final int TIMEOUT = 30 * 1000;

    /**
     * Only the connect timeout is set, not the read timeout. Factories of any other type, and
     * null, are left unchanged.
     */
    public static void setTimeout(final ClientHttpRequestFactory factory, final int timeout) {
        if (factory instanceof HttpComponentsClientHttpRequestFactory) {
            final HttpComponentsClientHttpRequestFactory requestFactory = (HttpComponentsClientHttpRequestFactory) factory;
            requestFactory.setConnectTimeout(timeout);
        } else if (factory instanceof SimpleClientHttpRequestFactory) {
            final SimpleClientHttpRequestFactory requestFactory = (SimpleClientHttpRequestFactory) factory;
            requestFactory.setConnectTimeout(timeout);
        }
    }

}
