// Stand-in for MyCard's payment SDK: the pay screen's request code and the key of its result.
package tw.com.mycard.paymentsdk.baseLib;

public class Config
{
	public static final int PaySDK_RequestCode = 9999;
	public static final String PaySDK_Result = "PaySDK_Result";
}
