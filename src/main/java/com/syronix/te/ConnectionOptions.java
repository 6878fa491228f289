package com.syronix.te;

import java.nio.charset.Charset;

/**
 * Everything a client needs to open one telnet or SSH connection. An SSH connection goes through
 * a local port forward when a tunnel address is set.
 */
public class ConnectionOptions {
    private boolean ssh;
    private String host;
    private int port;
    private boolean keepAlive;
    private String charsetName;
    private int connectTimeout;
    private String userName;
    private String userPassword;
    private String tunnelIp;
    private int tunnelPort;

    public void setTypeTelnet() {
        ssh = false;
    }

    public void setTypeSsh() {
        ssh = true;
    }

    public boolean isSsh() {
        return ssh;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     * The charset named by the CHARSET_NAME option, or null when none is set or the name is not a
     * supported charset.
     */
    public Charset getCharset() {
        if (charsetName == null || charsetName.trim().isEmpty()) {
            return null;
        }
        try {
            return Charset.forName(charsetName.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** In milliseconds. */
    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getTunnelIp() {
        return tunnelIp;
    }

    public void setTunnelIp(String tunnelIp) {
        this.tunnelIp = tunnelIp;
    }

    public int getTunnelPort() {
        return tunnelPort;
    }

    public void setTunnelPort(int tunnelPort) {
        this.tunnelPort = tunnelPort;
    }

    /** True when a tunnel address is set: SSH then forwards a local port to it instead of a shell. */
    public boolean isTunnel() {
        return tunnelIp != null && !tunnelIp.isEmpty();
    }
}
