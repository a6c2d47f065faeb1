/*
 * Wires Tomcat's HTTP/1.1 processing onto a TomcatJIoEndpoint. The constructor creates the
 * endpoint and an Http11ConnectionHandler and gives the handler to the endpoint. The handler
 * builds TomcatHttp11Processor objects from the protocol's current settings, pools them after use
 * and maps each to its socket during long polls. Each processor takes the client address, host and
 * port from its DMZProtocolHandlerSocketWrapper rather than from Tomcat's defaults. It sends a
 * successful asynchronous complete or dispatch back to the same endpoint.
 */
package org.apache.coyote.http11;

import com.seltavio.protocolhandler.DMZProtocolHandlerSocketWrapper;
import com.seltavio.protocolhandler.TomcatJIoEndpoint;

import java.io.IOException;
import java.net.Socket;

import org.apache.coyote.AbstractProtocol;
import org.apache.coyote.ActionCode;
import org.apache.coyote.Processor;
import org.apache.coyote.http11.upgrade.UpgradeBioProcessor;
import org.apache.coyote.http11.upgrade.UpgradeInbound;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.tomcat.util.net.AbstractEndpoint;
import org.apache.tomcat.util.net.SSLImplementation;
import org.apache.tomcat.util.net.SocketStatus;
import org.apache.tomcat.util.net.SocketWrapper;

/**
 * Tomcat's HTTP/1.1 protocol over a {@link TomcatJIoEndpoint}, which serves sockets handed to it
 * instead of accepting them. Requests see the client address and port the socket was handed over
 * with, not the socket's peer.
 */
public class TomcatHttp11Protocol extends AbstractHttp11JsseProtocol {
    private static final Log log = LogFactory.getLog(TomcatHttp11Protocol.class);

    protected Http11ConnectionHandler cHandler;

    public TomcatHttp11Protocol() {
        endpoint = new TomcatJIoEndpoint();
        // The endpoint must exist before the handler is attached to it, so the endpoint is created
        // first.
        cHandler = new Http11ConnectionHandler(this);
        ((TomcatJIoEndpoint) endpoint).setHandler(cHandler);
        // These defaults apply until the connector's attributes in server.xml override them
        // through the setters.
        setSoLinger(Constants.DEFAULT_CONNECTION_LINGER);
        setSoTimeout(Constants.DEFAULT_CONNECTION_TIMEOUT);
        setTcpNoDelay(Constants.DEFAULT_TCP_NO_DELAY);
    }

    @Override
    protected Log getLog() {
        return log;
    }

    @Override
    protected AbstractEndpoint.Handler getHandler() {
        return cHandler;
    }

    @Override
    protected String getNamePrefix() {
        // Tomcat builds this connector's name from this prefix.
        return "http-dmz";
    }

    /**
     * The endpoint's handler: runs each handed-over socket through a {@link TomcatHttp11Processor}.
     */
    protected static class Http11ConnectionHandler extends AbstractConnectionHandler<Socket, Http11Processor>
            implements TomcatJIoEndpoint.Handler {
        protected TomcatHttp11Protocol proto;

        Http11ConnectionHandler(TomcatHttp11Protocol pProto) {
            proto = pProto;
        }

        @Override
        protected AbstractProtocol getProtocol() {
            return proto;
        }

        @Override
        protected Log getLog() {
            return log;
        }

        @Override
        public SSLImplementation getSslImplementation() {
            return proto.sslImplementation;
        }

        @Override
        public void release(SocketWrapper<Socket> pSocket, Processor<Socket> pProcessor, boolean pIsSocketClosing,
                            boolean pAddToPoller) {
            // pSocket and pAddToPoller are not used. The processor is reset and offered back to
            // the pool, so a later socket can reuse it instead of creating a new one.
            pProcessor.recycle(pIsSocketClosing);
            recycledProcessors.offer(pProcessor);
        }

        @Override
        protected void initSsl(SocketWrapper<Socket> pSocket, Processor<Socket> pProcessor) {
            // SSL support is built from the socket only when SSL is enabled and an implementation
            // exists. Otherwise it is cleared, so a processor taken from the pool carries nothing
            // from an earlier socket.
            if (proto.isSSLEnabled() && (proto.sslImplementation != null)) {
                pProcessor.setSslSupport(proto.sslImplementation.getSSLSupport(pSocket.getSocket()));
            }
            else {
                pProcessor.setSslSupport(null);
            }
        }

        @Override
        protected void longPoll(SocketWrapper<Socket> pSocket, Processor<Socket> pProcessor) {
            // Keeps the processor mapped to its socket, so the next event for that socket resumes
            // with this processor rather than a fresh one.
            connections.put(pSocket.getSocket(), pProcessor);
        }

        @Override
        protected Http11Processor createProcessor() {
            // Settings are copied from the protocol once, when the processor is created. A pooled
            // processor therefore keeps the values in force when it was built.
            Http11Processor _processor = new TomcatHttp11Processor(proto.getMaxHttpHeaderSize(),
                    (TomcatJIoEndpoint) proto.endpoint, proto.getMaxTrailerSize());
            _processor.setAdapter(proto.adapter);
            _processor.setMaxKeepAliveRequests(proto.getMaxKeepAliveRequests());
            _processor.setKeepAliveTimeout(proto.getKeepAliveTimeout());
            _processor.setConnectionUploadTimeout(proto.getConnectionUploadTimeout());
            _processor.setDisableUploadTimeout(proto.getDisableUploadTimeout());
            _processor.setCompressionMinSize(proto.getCompressionMinSize());
            _processor.setCompression(proto.getCompression());
            _processor.setNoCompressionUserAgents(proto.getNoCompressionUserAgents());
            _processor.setCompressableMimeTypes(proto.getCompressableMimeTypes());
            _processor.setRestrictedUserAgents(proto.getRestrictedUserAgents());
            _processor.setSocketBuffer(proto.getSocketBuffer());
            _processor.setMaxSavePostSize(proto.getMaxSavePostSize());
            _processor.setServer(proto.getServer());
            register(_processor);
            return _processor;
        }

        @Override
        protected Processor<Socket> createUpgradeProcessor(SocketWrapper<Socket> pSocket, UpgradeInbound pInbound)
                throws IOException {
            // Upgraded connections run on a blocking upgrade processor over the same socket
            // wrapper.
            return new UpgradeBioProcessor(pSocket, pInbound);
        }
    }

