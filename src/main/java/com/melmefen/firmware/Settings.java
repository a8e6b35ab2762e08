package com.melmefen.firmware;

import com.melmefen.models.Host;
import com.melmefen.models.IObservable;
import com.melmefen.models.IObserver;
import com.melmefen.models.ITarget;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Represents whole settings file
 */
public class Settings implements IObservable {

	/** Groups of settings */
	private static final String GROUP_ACCESSKEY = "Access keys database",
			GROUP_CANBUS = "CAN Bus", GROUP_ELEMENTS = "Elements",
			GROUP_HTTP = "HTTP server", GROUP_DYNDNS = "DynDNS",
			GROUP_LOG = "Log", GROUP_MAP = "Map", GROUP_NETWORK = "Network",
			GROUP_RADIUS = "Radius", GROUP_SNMP = "SNMP", GROUP_TIME = "Time",
			GROUP_UPDATE = "Update", GROUP_USBWEBCAM = "USB Web camera",
			GROUP_USERS = "Users";

	/** Filenames stored to groups */
	private static final Hashtable<String, String> FILE2GROUP = new Hashtable<String, String>() {
		{
			put("accessd.xml", GROUP_ACCESSKEY);
			put("access.sqlite", GROUP_ACCESSKEY);
			put("camerasd.xml", GROUP_ELEMENTS);
			put("can0cfg.xml", GROUP_CANBUS);
			put("can1cfg.xml", GROUP_CANBUS);
			put("canbusd.xml", GROUP_CANBUS);
			put("can.conf", GROUP_CANBUS);
			put("devirtd.xml", GROUP_ELEMENTS);
			put("dyndns.conf", GROUP_DYNDNS);
			put("elementsd.xml", GROUP_ELEMENTS);
			put("gsmmodemd.xml", GROUP_ELEMENTS);
			put("httpd.conf", GROUP_HTTP);
			put("internald.xml", GROUP_ELEMENTS);
			put("log.conf", GROUP_LOG);
			put("map", GROUP_MAP);
			put("network.conf", GROUP_NETWORK);
			put("notifierd.xml", GROUP_ELEMENTS);
			put("radius", GROUP_RADIUS);
			put("radius/radius.conf", GROUP_RADIUS);
			put("snmpd3.conf", GROUP_SNMP);
			put("snmpd.conf", GROUP_SNMP);
			put("snmpdver.conf", GROUP_SNMP);
			put("time.conf", GROUP_TIME);
			put("update.conf", GROUP_UPDATE);
			put("usbwebcam.conf", GROUP_USBWEBCAM);
			put("users.sqlite", GROUP_USERS);
		}
	};

	/** Filenames belonging to each group */
	private static final Hashtable<String, List<String>> GROUP2FILES = new Hashtable<String, List<String>>() {
		{
			put(GROUP_ACCESSKEY,
					Arrays.asList("accessd.xml", "access.sqlite"));
			put(GROUP_CANBUS, Arrays.asList("can0cfg.xml",
					"can1cfg.xml", "canbusd.xml", "can.conf"));
			put(GROUP_ELEMENTS, Arrays.asList("camerasd.xml",
					"devirtd.xml", "elementsd.xml", "gsmmodemd.xml",
					"internald.xml", "notifierd.xml"));
			put(GROUP_HTTP, Arrays.asList("httpd.conf"));
			put(GROUP_DYNDNS, Arrays.asList("dyndns.conf"));
			put(GROUP_LOG, Arrays.asList("log.conf"));
			put(GROUP_MAP, Arrays.asList("map"));
			put(GROUP_NETWORK, Arrays.asList("network.conf"));
			put(GROUP_RADIUS,
					Arrays.asList("radius", "radius.conf"));
			put(GROUP_SNMP, Arrays.asList("snmpd3.conf",
					"snmpd.conf", "snmpdver.conf"));
			put(GROUP_TIME, Arrays.asList("time.conf"));
			put(GROUP_UPDATE, Arrays.asList("update.conf"));
			put(GROUP_USBWEBCAM, Arrays.asList("usbwebcam.conf"));
			put(GROUP_USERS, Arrays.asList("users.sqlite"));
		}
	};

	/** File that should run/reload data from settings (after import) */
	private static final List<String> AUTORUN_SCRIPT = Arrays
			.asList("etc", "settingsset.sh");

	/** Path to settings directory */
	private static final String SETTINGS_DIR_PATH = "./etc/";

	/** Directory to unpack settings */
	private static final String UNPACK_DIR_PATH = SETTINGS_DIR_PATH
			+ "settings";

	/** Temporary file to input settings */
	private static final String INPUT_PACKAGE_NAME = SETTINGS_DIR_PATH
			+ "input.tmp";

	/** Temporary file to output settings */
	private static final String OUTPUT_PACKAGE_NAME = SETTINGS_DIR_PATH
			+ "output.tmp";

	/** Default value for unknown parameters in settings */
	private static final String PARAM_UNKNOWN = "Unknown";

	/** Path to unpack settings */
	private String dirPath = UNPACK_DIR_PATH;

	/** Filename of imported settings */
	private String inputFileName = null;

	/** Filename for exported settings */
	private String outputFileName = OUTPUT_PACKAGE_NAME;

