/*
 * Builds Network from the groups table of a temporary database that holds two hosts, room and
 * hall. The tests check three things: a HostsGroup copies the hosts it is given rather than
 * sharing the network's map; setHosts brings new host values and parents into every group; and
 * isHostExists matches hosts on name and address but not port. The quoted comments name the group
 * dialog buttons that make the same calls.
 */
package com.melmefen.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmefen.db.DBConnection;
import com.melmefen.db.DBTableGroups;
import com.melmefen.db.DBTableHosts;

import java.nio.file.Files;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The network tree's model as the Network part loads it from the database. */
class NetworkTest {

	private DBTableHosts	tblHosts;
	private DBTableGroups	tblGroups;
	private Host			room;
	private Host			hall;

	@BeforeEach
	void setUp() throws Exception {
		DBConnection dbc = new DBConnection(Files.createTempFile("network", ".db").toString());
		tblGroups = new DBTableGroups(dbc);
		tblHosts = new DBTableHosts(dbc);
		// After add, getId() returns the key that the network's and groups' maps use below.
		room = new Host("room", "10.0.0.1", 80, false);
		hall = new Host("hall", "10.0.0.2", 80, false);
		tblHosts.add(room);
		tblHosts.add(hall);
	}

	@Test
	void groupKeepsItsOwnCopyOfTheHosts() throws Exception {
		// No group has been saved yet, but the network's host map still holds both hosts.
		Network network = new Network(tblGroups.getAll());
		HostsGroup group = new HostsGroup();
		group.setHosts(network.getHosts()); // ">>"
		group.removeHost(room); // "<"
		// Removing room from the group leaves the network's map whole, so setHosts took a copy.
		assertEquals(Set.of(room.getId(), hall.getId()), network.getHosts().keySet());
		assertEquals(Set.of(hall.getId()), group.getHosts().keySet());
		group.removeHosts(); // "<<"
		group.setHost(network.getHosts().get(room.getId())); // ">"
		tblGroups.add(group);
		// Read back from the table, the saved group holds room alone.
		assertEquals(Set.of(room.getId()), tblGroups.getAll().get(group.getId()).getHosts().keySet());
	}

	@Test
	void setHostsShowsNewValuesInEveryGroup() throws Exception {
		HostsGroup group = new HostsGroup(0, "floor", "first floor");
		group.setHost(room);
		tblGroups.add(group);
		Network network = new Network(tblGroups.getAll());

		room.setVersion("2.0");
		tblHosts.update(room);
		Host cellar = new Host("cellar", "10.0.0.3", 80, false);
		tblHosts.add(cellar);
		// The network was built before the version change and before cellar existed, so only
		// setHosts brings them in.
		network.setHosts(tblHosts.getAll());

		// Group 0 holds every host; floor is looked up by the id the table gave it.
		HostsGroup all = network.getHostsGroups().get(0);
		HostsGroup floor = network.getHostsGroups().get(group.getId());
		assertEquals(Set.of(room.getId(), hall.getId(), cellar.getId()), all.getHosts().keySet());
		assertEquals(Set.of(room.getId()), floor.getHosts().keySet());
		assertEquals("2.0", floor.getHosts().get(room.getId()).getVersion());
		assertEquals("2.0", all.getHosts().get(room.getId()).getVersion());
		// Each host copy points at the group that holds it, and each group points at the network.
		assertSame(floor, floor.getHosts().get(room.getId()).getParent());
		assertSame(network, floor.getParent());
	}

	@Test
	void hostExistsWithTheSameAddressAndName() throws Exception {
		Network network = new Network(tblGroups.getAll());
		// The same name and address on another port still counts as present; a different address
		// or name does not.
		assertTrue(network.isHostExists(new Host("room", "10.0.0.1", 8080, false)));
		assertFalse(network.isHostExists(new Host("room", "10.0.0.2", 80, false)));
		assertFalse(network.isHostExists(new Host("attic", "10.0.0.1", 80, false)));
		assertFalse(network.isHostExists(network.getHosts().get(room.getId())), "a host is no duplicate of itself");
	}
}