    /**
     * Tomcat's blocking HTTP/1.1 processor on a {@link TomcatJIoEndpoint}: the client address and
     * port come from the {@link DMZProtocolHandlerSocketWrapper} (a null address stays hidden), and
     * asynchronous requests are dispatched again through that endpoint.
     */
    protected static class TomcatHttp11Processor extends Http11Processor {
        TomcatHttp11Processor(int pHeaderBufferSize, TomcatJIoEndpoint pEndpoint, int pMaxTrailerSize) {
            // The super constructor gets null for the endpoint. The inherited field is assigned
            // right after, so every later use sees the TomcatJIoEndpoint.
            super(pHeaderBufferSize, null, pMaxTrailerSize);
            endpoint = pEndpoint;
        }

        @Override
        public void actionInternal(ActionCode pActionCode, Object pParam) {
            // Precondition: every socket processed here is a DMZProtocolHandlerSocketWrapper; any
            // other wrapper fails this cast with a ClassCastException.
            DMZProtocolHandlerSocketWrapper<Socket> _socket = (DMZProtocolHandlerSocketWrapper<Socket>) socket;
            if (pActionCode == ActionCode.REQ_HOST_ADDR_ATTRIBUTE) {
                // The address is looked up once and cached in remoteAddr. If the wrapper has none,
                // the request's remote address is set to null.
                if (remoteAddr == null && _socket.getRemoteAddress() != null) {
                    remoteAddr = _socket.getRemoteAddress().getHostAddress();
                }
                request.remoteAddr().setString(remoteAddr);
            }
            else if (pActionCode == ActionCode.REQ_HOST_ATTRIBUTE) {
                if (remoteHost == null && _socket.getRemoteAddress() != null) {
                    // getHostName may do a reverse DNS lookup, so the result is cached for later
                    // requests on this processor.
                    remoteHost = _socket.getRemoteAddress().getHostName();
                }
                request.remoteHost().setString(remoteHost);
            }
            else if (pActionCode == ActionCode.REQ_REMOTEPORT_ATTRIBUTE) {
                // -1 means not yet known. A null port from the wrapper leaves -1, which is what
                // the request then reports.
                if (remotePort == -1 && _socket.getRemotePort() != null) {
                    remotePort = _socket.getRemotePort();
                }
                request.setRemotePort(remotePort);
            }
            else if ((pActionCode == ActionCode.ASYNC_COMPLETE && asyncStateMachine.asyncComplete())
                    || (pActionCode == ActionCode.ASYNC_DISPATCH && asyncStateMachine.asyncDispatch())) {
                ((TomcatJIoEndpoint) endpoint).processSocketAsync(_socket, SocketStatus.OPEN);
            }
            else if (pActionCode != ActionCode.ASYNC_COMPLETE && pActionCode != ActionCode.ASYNC_DISPATCH) {
                // An ASYNC_COMPLETE or ASYNC_DISPATCH that the state machine turned down is
                // dropped here rather than passed to the superclass. Every other action code is
                // passed on.
                super.actionInternal(pActionCode, pParam);
            }
        }
    }
}
