package uy.com.jalriria.plugin.groupmanager.net;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Arma los documentos XML que se envian al jastserv.
 */
public class XMLHelper {

	/** Crea un documento vacio */
	public static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Crea un elemento con un atributo, sin agregarlo al documento */
	public static Element newElement(Document doc, String name, String attributeName, String attributeValue) {
		Element element = doc.createElement(name);
		element.setAttribute(attributeName, attributeValue);
		return element;
	}

	/** Agrega un hijo con el texto indicado; si el texto es null el hijo queda vacio */
	public static Element addElement(Document doc, Element parent, String name, String text) {
		Element element = doc.createElement(name);
		if (text != null) {
			element.appendChild(doc.createTextNode(text));
		}
		parent.appendChild(element);
		return element;
	}
}
