/*
 * Small XML and null helpers shared by the back end; parsing and serialization failures both
 * surface as ITMException.
 */
package ibase.utility;

import ibase.webitm.utility.ITMException;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class E12GenericUtility {

	/**
	 * Maps null to the empty string and returns any other value unchanged.
	 */
	public static String checkNull(String input) {
		return input == null ? "" : input;
	}

	/**
	 * Parses an XML string. The factory is left at its defaults, so CDATA sections stay nodes of
	 * their own, an empty one included.
	 */
	public Document parseString(String xmlString) throws ITMException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xmlString)));
		} catch (Exception e) {
			// Malformed XML, an empty string included, ends here as ITMException.
			throw new ITMException(e);
		}
	}

	/**
	 * Writes a DOM node as text without an XML declaration, so the result can be embedded in
	 * another document or compared as it is.
	 */
	public String serializeDom(Node node) throws ITMException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new ITMException(e);
		}
	}
}
