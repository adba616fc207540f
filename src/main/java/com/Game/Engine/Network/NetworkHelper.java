/*
 * Looks up the local host once at construction, stores its raw address and host name in public
 * fields and logs both, then logs every network interface and each address on it. If the local
 * host cannot be resolved, both fields stay null and nothing is logged. Errors while listing
 * interfaces are swallowed after any lines already logged.
 */
package com.Game.Engine.Network;

import com.Game.Game;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class NetworkHelper
{
	public byte mIPAddr[];
	public String mHostname;

	//-----------------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------------
	public NetworkHelper()
	{
		InetAddress address;
		
		try
		{
			address = InetAddress.getLocalHost();
			// getAddress gives 4 bytes for IPv4 and 16 for IPv6; only the first four are logged
			// below.
			mIPAddr = address.getAddress();
			mHostname = address.getHostName();
			Game.AddLog(mHostname);
			// Bytes are signed, so mask them to print 0-255
			Game.AddLog(Integer.toString(mIPAddr[0] & 0xFF) + "." + Integer.toString(mIPAddr[1] & 0xFF) +  "." + Integer.toString(mIPAddr[2] & 0xFF) +  "." + Integer.toString(mIPAddr[3] & 0xFF));
			
			/* Get network interfaces and associated addresses */
            Enumeration<NetworkInterface>	e;
            NetworkInterface 	ni;
            InetAddress  		ip;
            Enumeration<InetAddress>		e2;
            
			try
            {
                // Enumerates all interfaces, including loopback and any that are down.
                e = NetworkInterface.getNetworkInterfaces();
    
                while(e.hasMoreElements())
                {
                    ni = e.nextElement();
                    Game.AddLog("Net interface: " + ni.getName());
               
                    e2 = ni.getInetAddresses();
                   
                    while (e2.hasMoreElements())
                    {
                         ip = e2.nextElement();
                         Game.AddLog("IP address: " + ip.toString());
                    }
                }
            }
            catch(Exception exception)
            {
                ; // No IP address!  Odd.                
            }


		}
		catch(UnknownHostException e)
		{			
		}
	}
}
