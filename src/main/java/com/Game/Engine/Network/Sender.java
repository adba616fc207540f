/*
 * Wraps one client socket: open() connects through the chosen factory and prepares a buffered
 * input and the raw output, send() writes strings, and receive() hands out the input stream.
 * setSocketFactory only affects later open() calls. close() shuts both directions, closes
 * everything and clears the fields, so a second call does nothing and open() can connect again.
 */
package com.Game.Engine.Network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

public class Sender 
{
	Socket 					mSocket;
    private SocketFactory	mFactory;
    private OutputStream 	mOutputStream;
    private BufferedInputStream mBufferedIn;

    public Sender() 
    {
        setSocketFactory(SocketFactory.getDefault());
    }

    public void setSocketFactory(SocketFactory factory)
    {
        mFactory = factory;
    }
    
    public boolean isConnected() 
    {
		// False before open() and after close(), because close() sets mSocket to null.
		return mSocket != null && mSocket.isConnected();
	}

    public void open(InetAddress host, int port, boolean no_delay) throws IOException
    {
        mSocket = mFactory.createSocket(host, port);
        // The caller decides whether small writes such as command lines go out immediately.
        mSocket.setTcpNoDelay(no_delay);
        InputStream in = mSocket.getInputStream();
        mBufferedIn = new BufferedInputStream(in);
        mOutputStream = mSocket.getOutputStream();
    }

    public void close() throws IOException
    {
        if (mSocket != null)
        {
        	mSocket.shutdownOutput();
        	mSocket.shutdownInput();
            mSocket.close();
            mBufferedIn.close();
            mOutputStream.close();
            mSocket = null;
            mBufferedIn = null;
            mOutputStream = null;
        }
    }
  
	public void send(String message) throws IOException 
    {
    	// Encodes with the platform default charset and writes straight to the socket, without
    	// buffering.
    	mOutputStream.write(message.getBytes());
    }
	
	/**
	 * Returns the same stream object each time, so every caller shares one read position.
	 */
	public BufferedInputStream receive() throws IOException
	{
		return mBufferedIn;
	}
}
