/*
 * Exercises PNCClientSideChannelManager, the handler's end of the gateway link. The first test
 * feeds it client-connect frames built with the Frames helpers, using a plain loopback
 * ServerSocket as the gateway and a DMZProtocolHandler that only records the addresses it
 * receives. The second starts the asynchronous IO subsystem and a DMZGatewayStandIn, swaps in
 * gateways that behave differently, and follows the connection-state events through a queue. The
 * third checks that waiting for a response returns on an interrupted thread. freePort is shared
 * with the other tests in this package.
 */
package com.seltavio.protocolhandler;

import static com.seltavio.common.mx.Frames.BINARY_BLOCK;
import static com.seltavio.common.mx.Frames.UNSIGNED_INTEGER;
import static com.seltavio.common.mx.Frames.UNSIGNED_SHORT;
import static com.seltavio.common.mx.Frames.bytes;
import static com.seltavio.common.mx.Frames.field;
import static com.seltavio.common.mx.Frames.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltavio.common.io.async.AsynchronousIoSubsystem;
import com.seltavio.common.io.async.impl.nio.NioEventDispatcher;
import com.seltavio.common.mx.GenericMessage;
import com.seltavio.common.mx.Message;
import com.seltavio.dmzgateway.server.mx.messages.ClientConnectionMessage;
import com.seltavio.dmzgateway.server.mx.messages.FieldIdConstants;
import com.seltavio.stubs.dmzgateway.DMZGatewayStandIn;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The handler's side of the gateway link: client addresses of both client-connect forms, and
 * keeping the link up against a gateway that goes away, stops answering pings or refuses logins.
 */
public class PNCClientSideChannelManagerTest {
    /**
     * Message type written into the extended client-connect frames. extended maps no class to it,
     * so Message.readFrom yields a plain GenericMessage.
     */
    private static final int CLIENT_CONNECTION_EX = 7;

    @Test
    public void handsOverEachClientWithTheAddressOfEitherMessageForm() throws Exception {
        // Port 0 takes any free port. The backlog of 5 holds the three hand-over connections until
        // they are accepted below.
        try (ServerSocket _gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            final List<String> _handedOver = new ArrayList<String>();
            // Records "address port" for each hand-over and closes the socket instead of serving
            // it.
            DMZProtocolHandler _handler = new DMZProtocolHandler() {
                @Override
                protected boolean handleNewSocket(Socket pSocket, InetSocketAddress pHost, InetAddress pIp, Integer pPort)
                        throws IOException {
                    _handedOver.add(pIp.getHostAddress() + " " + pPort);
                    pSocket.close();
                    return true;
                }
            };
            // The manager is never started. Its message callbacks are called directly, with null
            // as their first argument.
            PNCClientSideChannelManager _manager = new PNCClientSideChannelManager("localhost",
                    _gateway.getLocalPort(), _handler, 443, null);

            // the short form holds an IPv4 address with its first octet in the lowest byte
            _manager.clientConnectMessageReceived(null, (ClientConnectionMessage) Message.readFrom(
                    frame(ClientConnectionMessage.TYPE, field(FieldIdConstants.SRVCI_GRID, UNSIGNED_INTEGER, bytes(0, 0, 0, 7)),
                            field(FieldIdConstants.SRVCI_GRIP, UNSIGNED_INTEGER, bytes(3, 2, 1, 10))),
                    Collections.<Integer, Class<? extends GenericMessage>>singletonMap(ClientConnectionMessage.TYPE,
                            ClientConnectionMessage.class)));
            // the extended form: address family, then the address, and the client's port
            _manager.clientConnectMessageExReceived(null, extended(8, bytes(0, 4, 192, 0, 2, 7)));
            // The IPv6 variant of the extended form, with hand-over id 9.
            _manager.clientConnectMessageExReceived(null,
                    extended(9, bytes(0, 6, 0x20, 0x01, 0x0d, 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)));

            // The short form has no port, hence "null". Both extended frames carry the port field
            // that reads as 5555. The short form's bytes 3, 2, 1, 10 come out as 10.1.2.3.
            assertEquals(Arrays.asList("10.1.2.3 null", "192.0.2.7 5555", "2001:db8:0:0:0:0:0:1 5555"), _handedOver);
            // The sockets are accepted in hand-over order, ids 7 to 9. The first message on each
            // carries that id in SRVCI_GRID.
            for (long _id = 7; _id <= 9; _id++) {
                try (Socket _socket = _gateway.accept()) {
                    assertEquals("each new socket starts with the hand-over id", _id,
                            readMessage(_socket.getInputStream()).getUnsignedInteger(FieldIdConstants.SRVCI_GRID));
                }
            }
        }
    }

