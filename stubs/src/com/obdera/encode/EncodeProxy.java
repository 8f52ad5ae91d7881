package com.obdera.encode;

import android.content.Context;

/**
 * Stand-in for the maker's local decrypting stream proxy (com.obdera.encode, native, not served by
 * any registry). The real one serves http://127.0.0.1:11211/ssec/... decrypted from the origin's
 * /sec/...; this one keeps the settings and opens no port, so a play through the proxy fails and
 * AvPlayerUi falls back to playing the address itself.
 */
public class EncodeProxy {
	private boolean proxyMode;
	private String host;
	private boolean started;

	public EncodeProxy(Context context) {
	}

	public void setProxyMode(boolean proxyMode) {
		this.proxyMode = proxyMode;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}
}
