/*
 * Stand-in for the Mail Express web application's transfer endpoints the applet talks to (the web
 * application is not part of this code): a local HTTP server that stores each POSTed upload in a
 * folder and serves that folder's files for download.
 */
package com.seltavio.stubs.browserhost;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: {@code WebServer <port> <folder>}. {@code POST /?filename=<name>} stores the body as
 * {@code <folder>/<name>}; {@code GET /<name>} answers the file's content.
 */
public final class WebServer {
    private WebServer() {
    }

    public static void main(String[] pArgs) throws IOException {
        HttpServer _server = start(Integer.parseInt(pArgs[0]), new File(pArgs[1]));
        System.out.println("serving " + pArgs[1] + " on http://localhost:" + _server.getAddress().getPort() + "/");
    }

    /**
     * Starts the server on localhost.
     *
     * @param pPort   the port, 0 for any free one
     * @param pFolder the folder uploads go to and downloads come from
     * @return the running server
     */
    public static HttpServer start(int pPort, File pFolder) throws IOException {
        HttpServer _server = HttpServer.create(new InetSocketAddress("localhost", pPort), 0);
        _server.createContext("/", pExchange -> {
            try {
                serve(pExchange, pFolder);
            } finally {
                pExchange.close();
            }
        });
        _server.start();
        return _server;
    }

    private static void serve(HttpExchange pExchange, File pFolder) throws IOException {
        if ("POST".equals(pExchange.getRequestMethod())) {
            String _query = pExchange.getRequestURI().getRawQuery();
            String _name = URLDecoder.decode(_query.substring(_query.indexOf("filename=") + 9), "UTF-8");
            Files.copy(pExchange.getRequestBody(), new File(pFolder, new File(_name).getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            pExchange.sendResponseHeaders(200, -1);
            return;
        }
        File _file = new File(pFolder, new File(pExchange.getRequestURI().getPath()).getName());
        if (!_file.isFile()) {
            pExchange.sendResponseHeaders(404, -1);
            return;
        }
        pExchange.sendResponseHeaders(200, _file.length());
        try (OutputStream _out = pExchange.getResponseBody()) {
            Files.copy(_file.toPath(), _out);
        }
    }
}
