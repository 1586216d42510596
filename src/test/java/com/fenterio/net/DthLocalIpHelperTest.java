/*
 * Compares the helper's IPv4 and IPv6 answers with the machine's own interface addresses, read
 * through NetworkInterface. Loopback and link-local addresses are left out of that list. The test
 * passes on hosts with or without addresses of each kind: where a kind has none, the helper must
 * return an empty string.
 */
package com.fenterio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DthLocalIpHelperTest
{
	/** this machine's addresses of that type, loopback and link-local left out. */
	private static List<String> addresses(Class<?> type) throws Exception
	{
		List<String> found = new ArrayList<>();
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
		{
			for (InetAddress address : Collections.list(ni.getInetAddresses()))
			{
				// isInstance filters by address family, so one walk over the interfaces serves
				// both IPv4 and IPv6.
				if (type.isInstance(address) && !address.isLoopbackAddress() && !address.isLinkLocalAddress())
				{
					found.add(address.getHostAddress());
				}
			}
		}
		return found;
	}

	@Test
	public void localAddressesAreTheDevicesOwn() throws Exception
	{
		List<String> v4 = addresses(Inet4Address.class);
		List<String> v6 = addresses(Inet6Address.class);
		String ip = DthLocalIpHelper.getLocalIp();
		String ip6 = DthLocalIpHelper.getLocalIp6();
		// With no address of the kind the answer must be empty; otherwise it must be one of the
		// listed addresses.
		assertTrue(ip, v4.isEmpty() ? ip.isEmpty() : v4.contains(ip));
		assertTrue(ip6, v6.isEmpty() ? ip6.isEmpty() : v6.contains(ip6));
		assertEquals(ip.isEmpty(), v4.isEmpty());
	}
}
