package com.zenlador.network;

/**
 * Makes the network connections of the platform the code runs on.
 */
public abstract class NetworkFactory {
	public abstract DatagramConnection createDatagramConnection();
}