    @Test
    public void reconnectsWhenTheLinkDropsOrPingsGoUnansweredAndRetriesRefusedLogins() throws Exception {
        int _sitePort = freePort();
        int _publicPort = freePort();
        // The async IO subsystem must be initialized and started before startup, and it is stopped
        // in finally.
        AsynchronousIoSubsystem.init(new NioEventDispatcher());
        AsynchronousIoSubsystem.instance().start();
        DMZGatewayStandIn _gateway = new DMZGatewayStandIn(_sitePort, _publicPort, false, true);
        _gateway.start();
        final BlockingQueue<String> _events = new LinkedBlockingQueue<String>();
        PNCClientSideChannelManager _manager = new PNCClientSideChannelManager("localhost", _sitePort,
                new DMZProtocolHandler(), _publicPort, null);
        // Short reconnection and ping intervals keep each drop and reconnect well within await's
        // 15-second limit.
        _manager.setReconnectionInterval(200L);
        _manager.setPingInterval(300L);
        // Every state event's toString goes into the queue, and await matches substrings of it
        // such as "to CONNECTED".
        _manager.addConnectionStateListener(pEvent -> _events.add(pEvent.toString()));
        _manager.startup();
        try {
            await(_events, "to CONNECTED");
            // Stopping the gateway drops the link, which is reported as CONNECTION_LOST.
            _gateway.stop();
            await(_events, "to DISCONNECTED (CONNECTION_LOST)");

            // a gateway that stays silent to pings
            _gateway = new DMZGatewayStandIn(_sitePort, _publicPort, false, false);
            _gateway.start();
            // After connecting, the unanswered pings drop the link as CONNECTION_LOST, and the
            // manager then connects again.
            await(_events, "to CONNECTED");
            await(_events, "to DISCONNECTED (CONNECTION_LOST)");
            await(_events, "to CONNECTED");
            _gateway.stop();

            // A third flag of true makes this gateway refuse logins. Seeing the CONNECTION_FAILED
            // event twice shows the manager keeps retrying after a refusal.
            _gateway = new DMZGatewayStandIn(_sitePort, _publicPort, true, true);
            _gateway.start();
            for (int _attempt = 0; _attempt < 2; _attempt++) {
                await(_events, "to DISCONNECTED (CONNECTION_FAILED): Server login failed : Login refused");
            }
        } finally {
            _manager.shutdown();
            _gateway.stop();
            AsynchronousIoSubsystem.instance().stop();
        }
    }

    @Test
    public void anInterruptedWaitForAResponseReturns() throws Exception {
        // Nothing listens on the fresh port, and the manager is never started.
        PNCClientSideChannelManager _manager = new PNCClientSideChannelManager("localhost", freePort(), new DMZProtocolHandler(),
                443, null);
        // With the interrupt flag already set, the test completes only if waitForResponse returns
        // instead of blocking.
        Thread.currentThread().interrupt();
        _manager.waitForResponse();
    }

    /**
     * Builds a frame with the hand-over id as a four-byte unsigned integer whose low byte is pId,
     * the address as a binary block and the port as an unsigned short.
     */
    private static GenericMessage extended(int pId, byte[] pAddress) throws IOException {
        return Message.readFrom(frame(CLIENT_CONNECTION_EX, field(FieldIdConstants.SRVCI_GRID, UNSIGNED_INTEGER, bytes(0, 0, 0, pId)),
                field(FieldIdConstants.SRVCI_GRIP, BINARY_BLOCK, pAddress),
                field(FieldIdConstants.SRVCI_GRPT, UNSIGNED_SHORT, bytes(0x15, 0xB3))),
                Collections.<Integer, Class<? extends GenericMessage>>emptyMap());
    }

    private static GenericMessage readMessage(InputStream pIn) throws IOException {
        // Reads one byte at a time. After each byte the buffer is flipped, readFrom tries to parse
        // a whole message (the loop relies on null meaning not yet complete), and compact keeps
        // the unread bytes. The message must fit in 64 bytes, or put throws
        // BufferOverflowException.
        ByteBuffer _buffer = ByteBuffer.allocate(64);
        GenericMessage _message = null;
        while (_message == null) {
            int _b = pIn.read();
            // End of stream before a whole message raises an IOException instead of looping
            // forever.
            if (_b < 0) {
                throw new IOException("Socket closed before a whole message");
            }
            _buffer.put((byte) _b).flip();
            _message = Message.readFrom(_buffer, Collections.<Integer, Class<? extends GenericMessage>>emptyMap());
            _buffer.compact();
        }
        return _message;
    }

    /**
     * Drops every event that does not contain pText. A single 15-second deadline, counted from the
     * call, covers the whole wait; once it has passed, poll returns null at once and the loop ends
     * in fail.
     */
    private static void await(BlockingQueue<String> pEvents, String pText) throws InterruptedException {
        long _end = System.currentTimeMillis() + 15000L;
        for (String _event = pEvents.poll(15, TimeUnit.SECONDS); _event != null;
             _event = pEvents.poll(_end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) {
            if (_event.contains(pText)) {
                return;
            }
        }
        fail("no event \"" + pText + "\"");
    }

    /**
     * Binds port 0 to have the OS pick a free port, then closes the socket and returns the port
     * number.
     */
    static int freePort() throws IOException {
        try (ServerSocket _socket = new ServerSocket(0)) {
            return _socket.getLocalPort();
        }
    }
}
