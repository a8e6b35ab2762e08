package com.melmefen.ajax;

import org.w3c.dom.Element;

/**
 * One element of an XML reply: its name and attributes.
 */
public class XMLResponseObject implements IResponseObject {

	private Element	element;

	public XMLResponseObject(Element element) {
		this.element = element;
	}

	public String getName() {
		return element.getTagName();
	}

	/**
	 * Returns an empty string when the element has no such attribute.
	 */
	public String getAttribute(String name) {
		return element.getAttribute(name);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append(getName());
		for (int i = 0; i < element.getAttributes().getLength(); i++) {
			sb.append(" ").append(element.getAttributes().item(i).toString());
		}
		return sb.toString();
	}
}
