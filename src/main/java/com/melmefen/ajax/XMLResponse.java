/*
 * Parses an XML reply body with the platform DOM parser and keeps each element child of the root,
 * in document order, wrapped as an XMLResponseObject. Text and comment nodes between the elements
 * are skipped.
 */
package com.melmefen.ajax;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML reply of a host: each element under the root element is one XMLResponseObject, in order.
 */
public class XMLResponse implements IResponse {

	/**
	 * Filled only by parse and never cleared, so a second parse appends its objects after the
	 * first's.
	 */
	private ArrayList<IResponseObject>	responseObjects	= new ArrayList<IResponseObject>();

	@Override
	public void parse(InputStream responseBody) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(responseBody)
				.getDocumentElement();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				responseObjects.add(new XMLResponseObject((Element) children.item(i)));
			}
		}
	}

	@Override
	public ArrayList<IResponseObject> getResponseObjects() {
		return responseObjects;
	}
}
