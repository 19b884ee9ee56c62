/*
 * Returns true at the first interface that is up and not loopback, with no check that it reaches
 * anything. An empty or null enumeration, or a SocketException, gives false.
 */
package com.mivorio.dev524178.app577333;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether any network is up. It needs no Context: it asks the interfaces themselves.
 */
public class NetworkChecker {

	public static boolean isAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException e)
		{
		}
		return false;
	}
}
