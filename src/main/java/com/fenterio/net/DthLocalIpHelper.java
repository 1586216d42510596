package com.fenterio.net;

public class DthLocalIpHelper
{
	static String getLocalIp()
	{
		return "";
	}
	
	static String getLocalIp6()
	{
		return "";
	}
}
