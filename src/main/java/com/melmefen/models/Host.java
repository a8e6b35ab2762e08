package com.melmefen.models;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Networked controller managed by the program. A new host logs in as the default user "guest"
 * with the password "guest" until other credentials are set.
 */
public class Host implements ITarget {

	private static final String	DEFAULT_USER	= "guest";

	private int					id				= 0;
	private String				name			= "";
	private String				IPv4			= "";
	private int					port			= 80;
	private boolean				useSSL			= false;
	private String				version			= "";
	private String				userName		= DEFAULT_USER;
	private String				userPasswordHash	= DigestUtils.sha512Hex(DEFAULT_USER);

	/** Group that shows this host in the network tree; set by Network */
	HostsGroup					parent;

	public Host() {
	}

	public Host(String name, String IPv4, int port, boolean useSSL) {
		this.name = name;
		this.IPv4 = IPv4;
		this.port = port;
		this.useSSL = useSSL;
	}

	public Host(int id, String name, String IPv4, int port, boolean useSSL, String version,
			String userName, String userPasswordHash) {
		this(name, IPv4, port, useSSL);
		this.id = id;
		this.version = version;
		this.userName = userName;
		this.userPasswordHash = userPasswordHash;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIPv4() {
		return IPv4;
	}

	public void setIPv4(String IPv4) {
		this.IPv4 = IPv4;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPasswordHash() {
		return userPasswordHash;
	}

	/**
	 * Keeps only the hex SHA-512 of the password, which the host's login takes as "h".
	 */
	public void setUserPassword(String password) {
		this.userPasswordHash = DigestUtils.sha512Hex(password);
	}

	public HostsGroup getParent() {
		return parent;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Host [id=").append(id).append(", name=").append(name)
				.append(", address=").append(IPv4).append(":").append(port).append(", ssl=")
				.append(useSSL).append(", version=").append(version).append(", user=").append(userName)
				.append("]").toString();
	}
}
