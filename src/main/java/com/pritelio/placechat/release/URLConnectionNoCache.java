/*
 * Bare URL connection: each construction sets the shared default caching flag to false, and
 * connect does nothing.
 */
package com.pritelio.placechat.release;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionNoCache extends URLConnection {

	public URLConnectionNoCache(URL url) {
		super(url);
		setDefaultUseCaches(false);
	}

	@Override
	public void connect() throws IOException {
	}

}
