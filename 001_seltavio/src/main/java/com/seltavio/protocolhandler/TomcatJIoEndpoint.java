package com.seltavio.protocolhandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.StringUtils;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.ExceptionUtils;
import org.apache.tomcat.util.net.AbstractEndpoint;
import org.apache.tomcat.util.net.AbstractEndpoint.Handler.SocketState;
import org.apache.tomcat.util.net.Constants;
import org.apache.tomcat.util.net.SSLImplementation;
import org.apache.tomcat.util.net.ServerSocketFactory;
import org.apache.tomcat.util.net.SocketStatus;
import org.apache.tomcat.util.net.SocketWrapper;

/**
 * Blocking IO implementation of a Tomcat endpoint connector.
 *
 * No acceptor threads are used; sockets are handed in through
 * {@link #processSocket(Socket, InetSocketAddress, InetAddress, Integer)},
 * wrapped in SSL and processed on the executor.
 */
public class TomcatJIoEndpoint
   extends AbstractEndpoint
{
   /** The log for this class. */
   private static final Log log = LogFactory.getLog(TomcatJIoEndpoint.class);

   /**
    * Zero max connections marks the value as unset; bind() then replaces it with the executor's
    * thread limit.
    */
   public TomcatJIoEndpoint()
   {
      // set default values overriding ones set in parent class
      this.setMaxConnections(0);
      this.setBindOnInit(true);
   }

   // ----------------------------------------------------------------- Fields


   /**
    * Handling of accepted sockets.
    */
   protected Handler handler = null;
   /**
    * Set the socket handler.
    *
    * @param pHandler The socket handler
    */
   public void setHandler (Handler pHandler) { this.handler = pHandler; }
   /**
    * Return the socket handler.
    *
    * @return The socket handler
    */
   public Handler getHandler () { return handler; }


   /**
    * Server socket factory.
    */
   protected ServerSocketFactory serverSocketFactory = null;
   /**
    * Set the server socket factory.
    */
   public void setServerSocketFactory (ServerSocketFactory factory ) { this.serverSocketFactory = factory; }
   
   /**
    * Return the server socket factory.
    */
   public ServerSocketFactory getServerSocketFactory () { return serverSocketFactory; }


   /**
    * Periodically hands waiting sockets whose timeout has expired back
    * for processing.
    */
   protected class AsyncTimeout implements Runnable 
   {
      /**
       * Checks the waiting sockets once a second while the endpoint is running.
       */
      @Override
      public void run()
      {

         // The loop runs about once a second until the endpoint stops; interrupts only shorten a
         // sleep.
         while (running)
         {

            try
            {
               Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
               // Ignore
            }

            long now = System.currentTimeMillis();
            // iterate over our waitingRequests for holding client data socket connections.
            Iterator<DMZProtocolHandlerSocketWrapper<Socket>> sockets 
               = waitingRequests.iterator();
            while (sockets.hasNext())
            {
               DMZProtocolHandlerSocketWrapper<Socket> socket = sockets.next();
               long access = socket.getLastAccess();
               // A timeout of zero or less means the socket waits without limit.
               if (socket.getTimeout() > 0
                     && (now - access) > socket.getTimeout())
               {
                  // This removes the socket from waitingRequests itself, and the queue iterator
                  // tolerates that concurrent removal.
                  processSocketAsync(socket, SocketStatus.TIMEOUT);
               }
            }

            // Loop if endpoint is paused
            while (paused && running)
            {
               try
               {
                  Thread.sleep(1000);
               }
               catch (InterruptedException e)
               {
                  // Ignore
               }
            }

         }

      }


   }


   @Override
   protected Log getLog()
   {
      return log;
   }


   @Override
   public int getLocalPort()
   {
      // No server socket is bound here, so there is no local port to report.
      return -1;
   }
 
   @Override
   public boolean getUseSendfile() { return false; }

   @Override
   public boolean getUseComet() { return false; }

   @Override
   public boolean getUseCometTimeout() { return false; }

   @Override
   public boolean getDeferAccept() { return false; }

   @Override
   public boolean getUsePolling() { return false; }
   
   // --------------------------------------------------------- Public Methods


   /**
    * Initialize the endpoint.
    */
   @Override
   public void bind() throws Exception
   {
      log.debug("TomcatJIoEndpoint.bind(): Begin.");
  
      if (log.isDebugEnabled())
      {
         log.debug("TomcatJIoEndpoint.bind(): Attribute List:");
         for (Object key : attributes.keySet())
         {
            log.debug("TomcatJIoEndpoint.bind(): " + key + ": " + attributes.get(key));
         }
      }
      
      // No acceptor threads run, but the parent expects at least one.
      if (acceptorThreadCount == 0)
      {
         acceptorThreadCount = 1;
      }
      if (getMaxConnections() == 0)
      {
         // User hasn't set a value - we need to do it
         setMaxConnections(getMaxThreadsExecutor(true));
      }

      // With SSL enabled the handler's SSL implementation must supply a TomcatJSSESocketFactory,
      // or the cast fails.
      if (socketFactory == null)
      {
         if (isSSLEnabled()) {
            socketFactory = (TomcatJSSESocketFactory) handler.getSslImplementation()
                  .getServerSocketFactory(this);
         } else {
            socketFactory = new TomcatJSSESocketFactory(this);
         }
         // The same factory creates the SSL layer in processSocket and performs the handshake in
         // initializeSocket.
         serverSocketFactory = socketFactory;
      }

      log.debug("TomcatJIoEndpoint.bind(): End.");
   }


   /**
    * Start the endpoint's internal worker threads.
    */
   @Override
   public void startInternal() throws Exception
   {
      log.debug("TomcatJIoEndpoint.startInternal(): Begin.");
  
      if (!running) 
      {
         running = true;
         paused = false;

         // Create worker collection
         if ( getExecutor() == null ) {
             createExecutor();
         }

         // Must come after the executor exists, since max connections may have been derived from
         // it in bind().
         initializeConnectionLatch();

         // Start async timeout thread
         Thread timeoutThread = new Thread(new AsyncTimeout(), 
               getName() + "-AsyncTimeout");
         timeoutThread.setPriority(threadPriority);
         timeoutThread.setDaemon(true);
         timeoutThread.start();

      }

      log.debug("TomcatJIoEndpoint.startInternal(): End.");
   }


   /**
    * Stop the endpoint. This will cause all processing threads to stop.
    */
   @Override
   public void stopInternal()
   {
      log.debug("TomcatJIoEndpoint.stopInternal(): Begin.");

      // Releasing the latch first frees threads blocked in countUpOrAwaitConnection before the
      // executor shuts down.
      releaseConnectionLatch();
      if (!paused) 
      {
         pause();
      }

      if (running) 
      {
         running = false;
      }

      shutdownExecutor();

      log.debug("TomcatJIoEndpoint.stopInternal(): End.");
   }

   /**
    * Stop the endpoint if it is still running and recycle the handler.
    */
   @Override
   public void unbind() throws Exception
   {
      log.debug("TomcatJIoEndpoint.unbind(): Begin.");

      if (running)
      {
         stop();
      }
      // handler must have been set before unbind, or this throws.
      handler.recycle();
      
      log.debug("TomcatJIoEndpoint.unbind(): End.");
   }


   // ------------------------------------------------------ Protected Methods


   /**
    * No acceptor is used; sockets are handed in through processSocket().
    */
   protected AbstractEndpoint.Acceptor createAcceptor() {
       // Returning null means the parent starts no accept loop.
       return null;
   }


   /**
    * Set the socket options for the specified socket.
    * @param socket The socket to process
    * @return Returns true if the socket options were successfully set
    */
   protected boolean setSocketOptions(Socket socket) 
   {
      try 
      {
         // Set socket properties
         
         socketProperties.setProperties(socket);
         
         return true;
      }
      catch (SocketException s)
      {
         if (log.isDebugEnabled()) 
         {
            log.debug(sm.getString("endpoint.err.unexpected"), s);
         }
         return false;
      }
      catch (Throwable t) 
      {
         ExceptionUtils.handleThrowable(t);
         log.error(sm.getString("endpoint.err.unexpected"), t);
      }
      // Reached only after an unexpected Throwable; options are then treated as failed.
      return false;
   }


   /** Sockets parked until the async timeout hands them back for processing. */
   protected ConcurrentLinkedQueue<DMZProtocolHandlerSocketWrapper<Socket>>
      waitingRequests = new ConcurrentLinkedQueue<DMZProtocolHandlerSocketWrapper<Socket>>();
   
   private static class PrivilegedSetTccl implements PrivilegedAction<Void> 
   {

      private ClassLoader cl;

      PrivilegedSetTccl(ClassLoader cl) 
      {
         this.cl = cl;
      }

      @Override
      public Void run() 
      {
         Thread.currentThread().setContextClassLoader(cl);
         return null;
      }
   }



   private TomcatJSSESocketFactory socketFactory = null;
   private DMZProtocolHandler dmzProtocolHandler = null;

   // SSL sockets handed out by processSocket(), kept so that shutdown() can close them.
   // The values are unused; entries disappear once a socket is no longer referenced.
   private final Map<Socket, Object> socketMap
      = Collections.synchronizedMap(new WeakHashMap<Socket, Object>());
   
   
   public void setDMZProtocolHandler(DMZProtocolHandler pDmzProtocolHandler) {
      dmzProtocolHandler = pDmzProtocolHandler;
   }


   
   /**
    * Process a socket 
    */
   public boolean processSocket(Socket pSocket, InetSocketAddress pLocalAddress,
         InetAddress pExternalAddress, Integer pExternalPort) throws IOException 
   {
      // Returning false leaves the given socket with the caller.
      if (!running) 
      {
         return false;
      }

      // Blocks while the connection count is at its limit; an interrupt takes no slot and
      // leaves the socket with the caller.
      try 
      {
         // Since we just swallowed up an connection, 
         // before we do anything let's block until we can service it.
         countUpOrAwaitConnection();
      } 
      catch (InterruptedException e) 
      {
         log.debug("TomcatJIoEndpoint.processSocket(): Interrupted while in countUpOrAwaitConnection()");
         return false;
      }

      // From here on, every way out but a handed-off socket gives the connection slot back.
      // Layer an SSL socket over the given socket.
      SSLSocket s;
      try
      {
         s = (SSLSocket)socketFactory.createSocket(pSocket, pLocalAddress.getHostName(),
            pLocalAddress.getPort(), true);
      }
      catch (IOException e)
      {
         countDownConnection();
         throw e;
      }
      if (log.isTraceEnabled())
      {
         dumpSSLInfo(s);
      }
      
      // set socket to server mode. 
      s.setUseClientMode(false);

      log.debug("TomcatJIoEndpoint.processSocket(): Socket has been configured, now handing off to SocketProcessor");

      // sync'ed map, doesn't need outer synch block.
      socketMap.put(s, null);
      log.debug("TomcatJIoEndpoint.processSocket(): SocketMap now contains: " + socketMap.size());

      try 
      {
         // Create and pass in a DMZProtocolHandlerSocketWrapper so workers
         // have access to the real client address.
         DMZProtocolHandlerSocketWrapper<Socket> w = new DMZProtocolHandlerSocketWrapper<Socket>(
               s, pExternalAddress, pExternalPort);
         // Each new connection starts with the full keep-alive request budget.
         w.setKeepAliveLeft(getMaxKeepAliveRequests());
         // Checked again because the endpoint may have stopped while waiting for a connection
         // slot.
         if (!running) {
            countDownConnection();
            return false;
         }
         
         getExecutor().execute(new SocketProcessor(w));
         return true;
      }
      catch (RejectedExecutionException x)
      {
         log.warn("TomcatJIoEndpoint.processSocket(): Socket processing request was rejected for:" + pSocket, x);
         countDownConnection();
         return false;
      }
      catch (Throwable t)
      {
         ExceptionUtils.handleThrowable(t);
         // This means we got an OOM or similar creating a thread, or that
         // the pool and its queue are full
         log.error(sm.getString("endpoint.process.fail"), t);
         countDownConnection();
         return false;
      }
   }

   /**
    * Process a waiting socket for an event.
    *
    * @param socket    The waiting socket.
    * @param status    The status to process the socket with.
    * @return False if the endpoint is not running or processing could not be
    *         started, true otherwise (also when the socket was no longer waiting).
    */
   public boolean processSocketAsync(DMZProtocolHandlerSocketWrapper<Socket> socket,
           SocketStatus status) 
   {
      try {
         // Only a socket still parked is dispatched, so a timeout and another event cannot both
         // process it.
         if (!waitingRequests.remove(socket)) {
            return true;
         }
         SocketProcessor proc = new SocketProcessor(socket,status);
         ClassLoader loader = Thread.currentThread().getContextClassLoader();
         // The context class loader is switched only while the task is handed to the executor, and
         // always restored in finally.
         try {
            //threads should not be created by the webapp classloader
            if (Constants.IS_SECURITY_ENABLED) {
               PrivilegedAction<Void> pa = new PrivilegedSetTccl(
                       getClass().getClassLoader());
               AccessController.doPrivileged(pa);
            } else {
               Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            }
            // The socket was already removed from the queue, so on this path it is dispatched to
            // no one.
            if (!running) return false;
            getExecutor().execute(proc);
         } finally {
         if (Constants.IS_SECURITY_ENABLED) {
            PrivilegedAction<Void> pa = new PrivilegedSetTccl(loader);
            AccessController.doPrivileged(pa);
         } else {
            Thread.currentThread().setContextClassLoader(loader);
         }
         }
         return true;
      } catch (Throwable t) {
         ExceptionUtils.handleThrowable(t);
         // This means we got an OOM or similar creating a thread, or that
         // the pool and its queue are full
         log.error(sm.getString("endpoint.process.fail"), t);
      }
      return false;
   }
   


   /**
    * Closes all sockets handed out by processSocket().
    */
   public void shutdown()
   {
      log.debug("TomcatJIoEndpoint.shutdown(): SocketMap contains: " + socketMap.size());
      
      // Iterates over a copy of the key set, taken under the map's lock, so a socket added during
      // shutdown is skipped instead of breaking the loop.
      for(Socket skt : new ArrayList<Socket>(socketMap.keySet()))
      {
         // keep closing the remaining sockets if one fails.
         try
         {
            skt.close();
         }
         catch (IOException e)
         {
            log.error("Received exception while closing socket: " + skt, e);
         }
      }
   }

   
   
   /**
    * Pause the connector.
    */
   public void pause() 
   {
      // Pausing twice does nothing; the one-second sleep gives pending socket closes time to
      // finish.
      if (running && !paused) {

         paused = true;
         // Sleep this thread so that the socket close gets processed.
         try 
         {
            Thread.sleep(1000);
         }
         catch (InterruptedException e)
         {
            //do nothing
         }
      }
   }

   
   /**
    * Initialize the socket, set options and do handshake.  
    * @param socket The socket to initialize.
    * @return True if the options were set and the handshake succeeded, false otherwise.
    */
   private boolean initializeSocket(SocketWrapper<Socket> socket)
   {
      if (log.isTraceEnabled()) 
      {
         log.trace("TomcatJIoEndpoint.initializeSocket(): Socket properties: ");
         SocketPropertiesUtil.dumpSocketProperties(socketProperties);
      }
      // If options cannot be set no handshake is tried and the socket is treated as closed.
      if (!setSocketOptions(socket.getSocket())) 
      {
         return false;
      }
 
      try 
      {
          // perform SSL handshake.
          getServerSocketFactory().handshake(socket.getSocket());
      }
      catch (Throwable t)
      {
          if (log.isDebugEnabled()) 
          {
             log.debug("TomcatJIoEndpoint.initializeSocket(): Failed to perform handshake.", t);
          }
          return false;
      }
      return true;
   }

 
   /**
    * Dump configured SSL options to logger at the TRACE level.
    * @param pSocket
    *           The data (active) socket.
    */
   private void dumpSSLInfo(SSLSocket pSocket)
   {
      // list SSL protocols we support
      log.trace("Enabled SSL Protocols:       " + StringUtils.join(pSocket.getEnabledProtocols(), ","));
      
      // list SSL cipher suites supported by the Java JVM including disabled cipher suites
      log.trace("Supported SSL Cipher Suites: " + StringUtils.join(pSocket.getSupportedCipherSuites(), ","));
      
      // list our enabled SSL CipherSuites
      log.trace("Enabled SSL Cipher Suites:   " + StringUtils.join(pSocket.getEnabledCipherSuites(), ","));

   }

   
   // --------------------------------------------------- Handler Inner Interface
   
   /**
    * Interface used for socket processing.
    */
   public interface Handler
       extends AbstractEndpoint.Handler 
   {
      public SocketState process(SocketWrapper<Socket> socket,
            SocketStatus status);
      
      public SSLImplementation getSslImplementation();
   }
   
  

   /**
    * This class is the equivalent of the Worker, but will simply use in an
    * external Executor thread pool.
    */
   @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SIC_INNER_SHOULD_BE_STATIC",
         justification = "Minimizing changes from Tomcat.")
   protected class SocketProcessor
       implements Runnable {

      protected DMZProtocolHandlerSocketWrapper<Socket> socket = null;
       protected SocketStatus status = null;

       public SocketProcessor(DMZProtocolHandlerSocketWrapper<Socket> socket) {
           this.socket = socket;
       }

       public SocketProcessor(DMZProtocolHandlerSocketWrapper<Socket> socket, SocketStatus status) {
           this.socket = socket;
           this.status = status;
       }

       @Override
       public void run() 
       {
          // setup SSL socket here, then call HTTP handler to process

          log.trace("SocketProcessor.run(): Processing socket: " + socket);

          boolean launch = false;
          // Locking the wrapper keeps a timeout dispatch and a normal dispatch from working on the
          // same socket at once.
          synchronized (socket) 
          {
             try 
             {
                SocketState state = SocketState.OPEN;

                log.trace("SocketProcessor.run(): Initializing socket: " + socket);
                // Setup and handshake run on every dispatch of the wrapper, including repeated
                // keep-alive dispatches.
                if (initializeSocket(socket) == false) 
                {
                   state = SocketState.CLOSED;
                }
                
                log.trace("SocketProcessor.run(): Passing socket of to HTTPProcessor: " + socket);
                
                if ((state != SocketState.CLOSED)) 
                {
                   // hide the client address unless client address resolution is enabled
                   if (dmzProtocolHandler.isClientAddressResolutionEnabled() == false)
                   {
                      socket.setRemoteAddress(null);
                   }

                   // A fresh socket has no status and is processed as OPEN.
                   if (status == null) 
                   {
                      state = handler.process(socket, SocketStatus.OPEN);
                   } 
                   else 
                   {
                      state = handler.process(socket,status);
                   }
                }
   
                // CLOSED sockets are closed here, OPEN and ASYNC_END sockets are
                // dispatched again, and LONG sockets wait for the async timeout.
                
                log.trace("SocketProcessor.run(): Resulting state: " + state);
                if (state == SocketState.CLOSED) 
                {
                   if (log.isTraceEnabled()) 
                   {
                      log.trace("SocketProcessor.run(): Closing socket: " + socket);
                   }
                   // The connection slot is released only for closed sockets; open and parked
                   // sockets keep theirs.
                   countDownConnection();
                   
                   try 
                   {
                      socket.getSocket().close();
                   } 
                   catch (IOException x)
                   {
                      log.error("SocketProcessor.run(): Received exception while closing socket: " + socket, x);
                   }
                   
                   
                } 
                else if (state == SocketState.ASYNC_END 
                      || state == SocketState.OPEN) 
                {
                   socket.setKeptAlive(true);
                   socket.access();
                   launch = true;
                } 
                else if (state == SocketState.LONG) 
                {
                   // park the socket until the async timeout picks it up.
                   socket.access();
                   waitingRequests.add(socket);
                }
             } 
             finally 
             {
                // Redispatch happens in finally so that an exception from processing cannot block
                // a pending launch.
                if (launch) 
                { 
                   try 
                   {
                      getExecutor().execute(new SocketProcessor(socket, SocketStatus.OPEN));
                   } 
                   catch (NullPointerException npe)
                   {
                      // A null executor after stop is expected and only logged while the endpoint
                      // is still running.
                      if (running) 
                      {
                         log.error(sm.getString("endpoint.launch.fail"),
                               npe);
                      }
                   }
                }
             }
             // Clears the reference so this processor does not keep the wrapper reachable after it
             // finishes.
             socket = null;
          }
       }

   }
   
}
