package com.seltavio.protocolhandler;

import java.net.InetAddress;

import org.apache.tomcat.util.net.SocketWrapper;

/**
 * Wrapper for DMZ sockets. 
 *
 * @param <E> The type of the wrapped socket (typically SocketChannel or Socket)
 */
public class DMZProtocolHandlerSocketWrapper<E> extends SocketWrapper<E>
{
   /**
    * Constructor, intializes {@link SocketWrapper}.
    * @param pSocket
    *           Socket to wrap
    * @param pRemoteAddress
    *           The real client address taken from PROXY protocol header.
    * @param pRemotePort
    *           The real client port taken from PROXY protocol header.
    */
   public DMZProtocolHandlerSocketWrapper(E pSocket, InetAddress pRemoteAddress, Integer pRemotePort)
   {
      // The wrapped socket goes to the parent; address and port are kept separately so callers see
      // the PROXY header values instead of the socket's peer.
      super(pSocket);
      // Either value may be null; a null address is also how workers hide the client address.
      remoteAddress = pRemoteAddress;
      remotePort = pRemotePort;
   }

   /**
    * @return The real client address as determined by the PROXY protocol handler.
    */
   public InetAddress getRemoteAddress()
   {
      return remoteAddress;
   }


   /**
    * @return The real client port as taken from the PROXY protocol header field.
    */
   public Integer getRemotePort()
   {
      return remotePort;
   }


   /**
    * @param pRemoteAddress The real client address as determined by the PROXY protocol handler.
    */
   public void setRemoteAddress(InetAddress pRemoteAddress)
   {
      // Fields are volatile because the setter may run on a worker thread other than the one that
      // built the wrapper.
      remoteAddress = pRemoteAddress;
   }


   /**
    * @param pRemotePort The real client port as taken from the PROXY protocol header.
    */
   public void setRemotePort(Integer pRemotePort)
   {
      remotePort = pRemotePort;
   }


   /** The real client address as determined by the PROXY protocol handler. */
   protected volatile InetAddress remoteAddress;

   /** The real client port as taken from the PROXY protocol header. */
   protected volatile Integer remotePort;
}
