/*
 * Manual driver that sends device requests to one shared Host and prints whether each one
 * succeeded. Each test wraps the Host in a request object, calls run(), and branches on its
 * boolean result. main must assign the static host before any test runs, since every test reads
 * it; only the reboot test is called, and the others run by editing main.
 */
package com.melmefen.tests;

import com.melmefen.ajax.AjaxConfigCan;
import com.melmefen.ajax.AjaxGetVersion;
import com.melmefen.ajax.AjaxReboot;
import com.melmefen.ajax.AjaxSaveToFlash;
import com.melmefen.models.Host;

public class TestAjaxRequests {

	/**
	 * Shared target for all tests; it stays null until main assigns it.
	 */
	static Host host;
	
	
	private static void testGetVersion(){
		AjaxGetVersion getVersion = new AjaxGetVersion(host);
		if (getVersion.run()){
			System.out.println("Get Version: "+host.getName()+" ( "+host.getVersion()+" )");
		}else{
			System.out.println("Save to flash failed");
		}
	}
	
	private static void testSaveToFlash(){
		AjaxSaveToFlash saveToFlash = new AjaxSaveToFlash(host);
		if (saveToFlash.run()){
			System.out.println("Save to flash: success");
		}else{
			System.out.println("Save to flash: failed");
		}
	}
	
	private static void testReboot(){
		AjaxReboot reboot = new AjaxReboot(host);
		if (reboot.run()){
			System.out.println("Reboot: success");
		}else{
			System.out.println("Rebbot: failed");
		}
	}
	
	private static void testCanConfig(){
		AjaxConfigCan ctrlCan = new AjaxConfigCan(host, "can0");
		if (ctrlCan.run()){
			System.out.println("Can Config: success");
		}else{
			System.out.println("Can Config: failed");
		}
	}
	
	public static void main(String[] args) {
		host = new Host("Test Host", "192.168.1.192", 80, false);
		testReboot();
	}
}
