// Stand-in for Google Play services app indexing's AppIndex (not served by any registry): start/end do nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

	public static final Api API = new Api();

	public static final class AppIndexApi {
		/**
		 * Returns nothing here, while the real AppIndexApi start gives a pending result.
		 */
		public static void start(GoogleApiClient client, Action action) {
		}

		public static void end(GoogleApiClient client, Action action) {
		}
	}
}
