// Stand-in for Google Play services' advertising id client (an ad service: not rebuilt).
// Play services are there only when the package com.google.android.gms is installed on the device;
// then it gives one id, made once and kept.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	private static String id = null;

	public static synchronized Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
	{
		try
		{
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new GooglePlayServicesNotAvailableException(1);
		}
		if (id == null)
		{
			id = UUID.randomUUID().toString();
		}
		return new Info(id);
	}

	public static final class Info
	{
		private final String id;

		Info(String id)
		{
			this.id = id;
		}

		public String getId()
		{
			return id;
		}
	}
}
