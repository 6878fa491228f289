/*
 * Plain TCP client: connect opens a socket with the configured timeout, disables Nagle's
 * algorithm, applies keep-alive and starts a reader thread that hands incoming bytes to the
 * listener. send writes and flushes on the same socket. A send failure, end of stream and a read
 * error all lead to disconnect, which notifies the listener.
 */
package com.syronix.te.telnet;

import com.syronix.te.ConnectionOptions;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class BaseTelnetClient extends BaseClient {
    private Socket socket;
    private Thread threadReader;


    public BaseTelnetClient(ConnectionOptions connectionOptions, BaseClientListener listener) {
        super(connectionOptions, listener);
    }


    @Override
    protected boolean send(byte[] bytes) {
        if (!isConnected() || bytes == null) return false;
        try {
            OutputStream outputStream = socket.getOutputStream();
            outputStream.write(bytes, 0, bytes.length);
            outputStream.flush();
            return true;
        } catch (Exception e) {
            logError("send()", e);
            disconnect();
            return false;
        }
    }

    @Override
    protected ConnectResult connect() {
        if (connectionOptions == null) {
            logError("connect()", new IllegalArgumentException("TelnetOptions is null!"));
            return ConnectResult.ERROR;
        }
        log("connecting to %s:%d...", connectionOptions.getHost(), connectionOptions.getPort());
        // A new socket is made on each connect; if connect fails it stays unconnected, so
        // isConnected reports false.
        socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(connectionOptions.getHost(), connectionOptions.getPort()), connectionOptions.getConnectTimeout());
            socket.setTcpNoDelay(true);
            // A keep-alive failure is logged but does not fail the connection.
            try {
                socket.setKeepAlive(connectionOptions.isKeepAlive());
            } catch (SocketException e) {
                logError("setKeepAlive", e);
            }
            initReader();
            return ConnectResult.OK;
        } catch (Exception e) {
            logError("connect()", e);
            return ConnectResult.ERROR;
        }
    }

    /**
     * Nulling the socket makes isConnected false, so a later call from the reader thread or a
     * failed send returns early without notifying the listener again.
     */
    @Override
    protected void disconnect() {
        closeReader();
        if(!isConnected()) return;
        try {
            log("disconnecting...");
            socket.close();
            log("disconnected");
        } catch (Exception e) {

        } finally {
            socket = null;
        }

        listener.onDisconnected();
    }


    @Override
    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }



    private void closeReader() {
        if(threadReader != null) threadReader.interrupt();
    }

    /**
     * The reader fills one 1024-byte buffer until read returns -1, skipping zero-byte reads, then
     * disconnects; a read exception also disconnects after logging.
     */
    private void initReader() {
        closeReader();
        threadReader = new Thread(() -> {
            try {
                InputStream inputStream = socket.getInputStream();
                byte[] buffer = new byte[1024];
                int bytes=0;
                do {
                    bytes = inputStream.read(buffer);
                    if(bytes > 0) listener.onData(buffer,bytes);
                } while (bytes >= 0);
                disconnect();
            } catch (Exception e) {
                logError("read", e);
                disconnect();
            }
        });
        threadReader.start();
    }
}
