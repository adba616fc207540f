/*
 * Listens on a server socket and, for each receive call, accepts one client and copies all of its
 * bytes into an output stream until that client closes its side. Passing null as the output drains
 * the data without keeping it. open() must run before receive(), and close() clears the socket so
 * that open() can be called again.
 */
package com.Game.Engine.Network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;

public class Receiver {
    private int port;
    private ServerSocketFactory factory;
    private ServerSocket mServer = null;
    private byte[] buffer;
    
    public Receiver(int port) {
        setPort(port);
        setServerSocketFactory(ServerSocketFactory.getDefault());
        // One 2048-byte buffer is reused by every receive call on this instance.
        buffer = new byte[2048];
    }

    public Receiver() {
        // Port 0 lets the system choose a free port.
        this(0);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setServerSocketFactory(ServerSocketFactory factory) {
        this.factory = factory;
    }

    public void open() throws IOException
    {
        mServer = factory.createServerSocket(port);
    }

    public void close() throws IOException
    {
        if (mServer != null)
        {
            mServer.close();
            mServer = null;
        }
    }

    public void receive(OutputStream out) throws IOException
    {
        // Blocks until a client connects; try-with-resources closes the client socket after end of
        // stream or an error.
        try (Socket client = mServer.accept())
        {
            InputStream in = client.getInputStream();

            int		bytes;      
            while (true)
            {
            	bytes = in.read(buffer);
                // read returns -1 only at end of stream, which ends the copy.
                if (bytes < 0)
                {
                    break;
                }
            
                if (out != null)
                {
                    out.write(buffer, 0, bytes);
                }
            }
        }
    }
}
