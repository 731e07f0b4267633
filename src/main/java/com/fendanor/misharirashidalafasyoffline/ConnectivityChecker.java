package com.fendanor.misharirashidalafasyoffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network can be reached, without a context.
 */
public class ConnectivityChecker
{
    /**
     * Indicate whether a network interface other than loopback is up.
     *
     * @return True if such an interface is up, false otherwise.
     */
    public static boolean isAvailable ()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ( interfaces != null && interfaces.hasMoreElements() )
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if ( networkInterface.isUp() && ! networkInterface.isLoopback() )
                {
                    return true;
                }
            }
        }
        catch ( SocketException e )
        {
            // No interface could be read
        }
        return false;
    }
}
