package com.zentaria.ipdoor.services;

/**
 * The HTTP server that IpdoorHTTPD extends: NanoHTTPD 2.1.1 under the name this package uses.
 */
public abstract class NanoHTTPD extends fi.iki.elonen.NanoHTTPD {
	public NanoHTTPD(int port) {
		super(port);
	}
}
