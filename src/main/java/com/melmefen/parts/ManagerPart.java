/*
 * Builds an Eclipse e4 part with a Settings tab and a Firmware tab, and queues host jobs in a job
 * viewer placed after the tabs. createComposite first calls dataInit, which makes the shared
 * Settings and Firmware objects and registers an observer on the settings. It then builds the
 * group widgets, which read those objects. When the settings report a change, the observer
 * rebuilds the template info and category groups and lays out the views again. The public job
 * methods wrap the shared settings, the current firmware or just the host in a new job and hand it
 * to the job viewer.
 */
package com.melmefen.parts;

import com.melmefen.Activator;
import com.melmefen.firmware.Encryptor;
import com.melmefen.firmware.Firmware;
import com.melmefen.firmware.Settings;
import com.melmefen.jobs.HostJobConfigCan;
import com.melmefen.jobs.HostJobDownloadingSettings;
import com.melmefen.jobs.HostJobReboot;
import com.melmefen.jobs.HostJobSaveToFlash;
import com.melmefen.jobs.HostJobUpgradeFirmware;
import com.melmefen.jobs.HostJobUploadingSettings;
import com.melmefen.logger.DBLogger;
import com.melmefen.models.Host;
import com.melmefen.models.IHostJob;
import com.melmefen.models.IObserver;
import com.melmefen.models.ITarget;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.eclipse.e4.ui.di.Focus;
import org.eclipse.e4.ui.di.Persist;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class ManagerPart {

	/**
	 * Owner tag passed with every logger call in this class.
	 */
	private final static String LOGGER_OWNER = "Manager";

	private Composite parent;
	/**
	 * Shared by the import/export, template info and category groups and by the settings jobs; the
	 * observer registered on it drives the refresh of the groups.
	 */
	private Settings settings;

	private SashForm sashFormSettings;
	private SettingsTemplateInfo gTemplateInfo;
	private SettingsCategories gCategories;
	private SettingsImportExport gImportExport;

	/**
	 * Replaced by a new object only after a file opens without error; upgradeFirmware passes
	 * whichever object is current when it is called.
	 */
	private Firmware firmware;
	private SashForm sashFormFirmware;
	private GroupFirmware gFirmware;

	private JobViewerPart jobViewer;

	private SettingsPartObserver observer;
	
	private DBLogger logger;

	/**
	 * Must run before any group is built, because the groups read settings and firmware while
	 * creating their widgets; the observer is registered here, before the widgets it refreshes
	 * exist.
	 */
	private void dataInit() {
		try {
			settings = new Settings();
		} catch (Exception e) {
			e.printStackTrace();
		}
		firmware = new Firmware();
		observer = new SettingsPartObserver();
		settings.addObserver(observer);
		logger = Activator.getDbLogger();
	}

	/**
	 * Called by the settings when they change; relies on the group fields, parent and jobViewer
	 * that createComposite assigns, so it works only once that method has finished.
	 */
	public class SettingsPartObserver implements IObserver {
		@Override
		public void update() {
			System.out.println("Update IObserver");
			gTemplateInfo.update();
			gCategories.update();
			parent.layout(true);
			sashFormFirmware.layout(true);
			sashFormSettings.layout(true);
			jobViewer.update();
		}
	}

	/**
	 * Adds two controls, a label and a text field, so each call fills one row of a two-column
	 * grid; a non-editable field gets read-only style instead of a border.
	 */
	private Text createTextField(Composite parent, String label, String value, boolean editable) {
		GridData data_name = new GridData();
		data_name.grabExcessHorizontalSpace = true;
		data_name.horizontalAlignment = GridData.FILL;

		Label lbtName = new Label(parent, SWT.NONE);
		lbtName.setText(label + ": ");
		Text field = new Text(parent, editable ? SWT.BORDER : SWT.READ_ONLY);
		field.setLayoutData(data_name);
		field.setText(value);
		field.setEditable(editable);
		return field;
	}

	/**
	 * fill holds GridData style bits and hspan the number of parent columns the group spans;
	 * columns sets the group's own grid.
	 */
	private Group createGroup(Composite parent, String text, int columns, int hspan, int fill) {
		Group g = new Group(parent, SWT.NONE);
		g.setText(text);
		g.setFont(parent.getFont());
		final GridData gd = new GridData(fill);
		gd.horizontalSpan = hspan;
		g.setLayoutData(gd);
		final GridLayout gl = new GridLayout(columns, false);
		g.setLayout(gl);
		return g;
	}

	public class SettingsImportExport {
		Group group;

		public SettingsImportExport(Composite parent) {
			// Two rows of label plus button in a two-column grid.
			group = createGroup(parent, "Import/Export settings", 2, 1, GridData.FILL_HORIZONTAL);
			Label label = new Label(group, SWT.NONE);
			label.setText("Import from file system:");

			Button button = new Button(group, SWT.PUSH);
			button.setText("Import");
			button.setLocation(20, 45);
			button.pack();
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// dialog.open returns null on cancel, and a path that is not an existing
					// regular file is ignored, so neither case touches the settings.
					FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
					String path = dialog.open();
					if (path != null) {
						File file = new File(path);
						if (file.isFile()) {
							System.out.println(file.toString());
							try {
								// The file is decrypted once before the current settings are
								// cleared, so a file that can't be read leaves them as they were.
								Encryptor.decrypt(path, path + ".sh");
								// Any exception from clean, importFile or unpack skips the
								// remaining steps and reaches the catch below, which only reports
								// it.
								settings.clean();
								settings.importFile(path);
								settings.unpack();
								// Equal weights split the settings tab into thirds across its
								// three groups after an import.
								sashFormSettings.setWeights(new int[] { 1, 1, 1 });
								MessageDialog.openInformation(parent.getShell(), "Info",
										"Import settings successed");
								logger.info(LOGGER_OWNER, "Import settings successed");
							} catch (Exception e1) {
								MessageDialog.openError(parent.getShell(), "Error",
										"Import settings failed");
								logger.error(LOGGER_OWNER, "Import settings failed: " + e1.getMessage() );
							}
						}
					}
				}
			});

			label = new Label(group, SWT.NONE);
			label.setText("Export to file system:");

			button = new Button(group, SWT.PUSH);
			button.setText("Export");
			button.setLocation(20, 45);
			button.pack();
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {

					try {
						// Packing runs before the save dialog opens, so a packing failure returns
						// without asking for a path.
						settings.pack();
					} catch (Exception ex) {
						ex.printStackTrace();
						MessageDialog.openError(parent.getShell(), "Error", "Export settings failed");
						logger.error(LOGGER_OWNER, "Export settings failed: " + ex.getMessage());
						return;
					}

					FileDialog dialog = new FileDialog(parent.getShell(), SWT.SAVE);
					String path = dialog.open();

					if (path != null) {
						try {
							// Only an IOException from writing is caught here.
							settings.exportFile(path);
							MessageDialog.openInformation(parent.getShell(), "Info",
									"Export settings successed");
							logger.info(LOGGER_OWNER, "Export settings successed");
						} catch (IOException e1) {
							MessageDialog.openError(parent.getShell(), "Error",
									"Export settings failed");
							logger.error(LOGGER_OWNER, "Export settings failed: " + e1.getMessage() );
						}
					}
				}
			});
			group.pack();
		}

		public void update() {

		}
	}

	/**
	 * Shows read-only rows for download time, host and file name, each only when settings has a
	 * value for it; until the first update it shows a placeholder label.
	 */
	public class SettingsTemplateInfo {
		Group group;

		/**
		 * Disposes every child, the placeholder label included, so create starts from an empty
		 * group.
		 */
		private void clear() {
			for (Control kid : group.getChildren()) {
				kid.dispose();
			}
		}

		private void create() {

			String time = settings.getTime();

			if (time != null) {
				createTextField(group, "Downloaded at", time, false);
			}

			Host host = settings.getHost();

			if (host != null) {
				createTextField(group, "Host name", host.getName(), false);
				createTextField(group, "Host address", host.getIPv4(), false);
				createTextField(group, "Host version", host.getVersion(), false);
				// Weights follow the order the groups were added in createComposite
				// (import/export, template info, categories), so 2:3:2 gives template info 3 of 7
				// parts of the height.
				sashFormSettings.setWeights(new int[] { 2, 3, 2 });
			}

			String fileName = settings.getFileName();

			if (fileName != null) {
				createTextField(group, "Filename", fileName, false);
			}

		}

		public SettingsTemplateInfo(Composite parent) {
			group = createGroup(parent, "Template info", 2, 0, GridData.FILL_HORIZONTAL);
			Label label = new Label(group, SWT.NONE);
			label.setText("No template loaded yet");
			group.pack();
		}

		/**
		 * Lays out once after removing the old rows and again after adding the new ones.
		 */
		public void update() {
			clear();
			group.layout();
			create();
			group.layout();
		}
	}

	/**
	 * One checkbox per settings group; the checked boxes define the set passed to
	 * settings.setGroups.
	 */
	public class SettingsCategories {
		Group group;

		private void clear() {
			for (Control kid : group.getChildren()) {
				kid.dispose();
			}
		}

		private void create() {

			try {
				Set<String> groups = settings.getGroups();

				Iterator<String> itr = groups.iterator();

				while (itr.hasNext()) {
					String groupName = itr.next();
					// In the six-column grid the boxes wrap after every sixth group.
					Button button = new Button(group, SWT.CHECK);
					button.setText(groupName);
					// The "Network" category starts unchecked and is excluded from the selection
					if (!groupName.matches("Network")) {
						button.setSelection(true);
					} else {
						button.setSelection(false);
						// Removing through the iterator is what keeps Network out of the set given
						// to setGroups below; a name such as NetworkA stays checked, since matches
						// compares the whole string.
						itr.remove();
					}

					button.addSelectionListener(new SelectionAdapter() {
						@Override
						public void widgetSelected(SelectionEvent e) {
							// Rebuilds the selection from every checkbox in the group on each
							// toggle, so the set passed on mirrors exactly what is checked.
							Set<String> groups = new HashSet<String>();
							for (Control kid : group.getChildren()) {
								if (kid instanceof Button) {
									Button btn = (Button) kid;
									if (btn.getSelection()) {
										groups.add(btn.getText());
									}
								}
							}

							try {
								settings.setGroups(groups);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
					});
				}

				// Applies the initial selection: every group except Network.
				settings.setGroups(groups);
			} catch (Exception e) {
				e.printStackTrace();
			}
			group.pack();
		}

		/**
		 * Requires settings to be set already, as create reads its groups at once.
		 */
		public SettingsCategories(Composite parent) {
			group = createGroup(parent, "Categories of settings", 6, 10, GridData.FILL_HORIZONTAL);
			create();
		}

		public void update() {
			clear();
			create();
		}
	}

	public class GroupFirmware {
		Group group;

		private void clear() {
			for (Control kid : group.getChildren()) {
				kid.dispose();
			}
		}

		/**
		 * Always rebuilds the Open row; the version, filename and length rows appear only while
		 * the current firmware reports itself valid.
		 */
		private void create() {
			Label label = new Label(group, SWT.NONE);
			label.setText("Open firmware");

			Button button = new Button(group, SWT.PUSH);
			button.setText("Open");
			button.setLocation(20, 45);
			button.pack();
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
					String path = dialog.open();
					if (path != null) {
						File file = new File(path);
						if (file.isFile()) {
							System.out.println("Firmware:" + file.toString());
							try {
								// A file that fails to open leaves the firmware opened before.
								Firmware opened = new Firmware();
								opened.open(file);
								firmware = opened;
								// Resolves to GroupFirmware.update, which disposes and rebuilds
								// this group to show the new firmware's details.
								update();
							} catch (Exception e1) {
								e1.printStackTrace();
								logger.warning(LOGGER_OWNER, "Wrong firmware file: " + file);
								MessageDialog.openWarning(parent.getShell(), "Warning",
										"Wrong firmware file!\n\n" + file);
							}
						}
					}
				}
			});

			if (firmware != null && firmware.isValid()) {

				createTextField(group, "Version", firmware.getVersion(), false);
				createTextField(group, "Filename", firmware.getFilename(), false);
				createTextField(group, "Length (bytes)", Long.toString(firmware.getLength()), false);

			}
			group.pack();
		}

		public GroupFirmware(Composite parent) {
			group = createGroup(parent, "Firmware", 2, 1, GridData.FILL_HORIZONTAL);
			// The instance made in dataInit is not opened, so the tab starts with only the Open
			// button until a file is opened.
			create();
		}

		/**
		 * Lays out the part and the firmware sash again so the changed number of rows is sized.
		 */
		public void update() {
			clear();
			create();
			parent.layout(true);
			sashFormFirmware.layout(true);
		}
	}

	@PostConstruct
	public void createComposite(Composite parent) {
		// dataInit runs first because the group constructors below read settings and firmware.
		dataInit();
		parent.setLayout(new GridLayout(1, false));

		TabFolder folder = new TabFolder(parent, SWT.NONE);
		folder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		TabItem tab1 = new TabItem(folder, SWT.NONE);
		tab1.setText("Settings");

		// Children of the sash are added in the order import/export, template info, categories,
		// which is the order the weight arrays use.
		sashFormSettings = new SashForm(folder, SWT.VERTICAL);
		gImportExport = new SettingsImportExport(sashFormSettings);
		gTemplateInfo = new SettingsTemplateInfo(sashFormSettings);
		gCategories = new SettingsCategories(sashFormSettings);
		tab1.setControl(sashFormSettings);

		TabItem tab2 = new TabItem(folder, SWT.NONE);
		tab2.setText("Firmware");
		sashFormFirmware = new SashForm(folder, SWT.VERTICAL);
		gFirmware = new GroupFirmware(sashFormFirmware);
		tab2.setControl(sashFormFirmware);

		// Stored after the tabs are built; the observer and GroupFirmware.update use it to lay out
		// the part.
		this.parent = parent;

		// Created last, in the same parent as the tab folder.
		jobViewer = new JobViewerPart(parent);
	}

	@Focus
	public void setFocus() {
	}

	@Persist
	public void save() {

	}

	public void setTarget(ITarget target) {
		settings.setTarget(target);
	}

	public void addJob(IHostJob hostJob) {
		jobViewer.addJob(hostJob);
	}

	public void downloadSettings(Host host) {
		IHostJob hostJob = new HostJobDownloadingSettings(host, settings);
		jobViewer.addJob(hostJob);
	}

	/**
	 * Tries pack up to three times, one second apart, on the calling thread: fail, count 2, sleep;
	 * fail, count 1, sleep; fail, count 0, log the error and stop, so the pauses add up to two
	 * seconds at most. Failures are only logged, never thrown to the caller.
	 */
	public void packSettings() {
		int restartCount = 3;
		while ( true ) {
			try {
				settings.pack();
				logger.info(LOGGER_OWNER, "Packing settings was completeded.");
				break;
			} catch (Exception e1) {
				if ( --restartCount == 0 ) {
					logger.error(LOGGER_OWNER, "Packing settings was aborted. " + e1.getMessage());
					break;
				}
				try {
					// An interrupt during the pause is printed and the loop goes on to the next
					// attempt.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void uploadingSettings(Host host) {
		IHostJob hostJob = new HostJobUploadingSettings(host, settings);
		jobViewer.addJob(hostJob);
	}

	public void upgradeFirmware(Host host) {
		// firmware is read now, so a file opened later does not change the firmware object this
		// job holds.
		IHostJob hostJob = new HostJobUpgradeFirmware(host, firmware);
		jobViewer.addJob(hostJob);
	}

	public void saveToFlash(Host host) {
		IHostJob hostJob = new HostJobSaveToFlash(host);
		jobViewer.addJob(hostJob);
	}

	public void reboot(Host host) {
		IHostJob hostJob = new HostJobReboot(host);
		jobViewer.addJob(hostJob);
	}

	public void configCan(Host host) {
		IHostJob hostJob = new HostJobConfigCan(host);
		jobViewer.addJob(hostJob);
	}

}
