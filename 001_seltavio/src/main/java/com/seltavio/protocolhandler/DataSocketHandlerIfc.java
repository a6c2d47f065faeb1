package com.seltavio.protocolhandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Manages the control and command sockets that are handled independently
 * of the socket provided by the HTTP protocol handler.
 */
public interface DataSocketHandlerIfc
{
   /**
    * Process the given data socket.
    *
    * @param pSocket
    *           The control or command socket to process.
    * @param pLocalAddress The IP on which the data connection will be initiated.
    *           The value may be null.
    * @param pExternalAddress
    *           The public IP address for the data connection when the FTP server is behind NAT.
    *           The value may be null.
    * @return True upon success, false otherwise.
    */
   public boolean processSocket(Socket pSocket, InetSocketAddress pLocalAddress, InetAddress pExternalAddress)
      throws IOException;
   

   /**
    * Shutdown the control/command channel socket handler.
    */
   public void shutdown();
}
