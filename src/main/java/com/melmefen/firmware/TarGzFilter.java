/*
 * Holds bare file names that TarGz.pack looks up exactly against each entry's last name component;
 * duplicates collapse, and print lists names in unspecified order.
 */
package com.melmefen.firmware;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TarGzFilter {

	Set<String> filter = new HashSet<String>();
	
	public void clear() {
		filter.clear();
	}
	
	public void addAll(List<String> files) {
		filter.addAll(files);
	}
	
	public boolean contains(String fileName) {
		return filter.contains(fileName);
	}

	public void print() {
		Iterator<String> iterator = filter.iterator();
		while (iterator.hasNext()) {
			String fileName = iterator.next();
			System.out.println(fileName);
		}
	}
	
}
