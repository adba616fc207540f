/*
 * Connects to a debug server, over TLS when mSSL is set, registers mDebugName, and then reads
 * newline-terminated commands from the socket. A SENDMSG command names a quoted file and a byte
 * count, followed by that many payload bytes and one terminator byte. Names starting with
 * "runnow_" are passed to the game thread as Lua text, and any other name is written under
 * external storage; each is acknowledged with "OK\n". CLOSE drops the connection, and the outer
 * loop then connects again. A failed first connect ends the thread, later connect failures retry
 * every 10 seconds, and the tenth session error ends it. OnPause, OnResume and Yield let other
 * threads hold the loop at its Yield checkpoints.
 */
package com.Game.Engine.Network;

import android.os.Environment;

import com.Game.Game;
import com.Game.GameThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class  DebugNetworkThread extends Thread
{
	GameThread 		mGameThread;
	String 			mHost;
	int				mPort;
	boolean			mSSL;
	/**
	 * Set by abort() from another thread and checked by both the connect loop and the command
	 * loop.
	 */
	boolean			mShutdown	= false;
	private String 	mDebugName;
	/**
	 * Until one connect has succeeded, a connect failure ends the thread instead of retrying.
	 */
	private Boolean mFirstConnected = false;
	private Sender 	mSender;
	/**
	 * Counts only errors thrown after a connection was made; connect failures are not counted, and
	 * the count is never reset.
	 */
	private int 	mAttempts = 0;
	
	/**
	 * Read and written only inside synchronized(this), in OnPause, OnResume and Yield.
	 */
	Boolean 		mPaused = false;
	
	public DebugNetworkThread(GameThread gamethread, String host, int port, boolean ssl, String debug_name)
	{
		mGameThread		= gamethread;
		mHost			= host;
		mPort			= port;	
		mSSL			= ssl;
		mDebugName		= debug_name;
	}
	
	@Override
	public void run()
	{
		Thread.currentThread().setName("DebugNetworkThread");
		
		SocketFactory factory;
		if(mSSL)
		{
			factory = SSLSocketFactory.getDefault();
		}
		else
		{
			factory = SocketFactory.getDefault();
		}

		while(!mShutdown)
		{
			// Blocks here while paused, before each connect attempt.
			Yield();

			try
			{
				mSender  = new Sender();
				mSender.setSocketFactory (factory);
				InetAddress host 	= InetAddress.getByName(mHost);
				mSender.open(host, mPort, true);
				
				// Set the name the server should associate this network thread with
				mSender.send("SETRECVNAME \"" + mDebugName + "\"\n");
			}
			catch (Throwable t)
			{
				Game.AddLog("Failed to connect: " + t.toString());
				// A connection made before the failure is closed before the next one is made.
				try
				{
					mSender.close();
				}
				catch (IOException e)
				{
					; // Not much we can do here
				}

				// A failure on the very first attempt is treated as an unreachable server, so the
				// thread exits.
				if(!mFirstConnected)
				{
					// Bad Connection
					break;
				}

				Game.AddLog("Retrying in 10 seconds");
				
				try
				{
					Thread.sleep(10000);
				}
				catch(InterruptedException e)
				{
					// Retry straight away
				}
				
				continue;
			}

			// From here on, connect failures retry instead of ending the thread.
			mFirstConnected = true;

			Game.AddLog("Connected Debug Network Thread '" + mDebugName + "' " + mSender.isConnected());

			try
			{
				BufferedInputStream buf_in = mSender.receive();
				int		bytes_read;
				// A command line of 1024 bytes without a newline throws; the newline itself is not
				// stored.
				int 	max_line_size 	= 1024;
				byte[] 	line 			= new byte[max_line_size];
				
				while(!mShutdown)
				{
					Yield();

					//
					// Read the line
					//
					int num_read = 0;
					do
					{
						// One byte per read, so the shared buffered stream stops right after the
						// newline and the payload bytes that follow stay available for the file
						// reads below.
						bytes_read = buf_in.read(line, num_read, 1);
						if(bytes_read == 1)
						{
							if(line[num_read] == '\n')
							{
								break;
							}
							
							num_read++;
							if(num_read == max_line_size)
							{
								throw new Exception("Failed to read command, out of space " + num_read);
							}
						}
						else
						{
							// End of stream (-1) also lands here, so a server disconnect becomes a
							// session error.
							throw new Exception("Failed to read command " + bytes_read);
						}
					} while(true);

					//
					// Process the line
					//
					String out_string = new String(line, 0, num_read, "UTF-8");

					Yield();

					Game.AddLog("Netmsg : " + out_string);

					// Example: SENDMSG "runnow_a.lua" 42 becomes runnow_a.lua" 42 once the prefix
					// is stripped, giving the filename runnow_a.lua (12 chars); skipping 12 + 2
					// chars (quote and space) parses 42 as the size.
					if(out_string.startsWith("SENDMSG \""))
					{
						out_string 					= out_string.substring("SENDMSG \"".length());
						String 	filename			= out_string.substring(0, out_string.indexOf("\""));
						int 	size				= Integer.parseInt(out_string.substring(filename.length() + 2));

						if(filename.startsWith("runnow_"))
						{
							// The whole payload is held in one array sized from the header,
							// because it is passed on as a single string.
							int 	size_left 			= size;
							int		file_buffer_size 	= size;
							byte[] 	file_buffer 		= new byte[file_buffer_size];

							while(size_left > 0)
							{
								// Reads continue at offset size - size_left until the whole
								// payload has arrived.
								bytes_read = buf_in.read(file_buffer, size - size_left, size_left);
								if(bytes_read <= 0)
								{
									throw new Exception("Failed to read file " + size_left + " of " + size);
								}
								
								size_left -= bytes_read;
							}
							out_string = new String(file_buffer, 0, size, "UTF-8");

							// Consumes the single byte after the payload so the next line read
							// starts at the next command; its value is not checked.
							bytes_read = buf_in.read(file_buffer, 0, 1);
							if(bytes_read != 1)
							{
								throw new Exception("Failed to read file terminator " + bytes_read);
							}
							
							// The acknowledgement goes out before the script is handed to the game
							// thread.
							mSender.send("OK\n");
							
							mGameThread.triggerUpdateLua(filename, out_string);
						}
						else 
						{
							Game.AddLog("Writing to file : " + filename);
	
							String fileName_external = Environment.getExternalStorageDirectory() + "/" + filename;
	
							FileOutputStream fstream	= null;
	
							try
							{
								// Canonical paths are compared, so a name such as ../x that
								// resolves outside external storage is refused here.
								if(!isInsideFolder(Environment.getExternalStorageDirectory(), new File(fileName_external)))
								{
									throw new IOException("File outside external storage : " + filename);
								}
								fstream	= new FileOutputStream(fileName_external, false);
							}
							catch(Exception e)
							{
								// On any open failure fstream stays null; the payload is still
								// read and discarded below, so the stream stays aligned with the
								// next command.
								Game.AddLog("Failed to open file : " + filename);
							}
	
							int	file_buffer_size = 10240;
							byte[] file_buffer	= new byte[file_buffer_size];
	
							int	size_left			= size;
							
							// Logs progress once every 50 chunk reads, up to 10240 bytes each.
							int	output_count_size	= 50;
							int output_count		= output_count_size;
	
							while(size_left > 0)
							{
								int bytes_to_read;
								bytes_to_read	= Math.min(size_left, file_buffer_size);
								bytes_read 		= buf_in.read(file_buffer, 0, bytes_to_read);
								if(bytes_read <= 0)
								{
									throw new Exception("Failed to read file " + (size - size_left) + " of " + size);
								}
								
								size_left 		-= bytes_read;
	
								if(fstream != null)
								{
									fstream.write(file_buffer, 0, bytes_read);
								}
	
								output_count--;
								if(output_count == 0)
								{
									Game.AddLog("File Write Size : " + (size - size_left) + " of " + size);
									output_count = output_count_size;
								}
							}
	
							bytes_read = buf_in.read(file_buffer, 0, 1);
							if(bytes_read != 1)
							{
								throw new Exception("Failed to read file terminator " + bytes_read);
							}
	
							if(fstream != null)
							{
								fstream.close();
							}
							
							Game.AddLog("Finished file write : " + filename);
							
							mSender.send("OK\n");
						}
					}
					else if(out_string.startsWith("CLOSE"))
					{
						Game.AddLog("Closing network");
						break;
					}
				}
				
				mSender.close();
			}
			catch(Throwable t)
			{
				// abort() closes the socket, which makes a blocked read throw; the flag tells that
				// case apart from a real error.
				if(mShutdown)
				{
					Game.AddLog("Shutting down network thread");
				}
				else
				{			
					Game.AddLog("Thrown out of network thread: " + t.toString());
					// The broken connection is closed before the next one is made; on shutdown
					// abort() closes it.
					try
					{
						mSender.close();
					}
					catch (IOException e)
					{
						; // Not much we can do here
					}
	
					mAttempts++;
					if(mAttempts == 10)
					{
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Appending the separator stops a sibling folder from matching by prefix: with base
	 * /storage/emulated/0 the check uses /storage/emulated/0/, so /storage/emulated/01/x is
	 * refused.
	 */
	private static boolean isInsideFolder(File base, File target) throws IOException
	{
		String base_path	= base.getCanonicalPath();
		String target_path	= target.getCanonicalPath();
		if(!base_path.endsWith(File.separator))
		{
			base_path += File.separator;
		}
		return target_path.startsWith(base_path);
	}
	
	/**
	 * Sets the flag, releases a paused Yield, then closes the socket so that a read blocked in
	 * run() throws and the loops see mShutdown.
	 */
	public void abort()
	{
		mShutdown = true;
		OnResume();
		if(mSender != null)
		{
			try
			{
				mSender.close();
			}
			catch (IOException e1)
			{
				; // Not much we can do here
			}
		}
	}
	
	public void OnResume()
	{
		synchronized (this)
		{
			mPaused	= false;
			// Wakes one thread waiting in Yield; wait() released the monitor, so this block can
			// run while that thread is waiting.
			notify();
		}
	}

	public void Yield()
	{
		synchronized (this)
		{
			// Waits once rather than looping, so any wakeup returns even if the flag has been set
			// again in the meantime.
			if(mPaused)
			{
				try
				{
					wait();
				}
				catch(InterruptedException e)
				{
					Game.AddLog("Debug Thread Interrupted");
				}
			}		
		}
	}		

	public void OnPause()
	{
		synchronized (this)
		{
			mPaused	= true;
		}	
	}	
}
