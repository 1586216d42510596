// Stand-in for MyCard's payment SDK: the device's id (its ANDROID_ID).
package tw.com.mycard.paymentsdk.baseLib;

import android.content.Context;
import android.provider.Settings;

public class DeviceInformation
{
	private final Context context;

	public DeviceInformation(Context context)
	{
		this.context = context;
	}

	public String getDeviceID()
	{
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
