/*
 * Static helpers over DOM documents for the adapter's payloads: parsing a stream, reading element
 * text under the root, reading the root tag, and producing a fixed empty document. The parser
 * factory is not set namespace-aware, so element names keep their prefixes; for that reason
 * firstNamedTextNode strips the prefix before comparing. The document-reading methods and parse
 * reject null input with IllegalArgumentException.
 */
package com.garletia.adapter.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XML {

	private static final String NAMESPACE_DELIMITER = ":";

	private XML() {
	}

	/**
	 * For each element among the document's children, collects the text content of each direct
	 * element child and skips whitespace and other non-element nodes. For
	 * <Rows><Row>a</Row><Row>b</Row></Rows> the result is [[a, b]]. A root without element
	 * children adds no inner list, so the result can be empty.
	 */
	public static List<List<String>> textNodes(Document document) {
		if (document == null) {
			throw new IllegalArgumentException("null document");
		}
		NodeList rootNodes = document.getChildNodes();
		int rootNodesLength = rootNodes.getLength();
		List<List<String>> allTextNodes = new ArrayList<List<String>>(rootNodesLength);
		for (int i = 0; i < rootNodesLength; i++) {
			Node rootNode = rootNodes.item(i);
			if (Node.ELEMENT_NODE == rootNode.getNodeType()) {
				NodeList childNodes = rootNode.getChildNodes();
				int childNodesLength = childNodes.getLength();
				List<String> textNodes = new ArrayList<String>(childNodesLength);
				for (int j = 0; j < childNodesLength; j++) {
					Node node = childNodes.item(j);
					if (Node.ELEMENT_NODE == node.getNodeType()) {
						textNodes.add(node.getTextContent());
					}
				}
				if (!textNodes.isEmpty()) {
					allTextNodes.add(textNodes);
				}
			}
		}
		return allTextNodes;
	}
	
	/**
	 * Looks only at direct children of the root element and returns the full text of the first one
	 * whose name, minus any prefix, equals tagName. With ns0:Id present, tagName Id matches.
	 * Returns null when nothing matches.
	 */
	public static String firstNamedTextNode(Document document, String tagName) {
		if (document == null) {
			throw new IllegalArgumentException("null document");
		}
		if (tagName == null) {
			throw new IllegalArgumentException("null tagName");
		}
		Element rootElement = document.getDocumentElement();
		NodeList childNodes = rootElement.getChildNodes();
		int childNodesLength = childNodes.getLength();
		for (int j = 0; j < childNodesLength; j++) {
			Node node = childNodes.item(j);
			String nodeNameWithoutNamespace = stripNamespaceIfNecessary(node.getNodeName());
			if (tagName.equals(nodeNameWithoutNamespace)) {
				return node.getTextContent();
			}
		}
		return null;
	}

	/**
	 * Returns the raw name of the document's first child with any prefix kept, for example
	 * ns0:Request.
	 */
	public static String rootTag(Document document) {
		if (document == null) {
			throw new IllegalArgumentException("null document");
		}
		NodeList nodes = document.getChildNodes();
		if (nodes.getLength() <= 0) {
			throw new IllegalArgumentException("Document should have at list one child node.");
		}
		return nodes.item(0).getNodeName();
	}

	public static Document parse(InputStream contentStream) throws ParserConfigurationException, SAXException, IOException {
		if (contentStream == null) {
			throw new IllegalArgumentException("null content");
		}
		// setFeature throws ParserConfigurationException when the underlying parser does not
		// support a feature, and parse passes that on to its caller.
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from incoming payloads
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		return documentBuilder.parse(contentStream);
	}

	/**
	 * Cuts at the first colon only: ns0:Name gives Name and a:b:c gives b:c, while names without a
	 * colon come back unchanged. tagName must not be null.
	 */
	public static String stripNamespaceIfNecessary(String tagName) {
		if (tagName.contains(NAMESPACE_DELIMITER)) {
			return tagName.substring(tagName.indexOf(NAMESPACE_DELIMITER) + 1);
		} else {
			return tagName;
		}
	}

	/**
	 * Serves as the response body when a synchronous operation produced no payload; each call
	 * returns a new array.
	 */
	public static byte[] emptyDocument() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<empty/>".getBytes();
	}
}
