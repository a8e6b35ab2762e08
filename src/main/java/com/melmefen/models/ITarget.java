package com.melmefen.models;

/**
 * Element of the network tree that a job can be aimed at: a Host, a HostsGroup or the Network.
 */
public interface ITarget {
}
