// Stand-in for Google Play services' advertising id client, which only works against the Play
// services app on a device. Plain: one random id for the device.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	private static final String DEVICE_ID = UUID.randomUUID().toString();

	/**
	 * Never blocks or throws, even on the main thread, where the real client throws
	 * IllegalStateException.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException,
			GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		return new Info(DEVICE_ID);
	}

	public static class Info {
		private final String mId;

		Info(String id) {
			mId = id;
		}

		public String getId() {
			return mId;
		}
	}
}