	/** Time of last modification */
	private String time = null;

	/** Selected host */
	private Host host;

	/** File filter for packaging */
	private TarGzFilter filter;

	/** Selected target */
	private ITarget target;

	/** Interface observers list */
	private List<IObserver> observers;

	/**
	 * Initializes all class data and perform cleaning of unpack directory
	 * 
	 * @throws Exception
	 */
	private void initData() throws Exception {
		Encryptor.initProvider();
		observers = new ArrayList<IObserver>();
		filter = new TarGzFilter();
		filter.addAll(AUTORUN_SCRIPT);
		clean();
	}

	/**
	 * Settings constructor, performs data initialization
	 * 
	 * @throws Exception
	 */
	public Settings() throws Exception {
		initData();
	}

	/**
	 * Set imported host
	 * 
	 * @param host
	 *            - host to set
	 */
	public void setHost(Host host) {
		this.host = host;
	}

	/**
	 * Get imported host
	 * 
	 * @return Host object
	 */
	public Host getHost() {
		return (host);
	}

	/**
	 * Set selected target
	 * 
	 * @param target
	 *            Target object
	 */
	public void setTarget(ITarget target) {
		this.target = target;
		notifyObservers();
	}

	/**
	 * Get selected target
	 * 
	 * @return Target object
	 */
	public ITarget getTarget() {
		return (target);
	}

	/**
	 * Get time of last modification
	 * 
	 * @return Time as string
	 */
	public String getTime() {
		return (time);
	}

	/**
	 * Update modification date
	 */
	public void updateTime(Date date) {		
		if (date == null) date = new Date();
		time = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(date);
	}

	/**
	 * Get filename of imported settings
	 * 
	 * @return Filename as string
	 */
	public String getFileName() {
		return (inputFileName);
	}

	/**
	 * Import settings from file
	 * 
	 * @param fileName
	 *            Settings file filename
	 * @throws IOException
	 */
	public void importFile(String fileName) throws IOException {
		inputFileName = fileName;
		if (inputFileName.length() != 0)
			updateTime(new Date(new File(inputFileName).lastModified()));
		host = null;
		notifyObservers();
	}

	/**
	 * Export settings to file
	 * 
	 * @param fileName
	 *            Filename of exported file
	 * @throws IOException
	 */
	public void exportFile(String fileName) throws IOException {
		File tmpfile = new File(outputFileName);
		File newfile = new File(fileName);
		if (!tmpfile.getCanonicalFile().equals(newfile.getCanonicalFile()))
			FileUtils.copyFile(tmpfile, newfile);
	}
	
	/**
	 * Set groups to "imported" files
	 * @return Groups list
	 * @throws Exception
	 */
	public Set<String> getGroups() throws Exception {
		String outDir = dirPath + "/etc";
		Set<String> filenameSet = FILE2GROUP.keySet();
		Set<String> groups = new HashSet<String>();
		Iterator<String> itr = filenameSet.iterator();
		while (itr.hasNext()) {
			String keyName = itr.next();
			String path = outDir + "/" + keyName;
			File file = new File(path);
			if (file.exists())
				groups.add(FILE2GROUP.get(keyName));
		}
		setGroups(groups);
		return (groups);
	}

	/**
	 * Set list of settings groups for pack to file
	 * 
	 * @param groups
	 *            User selected groups list
	 * @throws Exception
	 */
	public void setGroups(Set<String> groups) throws Exception {
		filter.clear();
		filter.addAll(AUTORUN_SCRIPT);
		Iterator<String> iterator = groups.iterator();
		while (iterator.hasNext()) {
			String group = iterator.next();
			List<String> listFiles = GROUP2FILES.get(group);
			if (listFiles != null)
				filter.addAll(listFiles);
		}
		filter.print();
	}

	/**
	 * Clean settings directory
	 * 
	 * @throws IOException
	 */
	public void clean() throws IOException {
		File dir = new File(SETTINGS_DIR_PATH);
		if (dir.exists() && dir.isDirectory())
			FileUtils.cleanDirectory(new File(SETTINGS_DIR_PATH));
		else
			dir.mkdirs();
	}

	/**
	 * Extracts settings from ready file
	 */
	public void unpack() throws Exception {
		String shName = inputFileName + ".sh";
		Encryptor.decrypt(inputFileName, shName);
		SelfExtracted.unpack(shName, dirPath);
		FileUtils.deleteQuietly(new File(shName));
		getGroups();
		notifyObservers();
	}

	/**
	 * Packs settings to file
	 */
	public void pack() throws Exception {
		String tarGzName = dirPath + ".tar.gz";
		String shName = dirPath + ".sh";
		TarGz.pack(dirPath, tarGzName, filter);
		SelfExtracted.pack(tarGzName, shName);
		Encryptor.encrypt(shName, outputFileName);

		FileUtils.deleteQuietly(new File(tarGzName));
		FileUtils.deleteQuietly(new File(shName));
	}

	@Override
	public void addObserver(IObserver o) {
		observers.add(o);
	}

	@Override
	public void removeObserver(IObserver o) {
		observers.remove(o);
	}

	@Override
	public void notifyObservers() {
		for (IObserver observer : observers) {
			observer.update();
		}
	}

}
