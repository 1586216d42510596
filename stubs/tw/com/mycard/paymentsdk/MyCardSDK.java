// Stand-in for MyCard's payment SDK (a billing service: not rebuilt): starts MyCard's pay screen for
// result. The screen itself is MyCard's; its answer comes back under Config.PaySDK_Result.
package tw.com.mycard.paymentsdk;

import android.app.Activity;
import android.content.Intent;

import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardSDK
{
	private final Activity activity;

	public MyCardSDK(Activity activity)
	{
		this.activity = activity;
	}

	public void StartPayActivityForResult(boolean sandbox, String authCode)
	{
		Intent pay = new Intent("tw.com.mycard.paymentsdk.PAY").putExtra("sandbox", sandbox).putExtra("authCode", authCode);
		activity.startActivityForResult(pay, Config.PaySDK_RequestCode);
	}
}
