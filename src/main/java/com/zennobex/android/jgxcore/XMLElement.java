/*
 * Builds a tree of elements from a pull-parser stream and lets callers search it by name and read
 * attributes and children. parseStream keeps a stack of open elements. Each start tag creates an
 * element, attaches it to the top of the stack or makes it the root, and pushes it. Each end tag
 * pops one element. Text and other events are skipped.
 */
package com.zennobex.android.jgxcore;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * An element of a parsed XML document: its name, its attributes in document order and its child
 * elements. Text content is not kept.
 */
public class XMLElement {
	private String mName = null;
	private LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();
	private Vector<XMLElement> mChildren = new Vector<XMLElement>();

	public static XMLElement parseStream(InputStream s, String encoding) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(s, encoding);
		Vector<XMLElement> open = new Vector<XMLElement>();
		XMLElement root = null;
		for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
			if (type == XmlPullParser.START_TAG) {
				XMLElement e = new XMLElement();
				e.mName = parser.getName();
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					e.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
				}
				if (open.isEmpty()) {
					root = e;
				} else {
					// Children are appended as their start tags arrive, so enumerateChildren
					// returns them in document order: for example, <a><b/><c/></a> gives b, then
					// c.
					open.lastElement().mChildren.addElement(e);
				}
				open.addElement(e);
			} else if (type == XmlPullParser.END_TAG) {
				open.removeElementAt(open.size() - 1);
			}
		}
		return root;
	}

	/**
	 * Depth first, this element included: the first element with that name, or null.
	 */
	public XMLElement findNode(String name) {
		if (name.equals(mName)) {
			return this;
		}
		for (XMLElement child : mChildren) {
			XMLElement found = child.findNode(name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public String getName() {
		return mName;
	}

	public String getStringAttribute(String name) {
		return mAttributes.get(name);
	}

	public Enumeration<String> enumerateAttributeNames() {
		// Copies the key set into a new Vector, so the enumeration keeps document order and does
		// not change if the map changes later.
		return new Vector<String>(mAttributes.keySet()).elements();
	}

	public Enumeration<XMLElement> enumerateChildren() {
		return mChildren.elements();
	}
}
