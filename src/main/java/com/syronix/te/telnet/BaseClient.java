/*
 * Base for the connection clients: holds the connection options and the listener, routes logging
 * to the App singleton, and declares the connect, disconnect, status and send operations the
 * subclasses implement.
 */
package com.syronix.te.telnet;

import com.syronix.te.App;
import com.syronix.te.ConnectionOptions;
import com.syronix.te.utils.ILoggable;

public abstract class BaseClient implements ILoggable {
    protected final App app = App.getInstance();
    protected final ConnectionOptions connectionOptions;
    protected final BaseClientListener listener;


    public BaseClient(ConnectionOptions connectionOptions, BaseClientListener listener) {
        this.connectionOptions = connectionOptions;
        this.listener = listener;
    }

    @Override
    public void log(String msg, Object... args) {
        app.log(this, msg, args);
    }

    @Override
    public void logError(String msg, Exception e) {
        app.logError(this, msg, e);
    }


    protected abstract ConnectResult connect();

    protected abstract void disconnect();

    protected abstract boolean isConnected();

    protected abstract boolean send(byte[] bytes);

    /**
     * ERROR_AUTH separates rejected credentials from other connection failures.
     */
    public enum ConnectResult {
        OK,
        ERROR,
        ERROR_AUTH
    }

    public interface BaseClientListener {
        /**
         * Only the first len bytes are valid; the client readers reuse one buffer, so its contents
         * change with the next read.
         */
        void onData(byte[] bytes, int len);

        void onDisconnected();
    }


}
