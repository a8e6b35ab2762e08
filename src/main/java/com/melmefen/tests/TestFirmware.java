/*
 * Declares an empty main, so running it does nothing.
 */
package com.melmefen.tests;

public class TestFirmware {

	public static void main(String[] args) {
	}

}
