// Stand-in for Google Play services' GoogleApiClient (not served by any registry): connect/disconnect only flip a flag.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

	private boolean connected;

	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}

	public static final class Builder {
		public Builder(Context context) {
		}

		/**
		 * The API is dropped here, while the real builder registers it with the client.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient();
		}
	}
}
