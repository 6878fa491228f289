/*
 * A configuration item describing a connection. ConfItem.parse passes the type "telnet", "web" or
 * "ssh", and decode splits the value into host, port and title, plus quoted credentials and an
 * optional tunnel host:port for ssh. The host, port and title setters call encode, which rebuilds
 * the value string from the fields. Equality and hashing follow the value text ignoring case, not
 * position or name.
 */
package com.syronix.te.conf;

import com.syronix.te.utils.Utils;

import java.io.Serializable;
import java.util.List;

public class ConfItemSession extends ConfItem implements Serializable {
	
	/**
	 * One of "telnet", "web" or "ssh" when built by ConfItem.parse; decode treats any other type
	 * like telnet.
	 */
	private String type;
	private String valueIp;
	private int valuePort;
	private String valueTitle;
	private String userName;
	private String userPassword;
	private String tunnelIp;
	private int tunnelPort;
	
	/**
	 * Leaves type null and runs no decode, so every field keeps its default until set.
	 */
	public ConfItemSession() {}
	
	public ConfItemSession(int position, String name, String value, String type) {
		super(position, name, value);
		this.type = type;
		
		decode();
	}
	
	/**
	 * Example: "Host:23 Main" at position 1 equals "host:23 main" at position 9. hashCode uses
	 * Utils.hashIgnoreCase on the same value.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConfItemSession)) return false;
		return ((ConfItemSession) obj).getValue().equalsIgnoreCase(getValue());
	}
	
	@Override
	public int hashCode() {
		return Utils.hashIgnoreCase(getValue());
	}
	
	/**
	 * Rewrites the value in the form of its type: "host:23 Main" for telnet, "url title" for web,
	 * and for ssh "host:22 title 'user' 'pass' tunnelHost:tunnelPort" with the parts it has.
	 */
	private void encode() {
		if ("web".equals(type)) {
			setValue(Utils.format("%s %s", getValueIp(), getValueTitle()));
			return;
		}
		String value = Utils.format("%s:%d %s", getValueIp(), getValuePort(), getValueTitle());
		if ("ssh".equals(type)) {
			if (userName != null) value += " '" + userName + "'";
			if (userPassword != null) value += " '" + userPassword + "'";
			if (tunnelIp != null) value += Utils.format(" %s:%d", tunnelIp, tunnelPort);
		}
		setValue(value);
	}
	
	/**
	 * Failures leave the fields set so far in place and are logged; nothing is thrown to the
	 * caller.
	 */
	private void decode() {
		try {
			if (type.equals("web")) {
				// Web: "addr Title" splits at the first space into address and title, and the port
				// is fixed at 0. A value without a space throws at data[1].
				String data[] = getValue().split(" ", 2);
				String ipPort = data[0];
				String title = data[1];
				valueIp = ipPort;
				valuePort = 0;
				valueTitle = title;
			} else if (type.equals("ssh")) {
		
				String data[] = getValue().split(" ", 4);
				String ipPort = data[0];
				String title = data[1];
				
				// Example: for "h:22 Main 'u' 'p' t:2200", ipPort is "h:22" and the title "Main"
				// is found at 5. Searching from ipPort's length skips any copy of the title inside
				// the host. userInfo then becomes "'u' 'p' t:2200".
				int indexOfTitle = getValue().indexOf(title, ipPort.length());
				
				String[] ipAndPort = ipPort.split(":");
				valueIp = ipAndPort[0];
				valuePort = Utils.toInt(ipAndPort[1]);
				valueTitle = title;
				
				// userInfo is everything after the title, which follows the first space.
				String userInfo = getValue().substring(indexOfTitle + title.length()).trim();
				
				// The first quoted part becomes the user name, and the second, if present, the
				// password.
				List<String> credentials = Utils.parseQuoteValues(userInfo);
				if (!credentials.isEmpty()) {
					userName = credentials.get(0);
					if (credentials.size() > 1) {
						userPassword = credentials.get(1);
					} 
				}
				
				// Whatever follows the last quote is the tunnel, so "t:2200" gives tunnelIp "t"
				// and tunnelPort 2200. Without any quote, no tunnel is read.
				int indexOfTunnelData =  userInfo.lastIndexOf("'");
				if (indexOfTunnelData != -1) {
					String tunnelData = userInfo.substring(indexOfTunnelData + 1).trim();
					
					if (!tunnelData.isEmpty()) {
						String[] tunnelIpAndPort = tunnelData.split(":");
						
						tunnelIp = tunnelIpAndPort[0];
						tunnelPort = Utils.toInt(tunnelIpAndPort[1]);
					}
					
				}
				
			} else {
				// Telnet and any other type: "h:23 Main" gives host "h", port 23 and title "Main".
				// A missing colon or space throws and is logged.
				String data[] = getValue().split(" ", 2);
				String ipPort = data[0];
				String title = data[1];
				
				String[] ipAndPort = ipPort.split(":");
				valueIp = ipAndPort[0];
				valuePort = Utils.toInt(ipAndPort[1]);
				valueTitle = title;
			}
			
		} catch (Exception e) {
			// ssh values carry credentials, so only the name is logged for them
			logError(Utils.format("decode(%s)", "ssh".equals(type) ? getName() : getValue()), e);
		}
	}
	
	public String getTunnelIp() {
		return tunnelIp;
	}
	
	public int getTunnelPort() {
		return tunnelPort;
	}
	
	public String getType() {
		return type;
	}
	
	public String getValueIp() {
		return valueIp;
	}

	/**
	 * Each of the host, port and title setters rewrites the stored value through encode, so
	 * getValue, equals and hashCode follow the new fields.
	 */
	public void setValueIp(String valueIp) {
		this.valueIp = valueIp;
		encode();
	}

	public int getValuePort() {
		return valuePort;
	}

	public void setValuePort(int valuePort) {
		this.valuePort = valuePort;
		encode();
	}

	public String getValueTitle() {
		return valueTitle;
	}

	public void setValueTitle(String valueTitle) {
		this.valueTitle = valueTitle;
		encode();
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Unlike the host, port and title setters, this does not call encode, so the value string
	 * changes only when one of those setters runs next.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

}
