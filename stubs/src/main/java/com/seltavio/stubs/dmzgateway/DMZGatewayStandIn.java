/*
 * Stands in for the DMZ Gateway server that the Mail Express DMZ protocol handler
 * (com.seltavio.protocolhandler.DMZProtocolHandler) connects out to. It speaks the same binary
 * framing as the handler's com.seltavio.common.mx messages, written here on its own: a message is
 * its type (unsigned 16 bits), the length of its fields (32 bits), then each field as id (16 bits),
 * type code (8 bits), value length (32 bits) and value, all big-endian.
 */
package com.seltavio.stubs.dmzgateway;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A small DMZ Gateway: it accepts a site's link on the site port, answers its login (or refuses
 * it) and its pings, pings it in turn, and hands each client of the public port over to the site:
 * it sends the extended client-connect message, waits for the site's new socket carrying the
 * matching response, then pipes bytes both ways until either side closes.
 */
public class DMZGatewayStandIn {
    static final int SITE_LOGIN = 1;
    static final int SITE_LOGIN_RESPONSE = 2;
    static final int PING = 3;
    static final int PONG = 4;
    static final int CLIENT_CONNECTION_RESPONSE = 6;
    static final int CLIENT_CONNECTION_EX = 7;
    static final int FIELD_CLIENT_ADDRESS = 1;
    static final int FIELD_CLIENT_PORT = 2;
    static final int FIELD_HAND_OVER_ID = 3;
    static final int FIELD_SITE_NAME = 6;
    static final int FIELD_RESULT = 10;
    static final int FIELD_ERROR = 11;
    static final int TYPE_UNSIGNED_INTEGER = 1;
    static final int TYPE_UNSIGNED_SHORT = 2;
    static final int TYPE_BINARY_BLOCK = 3;
    static final int TYPE_STRING = 4;
    private static final long PING_INTERVAL_MILLIS = 30000L;
    private static final long HAND_OVER_TIMEOUT_SECONDS = 10L;

    private final ServerSocket siteServer;
    private final ServerSocket publicServer;
    private final boolean refuseLogin;
    private final boolean answerPings;
    private final Map<Long, CompletableFuture<Socket>> handOvers = new ConcurrentHashMap<Long, CompletableFuture<Socket>>();
    private final AtomicLong nextHandOverId = new AtomicLong(1);
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private volatile DataOutputStream siteLink;
    private volatile boolean running = true;
    private Thread[] acceptors = new Thread[0];

    /**
     * Listens on both ports of the loopback address.
     *
     * @param pSitePort The port sites connect to.
     * @param pPublicPort The port clients connect to.
     * @param pRefuseLogin Refuse every site login.
     * @param pAnswerPings Answer the site's pings; when false the gateway stays silent to them.
     * @throws IOException If a port cannot be bound.
     */
    public DMZGatewayStandIn(int pSitePort, int pPublicPort, boolean pRefuseLogin, boolean pAnswerPings)
            throws IOException {
        siteServer = listen(pSitePort);
        publicServer = listen(pPublicPort);
        refuseLogin = pRefuseLogin;
        answerPings = pAnswerPings;
        open.add(siteServer);
        open.add(publicServer);
    }

