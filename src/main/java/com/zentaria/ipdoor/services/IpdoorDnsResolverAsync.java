/*
 * Resolves a host name on a separate thread and waits at most the given timeout in milliseconds.
 * When the resolver has produced no address by then, getByName throws UnknownHostException; the
 * resolving thread is not stopped and may finish later.
 */
package com.zentaria.ipdoor.services;

import java.net.InetAddress;
import java.net.UnknownHostException;

class IpdoorDnsResolverAsync {
	IpdoorDnsResolver resolver;
	int tout;
 
	IpdoorDnsResolverAsync(String a, int t)
	{
		tout = t;
		resolver = new IpdoorDnsResolver(a);
	}
	
	InetAddress getByName() throws UnknownHostException
	{
		Thread t = new Thread(resolver);
		t.start();
		try
		{
			t.join(tout);
		} 
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		final InetAddress inetAddr = resolver.get();
		if (inetAddr == null)
			throw new UnknownHostException();
		return inetAddr;
	}
}
