package com.melmefen.models;

import java.util.Hashtable;

/**
 * Named group of hosts, keyed by host id. Group 0 is the whole network.
 */
public class HostsGroup implements ITarget {

	private int							id			= 0;
	private String						name		= "";
	private String						description	= "";
	private Hashtable<Integer, Host>	hosts		= new Hashtable<Integer, Host>();

	/** Network that shows this group in the tree; set by Network */
	Network								parent;

	public HostsGroup() {
	}

	public HostsGroup(int id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Hashtable<Integer, Host> getHosts() {
		return hosts;
	}

	/**
	 * Keeps its own copy of the table, so later changes of the group leave the given table as it
	 * is.
	 */
	public void setHosts(Hashtable<Integer, Host> hosts) {
		this.hosts = new Hashtable<Integer, Host>(hosts);
	}

	public void setHost(Host host) {
		hosts.put(host.getId(), host);
	}

	public void removeHost(Host host) {
		hosts.remove(host.getId());
	}

	public void removeHosts() {
		hosts.clear();
	}

	public Network getParent() {
		return parent;
	}

	/**
	 * A group is known by its id, so the tree finds a group again after the groups are reloaded.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof HostsGroup && ((HostsGroup) other).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("HostsGroup [id=").append(id).append(", name=").append(name)
				.append(", description=").append(description).append(", hosts=").append(hosts.keySet())
				.append("]").toString();
	}
}
