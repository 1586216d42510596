/*
 * finds one local IPv4 or IPv6 address as text, with both public methods sharing a single
 * interface scan that filters by address class.
 */
package com.fenterio.net;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class DthLocalIpHelper
{
	static String getLocalIp()
	{
		return getLocalAddress(Inet4Address.class);
	}
	
	static String getLocalIp6()
	{
		return getLocalAddress(Inet6Address.class);
	}
	
	// first address of that type on the device's interfaces, loopback and link-local left out; "" when none
	private static String getLocalAddress(Class<? extends InetAddress> type)
	{
		try
		{
			// interfaces and addresses are checked in the order the platform lists them, so the
			// first match decides the result.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				for (InetAddress address : Collections.list(ni.getInetAddresses()))
				{
					if (type.isInstance(address) && !address.isLoopbackAddress() && !address.isLinkLocalAddress())
					{
						return address.getHostAddress();
					}
				}
			}
		}
		catch (SocketException e)
		{
			// a failed lookup is only printed, so callers get the same "" as when nothing matches.
			e.printStackTrace();
		}
		return "";
	}
}
