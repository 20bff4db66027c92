/*
 * Contract for a listening socket: open binds a port, and acceptConnection yields each client as a
 * SocketConnection.
 */
package com.zenlador.network;

import java.io.IOException;

public interface SocketServerConnection {

    public void open(int port) throws IOException;

    public void close() throws IOException;

    public SocketConnection acceptConnection() throws IOException;
}
