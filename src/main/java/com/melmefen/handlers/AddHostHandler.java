/*
 * Command handler that finds the network tree part by its model id and asks it to add a host.
 */
package com.melmefen.handlers;

import com.melmefen.parts.NetworkPart;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.widgets.Shell;

public class AddHostHandler {
	public static final String PART_NAME = "com.melmefen.part.NetworkPart";

	@Inject
	private EPartService partService;

	@Execute
	public void execute( Shell shell ) {
		MPart part = partService.findPart( AddHostHandler.PART_NAME );
		// The cast assumes the part registered under PART_NAME holds a NetworkPart.
		NetworkPart networkPart = (NetworkPart) part.getObject();
		// add host in the tree
		networkPart.addHost();
	}
}