    private static ServerSocket listen(int pPort) throws IOException {
        ServerSocket _server = new ServerSocket();
        _server.setReuseAddress(true);
        _server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPort));
        return _server;
    }

    /**
     * Usage: {@code DMZGatewayStandIn <site port> <public port> [--refuse-login] [--no-pong]}.
     */
    public static void main(String[] pArgs) throws IOException, InterruptedException {
        if (pArgs.length < 2) {
            System.err.println("Usage: DMZGatewayStandIn <site port> <public port> [--refuse-login] [--no-pong]");
            System.exit(2);
        }
        java.util.List<String> _options = java.util.Arrays.asList(pArgs).subList(2, pArgs.length);
        DMZGatewayStandIn _gateway = new DMZGatewayStandIn(Integer.parseInt(pArgs[0]), Integer.parseInt(pArgs[1]),
                _options.contains("--refuse-login"), !_options.contains("--no-pong"));
        Runtime.getRuntime().addShutdownHook(new Thread(_gateway::stop));
        _gateway.start();
        Thread.currentThread().join();
    }

    /**
     * Starts accepting sites and clients, and pinging the site.
     */
    public void start() {
        log("listening: site port " + siteServer.getLocalPort() + ", public port " + publicServer.getLocalPort());
        acceptors = new Thread[] {thread(() -> accept(siteServer, true)), thread(() -> accept(publicServer, false))};
        thread(this::pingSite);
    }

    /**
     * Closes both ports and every connection; the ports are free when this returns.
     */
    public void stop() {
        running = false;
        for (Closeable _closeable : open) {
            close(_closeable);
        }
        for (Thread _acceptor : acceptors) {
            try {
                // a port is released only once the thread accepting on it has returned
                _acceptor.join(5000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        log("stopped");
    }

    private void accept(ServerSocket pServer, boolean pSite) {
        while (running) {
            try {
                Socket _socket = pServer.accept();
                open.add(_socket);
                thread(() -> {
                    if (pSite) {
                        serveSite(_socket);
                    }
                    else {
                        handOver(_socket);
                    }
                });
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    /** A new site connection is either a site logging in or the socket for a handed-over client. */
    private void serveSite(Socket pSocket) {
        try {
            DataInputStream _in = new DataInputStream(pSocket.getInputStream());
            DataOutputStream _out = new DataOutputStream(pSocket.getOutputStream());
            Frame _first = Frame.read(_in);
            if (_first.type == CLIENT_CONNECTION_RESPONSE) {
                CompletableFuture<Socket> _waiting = handOvers.remove(_first.number(FIELD_HAND_OVER_ID));
                if (_waiting != null) {
                    _waiting.complete(pSocket);
                    return;
                }
            }
            else if (_first.type == SITE_LOGIN) {
                String _site = new String(_first.fields.get(FIELD_SITE_NAME), StandardCharsets.UTF_8);
                if (refuseLogin) {
                    log("refusing login of site \"" + _site + "\"");
                    send(_out, SITE_LOGIN_RESPONSE, new Frame().add(FIELD_RESULT, TYPE_UNSIGNED_INTEGER, 1L)
                            .add(FIELD_ERROR, TYPE_STRING, "Login refused by the DMZ Gateway stand-in"));
                    // the site closes the link
                    while (_in.read() >= 0) {
                        continue;
                    }
                }
                else {
                    log("site \"" + _site + "\" logged in from " + pSocket.getRemoteSocketAddress());
                    send(_out, SITE_LOGIN_RESPONSE, new Frame().add(FIELD_RESULT, TYPE_UNSIGNED_INTEGER, 0L));
                    siteLink = _out;
                    serveSiteLink(_in, _out);
                }
            }
        } catch (IOException e) {
            log("site connection ended: " + e);
        }
        close(pSocket);
    }

    private void serveSiteLink(DataInputStream pIn, DataOutputStream pOut) throws IOException {
        try {
            while (running) {
                Frame _frame = Frame.read(pIn);
                if (_frame.type == PING && answerPings) {
                    send(pOut, PONG, new Frame());
                }
            }
        } finally {
            if (siteLink == pOut) {
                siteLink = null;
            }
            log("site link closed");
        }
    }

    private void pingSite() {
        while (running) {
            try {
                Thread.sleep(PING_INTERVAL_MILLIS);
                DataOutputStream _link = siteLink;
                if (_link != null) {
                    send(_link, PING, new Frame());
                }
            } catch (InterruptedException | IOException e) {
                log("ping failed: " + e);
            }
        }
    }

    /** Hands a client of the public port over to the logged-in site. */
    private void handOver(Socket pClient) {
        DataOutputStream _link = siteLink;
        if (_link == null) {
            log("no site logged in; closing client " + pClient.getRemoteSocketAddress());
            close(pClient);
            return;
        }
        long _id = nextHandOverId.getAndIncrement();
        CompletableFuture<Socket> _siteSocket = new CompletableFuture<Socket>();
        handOvers.put(_id, _siteSocket);
        InetAddress _address = pClient.getInetAddress();
        ByteArrayOutputStream _block = new ByteArrayOutputStream();
        _block.write(0);
        _block.write(_address instanceof Inet4Address ? 4 : 6);
        _block.write(_address.getAddress(), 0, _address.getAddress().length);
        try {
            send(_link, CLIENT_CONNECTION_EX, new Frame().add(FIELD_HAND_OVER_ID, TYPE_UNSIGNED_INTEGER, _id)
                    .add(FIELD_CLIENT_ADDRESS, TYPE_BINARY_BLOCK, _block.toByteArray())
                    .add(FIELD_CLIENT_PORT, TYPE_UNSIGNED_SHORT, (long) pClient.getPort()));
            Socket _site = _siteSocket.get(HAND_OVER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            log("client " + pClient.getRemoteSocketAddress() + " handed over as " + _id);
            thread(() -> pipe(_site, pClient));
            pipe(pClient, _site);
        } catch (Exception e) {
            handOvers.remove(_id);
            log("hand-over " + _id + " failed: " + e);
            close(pClient);
        }
    }

    /** Copies pFrom to pTo until either ends, then closes both. */
    private void pipe(Socket pFrom, Socket pTo) {
        byte[] _buffer = new byte[8192];
        try {
            InputStream _in = pFrom.getInputStream();
            OutputStream _out = pTo.getOutputStream();
            for (int _n = _in.read(_buffer); _n >= 0; _n = _in.read(_buffer)) {
                _out.write(_buffer, 0, _n);
            }
        } catch (IOException e) {
            // one side closed
        } finally {
            close(pFrom);
            close(pTo);
        }
    }

    private static void send(DataOutputStream pOut, int pType, Frame pFrame) throws IOException {
        synchronized (pOut) {
            pFrame.write(pOut, pType);
        }
    }

    private void close(Closeable pCloseable) {
        open.remove(pCloseable);
        try {
            pCloseable.close();
        } catch (IOException e) {
            // closed anyway
        }
    }

    private static Thread thread(Runnable pTask) {
        Thread _thread = new Thread(pTask, "dmz-gateway-stand-in");
        _thread.setDaemon(true);
        _thread.start();
        return _thread;
    }

    private static void log(String pText) {
        System.out.println(new java.util.Date() + " DMZ Gateway stand-in: " + pText);
    }

    /** A message's fields by id, as read or to be written. */
    static final class Frame {
        int type;
        final Map<Integer, byte[]> fields = new HashMap<Integer, byte[]>();
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Frame add(int pId, int pType, Object pValue) {
            byte[] _value;
            if (pType == TYPE_STRING) {
                _value = ((String) pValue).getBytes(StandardCharsets.UTF_8);
            }
            else if (pType == TYPE_BINARY_BLOCK) {
                _value = (byte[]) pValue;
            }
            else {
                int _length = pType == TYPE_UNSIGNED_INTEGER ? 4 : 2;
                _value = new byte[_length];
                for (int _i = 0; _i < _length; _i++) {
                    _value[_i] = (byte) ((Long) pValue >> (8 * (_length - 1 - _i)));
                }
            }
            DataOutputStream _out = new DataOutputStream(body);
            try {
                _out.writeShort(pId);
                _out.writeByte(pType);
                _out.writeInt(_value.length);
                _out.write(_value);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return this;
        }

        void write(DataOutputStream pOut, int pType) throws IOException {
            pOut.writeShort(pType);
            pOut.writeInt(body.size());
            body.writeTo(pOut);
            pOut.flush();
        }

        long number(int pId) {
            long _value = 0;
            for (byte _b : fields.get(pId)) {
                _value = (_value << 8) | (_b & 0xFF);
            }
            return _value;
        }

        /** Reads exactly one message, leaving whatever follows it unread. */
        static Frame read(DataInputStream pIn) throws IOException {
            Frame _frame = new Frame();
            _frame.type = pIn.readUnsignedShort();
            int _remaining = pIn.readInt();
            while (_remaining > 0) {
                int _id = pIn.readUnsignedShort();
                pIn.readUnsignedByte();
                byte[] _value = new byte[pIn.readInt()];
                pIn.readFully(_value);
                _frame.fields.put(_id, _value);
                _remaining -= 7 + _value.length;
            }
            return _frame;
        }
    }
}
