/*
 * Connects through SSH using JSch and runs either an interactive shell channel or a local port
 * forward that a plain socket then connects to. After a successful connect, a reader thread
 * streams incoming bytes to the listener and calls disconnect at end of stream or on error. send
 * writes through whichever stream matches the mode. Each method reads the mode from
 * connectionOptions.isTunnel() on every call, so it must not change while connected.
 */
package com.syronix.te.telnet;

import com.syronix.te.ConnectionOptions;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

public class BaseSshClient extends BaseClient {
    private JSch jsch;
    private Session session;
    private Channel channel;
    private InputStream channelInput;
    private Thread threadReader;
    private Socket socketInternal;


    public BaseSshClient(ConnectionOptions connectionOptions, BaseClientListener listener) {
        super(connectionOptions, listener);
    }



    @Override
    protected ConnectResult connect() {
        if (connectionOptions == null) {
            logError("connect()", new IllegalArgumentException("TelnetOptions is null!"));
            return ConnectResult.ERROR;
        }
        log("connecting to %s:%d...", connectionOptions.getHost(), connectionOptions.getPort());
        // The JSch instance is created once and reused across reconnects.
        if (jsch == null) {
            jsch = new JSch();
        }

        try {
            String userName = connectionOptions.getUserName();
            String password = connectionOptions.getUserPassword();
            // A fixed user name is used when none is configured; a password is set only when one
            // is given.
            if (userName == null) {
                userName = "emc";
            }
            session = jsch.getSession(userName, connectionOptions.getHost(), connectionOptions.getPort());
            if (password != null) {
                session.setPassword(connectionOptions.getUserPassword());
            }
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");

            session.setConfig(config);
            session.connect();


            // Tunnel mode forwards the fixed local port 9999 to the tunnel IP and port, then
            // connects a socket to it with the configured timeout; no shell channel is opened.
            if (connectionOptions.isTunnel()) {
                session.setPortForwardingL(9999, connectionOptions.getTunnelIp(), connectionOptions.getTunnelPort());
                socketInternal = new Socket();
                socketInternal.connect(new InetSocketAddress("127.0.0.1", 9999), connectionOptions.getConnectTimeout());
                socketInternal.setTcpNoDelay(true);
                try {
                    socketInternal.setKeepAlive(connectionOptions.isKeepAlive());
                } catch (SocketException e) {
                    logError("setKeepAlive", e);
                }
            }
            else {
                channel = session.openChannel("shell");
                channelInput = channel.getInputStream();
                channel.connect();
            }
            initReader();
            return ConnectResult.OK;
        } catch (Exception e) {
            logError("connect()", e);
            if (session != null) session.disconnect();
            if (e.getMessage() != null && e.getMessage().contains("Auth fail"))
                return ConnectResult.ERROR_AUTH;
            else
                return ConnectResult.ERROR;
        }
    }


    /**
     * The reader thread is interrupted first; a call when not connected then returns without
     * notifying the listener. Closing socketInternal in shell mode, where it may be null, throws
     * and is ignored. Nulling the session in shell mode, or the closed socket in tunnel mode,
     * makes isConnected false, so a repeated call, such as from the reader thread, returns before
     * notifying again.
     */
    @Override
    protected void disconnect() {
        closeReader();
        if (!isConnected()) return;
        try {
            log("disconnecting...");
            try {socketInternal.close();} catch (Exception e) {}
            session.disconnect();
            log("disconnected");
        } catch (Exception e) {

        } finally {
            session = null;
        }

        listener.onDisconnected();
    }


    @Override
    public boolean isConnected() {
        // Tunnel mode judges the local socket only; shell mode judges the SSH session.
        if(connectionOptions.isTunnel()) return  socketInternal != null && socketInternal.isConnected() && !socketInternal.isClosed();
        else return session != null && session.isConnected();
    }

    @Override
    protected boolean send(byte[] bytes) {
        if (!isConnected() || bytes == null) return false;
        try {
            OutputStream outputStream;
            if (connectionOptions.isTunnel()) {
                outputStream = socketInternal.getOutputStream();
            } else {
                outputStream = channel.getOutputStream();
            }
            outputStream.write(bytes, 0, bytes.length);
            outputStream.flush();
            return true;
        } catch (Exception e) {
            logError("send()", e);
            disconnect();
            return false;
        }
    }

    private void closeReader() {
        if (threadReader != null) threadReader.interrupt();
    }

    /**
     * The thread reads up to 1024 bytes at a time into one buffer; a zero-byte read is skipped and
     * -1 ends the loop.
     */
    private void initReader() {
        closeReader();
        threadReader = new Thread(() -> {
            InputStream inputStream;
            try {
                if (connectionOptions.isTunnel()) {
                    inputStream = socketInternal.getInputStream();
                } else {
                    inputStream = channelInput;
                }
                byte[] buffer = new byte[1024];
                int bytes = 0;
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
