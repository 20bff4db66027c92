/*
 * Contract for a stream socket client: open connects to a remote host and port. After that, the
 * streams, the read timeout and both endpoint addresses are available until close.
 */
package com.zenlador.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SocketConnection {

    public void open(String remoteAddr, int remotePort) throws IOException;

    public void close() throws IOException;

    public OutputStream getOutputStream() throws IOException;
    public InputStream getInputStream() throws IOException;

    public void setSoTimeout(int timeout) throws IOException;
    public int getSoTimeout() throws IOException;

    public String getLocalAddress()  throws IOException;
    public int getLocalPort()  throws IOException;
    
    public String getRemoteAddress()  throws IOException;
    public int getRemotePort()  throws IOException;
}
