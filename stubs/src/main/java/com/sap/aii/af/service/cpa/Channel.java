/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: only what the adapter calls. */
package com.sap.aii.af.service.cpa;

import java.util.Map;

/** A communication channel as the CPA cache holds it: identity, direction and its attributes. */
public class Channel {
	private final String objectId;
	private final Direction direction;
	private final String adapterType;
	private final String adapterNamespace;
	private final Map<String, String> attributes;

	public Channel(String objectId, Direction direction, String adapterType, String adapterNamespace, Map<String, String> attributes) {
		this.objectId = objectId;
		this.direction = direction;
		this.adapterType = adapterType;
		this.adapterNamespace = adapterNamespace;
		this.attributes = attributes;
	}

	public String getObjectId() {
		return objectId;
	}

	public Direction getDirection() {
		return direction;
	}

	public String getAdapterType() {
		return adapterType;
	}

	public String getAdapterNamespace() {
		return adapterNamespace;
	}

	/** The attribute's value, or null where the channel does not set it. */
	public String getValueAsString(String attributeName) throws CPAException {
		return attributes.get(attributeName);
	}
}
