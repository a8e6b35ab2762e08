package com.melmefen.models;

import java.util.Hashtable;

/**
 * Root of the network tree: the groups of hosts, keyed by group id. Group 0 holds every host.
 */
public class Network implements ITarget {

	private static final String					NAME	= "Network";

	private Hashtable<Integer, HostsGroup>	hostsGroups;

	public Network(Hashtable<Integer, HostsGroup> hostsGroups) {
		setHostsGroups(hostsGroups);
	}

	public String getName() {
		return NAME;
	}

	public Hashtable<Integer, HostsGroup> getHostsGroups() {
		return hostsGroups;
	}

	public void setHostsGroups(Hashtable<Integer, HostsGroup> hostsGroups) {
		this.hostsGroups = hostsGroups;
		for (HostsGroup group : hostsGroups.values()) {
			group.parent = this;
			for (Host host : group.getHosts().values()) {
				host.parent = group;
			}
		}
	}

	/**
	 * All hosts of the network: those of group 0.
	 */
	public Hashtable<Integer, Host> getHosts() {
		return hostsGroups.get(0).getHosts();
	}

	/**
	 * Takes the stored hosts: group 0 gets all of them, every other group a copy of each of its
	 * own, so each group shows the new values.
	 */
	public void setHosts(Hashtable<Integer, Host> hosts) {
		for (HostsGroup group : hostsGroups.values()) {
			Hashtable<Integer, Host> groupHosts = new Hashtable<Integer, Host>();
			for (Host host : hosts.values()) {
				if (group.getId() == 0 || group.getHosts().containsKey(host.getId())) {
					groupHosts.put(host.getId(), new Host(host.getId(), host.getName(), host.getIPv4(),
							host.getPort(), host.isUseSSL(), host.getVersion(), host.getUserName(),
							host.getUserPasswordHash()));
				}
			}
			group.setHosts(groupHosts);
		}
		setHostsGroups(hostsGroups);
	}

	/**
	 * True when another host has the same address and name.
	 */
	public boolean isHostExists(Host host) {
		for (Host other : getHosts().values()) {
			if (other.getId() != host.getId() && other.getIPv4().equals(host.getIPv4())
					&& other.getName().equals(host.getName())) {
				return true;
			}
		}
		return false;
	}
}
