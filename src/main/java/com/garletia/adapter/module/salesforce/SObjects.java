/*
 * Converts Salesforce sObject XML into plain maps and back. parse looks at the children of the
 * document's first node whose names end in sObjects. It turns each one into a map from child
 * element name to text, takes its type from a type attribute or a type child, and groups the maps
 * by type. asTypedObject then converts the string values to the Java types that each field's SOAP
 * type calls for. generateQueryResponse and generateSubscriptionResponse go the other way: they
 * write typed maps as query or subscription response XML through generate, which writes one
 * element per map.
 */
package com.garletia.adapter.module.salesforce;

import com.garletia.adapter.helper.XML;
import com.sforce.soap.partner.Field;
import com.sforce.ws.bind.TypeInfo;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.parser.XmlOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mule.api.MuleException;
import org.mule.tools.module.invocation.DynamicModule;
import org.mule.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SObjects {
	
	private static final String SALESFORCE_ENTERPRISE_NAMESPACE = "urn:enterprise.soap.sforce.com";
	private static final String OBJECTS_TAG_NAME = "sObjects";

    static final String TYPE_ATTRIBUTE_NAME = "type";
    /**
     * Shared by asTypedObject, which reads strings into typed values, and by generate, which
     * writes typed values back out as XML.
     */
    private static final TypeMapper TYPE_MAPPER = new TypeMapper();
    
    private SObjects() {
	}
    
    /**
     * A type attribute wins over a type child. With xsi:type="sf:Account", the prefix is stripped
     * from both the attribute name and its value, giving Account, and the map is left as it is, so
     * a type child element would stay among the fields. Without such an attribute, the type entry
     * is removed from the map and returned, so it is not later treated as a field. If neither is
     * present, null is returned.
     */
    public static String extractType(final Node node, final Map<String, String> attributes) {
		if (node.hasAttributes()) {
			final NamedNodeMap nodeAttributes = node.getAttributes();
			for (int i = 0; i < nodeAttributes.getLength(); i++) {
				final Node nodeAttribute = nodeAttributes.item(i);
				if (TYPE_ATTRIBUTE_NAME.equals(XML.stripNamespaceIfNecessary(nodeAttribute.getNodeName()))) {
					return XML.stripNamespaceIfNecessary(nodeAttribute.getNodeValue());
				}
			}
		}
		return attributes.remove(TYPE_ATTRIBUTE_NAME);
	}

    /**
     * Keys of the result are sObject types, and each list keeps the document order of that type's
     * objects. A payload with no sObjects gives an empty map, while a single object without a type
     * fails the whole parse.
     */
    public static Map<String, List<Map<String, String>>> parse(final Document payload) {
    	final Map<String, List<Map<String, String>>> typedObjects = new HashMap<String, List<Map<String, String>>>();
		
		final List<Node> sObjectNodes = SObjects.findSObjectRootNodes(payload);
		for (Node rootNode : sObjectNodes) {
			final Map<String, String> attributes = extractSObjectAttributes(rootNode);
			final String type = extractType(rootNode, attributes);
			if (null == type) {
				throw new IllegalArgumentException("Cannot access type attribute");
			}
			addObjects(type, typedObjects, attributes); 
		}
		return typedObjects;
	}

	/**
	 * The list for a type is created on its first object, so every list in typedObjects holds at
	 * least one map.
	 */
	private static void addObjects(final String type, final Map<String, List<Map<String, String>>> typedObjects,
			final Map<String, String> attributes) {
		List<Map<String, String>> objectsOfType = typedObjects.get(type);
		if (null == objectsOfType) {
			objectsOfType = new ArrayList<Map<String, String>>();
			typedObjects.put(type, objectsOfType); 
		}
		objectsOfType.add(attributes);
	}

	/**
	 * Each child element becomes one entry keyed by its stripped name; if two children share a name,
	 * the later value wins. Text between the elements, such as indentation, is skipped.
	 */
	private static Map<String, String> extractSObjectAttributes(final Node rootNode) {
		final NodeList attributeNodes = rootNode.getChildNodes();
		int attributeNodesLength = attributeNodes.getLength();
		final Map<String, String> attributes = new HashMap<String, String>(attributeNodesLength);
		for (int i = 0; i < attributeNodesLength; i++) {
			final Node node = attributeNodes.item(i);
			if (Node.ELEMENT_NODE != node.getNodeType()) {
				continue;
			}
			final String key = XML.stripNamespaceIfNecessary(node.getNodeName());						
			attributes.put(key, node.getTextContent());
		}
		return attributes;
	}

    /**
     * The map is changed in place: its type entry is removed and written as the xsi:type
     * attribute, so it is not also written as a field; for example, type Account gives
     * xsi:type="sf:Account". Each remaining entry becomes an element named "sf:" plus its key,
     * written by TYPE_MAPPER from the entry's value.
     */
    private static void generate(final String tagname, final XmlOutputStream outputStream, final Map<String, Object> object) throws IOException {
		 outputStream.writeStartTag("", tagname);

		 
		 final String type = (String) object.remove(TYPE_ATTRIBUTE_NAME);
		 if (null != type) {
			 outputStream.writeAttribute("", "xsi:type", "sf:" + type);
		 }
		 outputStream.writeAttribute("", "xmlns:sf", "urn:sobject.enterprise.soap.sforce.com");
		 

		 for (Map.Entry<String, Object> entry : object.entrySet()) {
		     String tagName = entry.getKey();
		     TypeInfo info = new TypeInfo("", "sf:" + tagName, "", "", 1, 1, true);
		     TYPE_MAPPER.writeObject(outputStream, info, entry.getValue(), true);
		 }
		 outputStream.writeEndTag("", tagname);
	}

	/**
	 * Produces the root element, then result with done set to true, an empty queryLocator, one
	 * records element per map and a size equal to the list's size. An empty list gives no records
	 * and size 0. Each map passes through generate, so its type entry is removed. An IOException
	 * is rethrown as an unchecked RuntimeException.
	 */
	public static byte[] generateQueryResponse(final List<Map<String, Object>> objects, final String rootElementName, final String rootElementNamespace) {
		try {
			final ByteArrayOutputStream o = new ByteArrayOutputStream();
			final XmlOutputStream out = new XmlOutputStream(o, false);
			
			out.startDocument();
			out.writeStartTag(rootElementNamespace, rootElementName);
			
			// the default namespace is only declared when a root namespace is given
			if ( ! StringUtils.isEmpty(rootElementNamespace)) {
				out.writeAttribute("", "xmlns", SALESFORCE_ENTERPRISE_NAMESPACE);
			}
			out.writeAttribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			
			out.writeStartTag("", "result"); // FIXME maybe configrable
			out.writeStartTag("", "done"); // FIXME maybe configrable
			out.writeText("true");
			out.writeEndTag("", "done");
			out.writeStartTag("", "queryLocator"); // FIXME maybe configrable
			out.writeEndTag("", "queryLocator");
			
			for (Map<String, Object> object : objects) {
				generate("records", out, object); // FIXME maybe configrable
			}
	 
			out.writeStartTag("", "size"); // FIXME maybe configrable
			out.writeText(Integer.toString(objects.size()));
			out.writeEndTag("", "size");
					
			out.writeEndTag("", "result");
			out.writeEndTag(rootElementNamespace, rootElementName);

			out.endDocument();
			// The XML stream is closed before toByteArray so that everything written has reached
			// the byte buffer.
			out.close();
			
			return o.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("IO-Error when constructing XML from sObject-list");
		}
	}
	
	/**
	 * Writes channel, createdDate and type as text elements in the Salesforce enterprise
	 * namespace, followed by the one object as an sObjects element. The type argument fills the
	 * type element, while the object's own type entry, if present, becomes the xsi:type attribute
	 * of sObjects.
	 */
	public static byte[] generateSubscriptionResponse(final Map<String, Object> object, final String rootElementName, final String rootElementNamespace, final String channel, final String createdDate, final String type) {
		try {
			final ByteArrayOutputStream o = new ByteArrayOutputStream();
			final XmlOutputStream out = new XmlOutputStream(o, false);
			
			out.startDocument();
			out.writeStartTag(rootElementNamespace, rootElementName);
			
			// the default namespace is only declared when a root namespace is given
			if ( ! StringUtils.isEmpty(rootElementNamespace)) {
				out.writeAttribute("", "xmlns", SALESFORCE_ENTERPRISE_NAMESPACE);
			}
			out.writeAttribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
									
			
			out.writeStringElement(SALESFORCE_ENTERPRISE_NAMESPACE, "channel", channel); // FIXME maybe configurable
			out.writeStringElement(SALESFORCE_ENTERPRISE_NAMESPACE, "createdDate", createdDate); // FIXME maybe configurable
			out.writeStringElement(SALESFORCE_ENTERPRISE_NAMESPACE, "type", type); // FIXME maybe configurable

			
			generate(OBJECTS_TAG_NAME, out, object); // FIXME maybe configrable	

			
			out.writeEndTag(rootElementNamespace, rootElementName);

			out.endDocument();
			out.close();
			
			return o.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException("IO-Error when constructing XML from sObject-list");
		}
	}
	
	/**
	 * Only the direct children of the document's first node are searched. Any node name ending in
	 * sObjects matches, so both sObjects and ns:sObjects are found, and the nodes come back in
	 * document order.
	 */
	public static List<Node> findSObjectRootNodes(Document document) {
		List<Node> nodes = new ArrayList<Node>();
		
		Node firstChild = document.getFirstChild();
	
		// a bit fuzzy
		// the namespace cannot be relied on, hence the node name is matched by its suffix
		final NodeList children = firstChild.getChildNodes();
		int childNodesLength = children.getLength();
		for (int i = 0; i < childNodesLength; i++) {
			final Node node = children.item(i);
			if (node.getNodeName().endsWith(OBJECTS_TAG_NAME)) {
				nodes.add(node);
			}
		}
		
		return nodes;
	}
	
	/**
	 * Each string value is deserialized as the field's XML Schema (SOAP) type, as found by
	 * SObjectTypeFinder for this sObject type. init runs once, before any lookup.
	 */
	public static List<Map<String, Object>> asTypedObject(final DynamicModule module, final String type,
			final List<Map<String, String>> objects) throws MuleException {
		final List<Map<String, Object>> typedObjects = new ArrayList<Map<String, Object>>(objects.size());
		final SObjectTypeFinder typeFinder = new SObjectTypeFinder(type, module);
		typeFinder.init();
		
		for (Map<String, String> object : objects) {
			final Map<String, Object> typedObject = new HashMap<String, Object>();
			for (Map.Entry<String, String> attributeEntry : object.entrySet()) {
				final String attributeName = attributeEntry.getKey();
				final Field field = typeFinder.findField(attributeName);
				// A field the type lacks keeps its string value, for Salesforce to report.
				final String attributeType = null == field ? "string" : XML.stripNamespaceIfNecessary(field.getSoapType().toString());
				// A field with SOAP type xsd:double gives double once the prefix is stripped, so
				// the string 12.5 is read as an XML Schema double. A field the type lacks is read
				// as an XML Schema string.
				final Object value = TYPE_MAPPER.deserialize(attributeEntry.getValue(), new QName("http://www.w3.org/2001/XMLSchema", attributeType));
				typedObject.put(attributeName, value);
			}
			typedObjects.add(typedObject);
		}
		return typedObjects;
	}

}
