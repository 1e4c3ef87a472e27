/*
 * Static helpers that read named attributes of an Adapter Framework channel. Every typed getter
 * goes through retrieveConfigurationElement, which calls channel.getValueAsString. The int reader
 * and the quality-of-service reader then use isDefined to treat a blank value as unset, and fall
 * back to 0 or ExactlyOnce.
 */
package com.garletia.adapter.helper;

import com.sap.aii.af.service.cpa.CPAException;
import com.sap.aii.af.service.cpa.Channel;
import com.sap.engine.interfaces.messaging.api.DeliverySemantics;

import javax.resource.ResourceException;

/**
 * Reads a channel's configuration attributes. An attribute that the channel does not set is null,
 * and a CPAException becomes a ResourceException.
 */
public final class Channels {
	/**
	 * These are the attribute keys exactly as they are looked up on the channel, so changing one
	 * changes which channel setting is read.
	 */
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	private static final String SECURITY_TOKEN = "securityToken";
	private static final String QUERY_RESPONSE_ROOT_ELEMENT_NAME = "queryResponseRootElementName";
	private static final String SUBSCRIPTION_RESPONSE_ROOT_ELEMENT_NAME = "subscriptionResponseRootElementName";
	private static final String RESPONSE_ROOT_ELEMENT_NAMESPACE = "responseRootElementNamespace";
	private static final String QUALITY_OF_SERVICE = "qualityOfService";
	private static final String QUEUE_NAME = "queueName";

	private Channels() {
	}

	public static String retrieveConfigurationElement(String name, Channel channel) throws ResourceException {
		try {
			return channel.getValueAsString(name);
		} catch (CPAException e) {
			// The message names both the attribute and the channel's object id, and the
			// CPAException is kept as the cause.
			throw new ResourceException("Cannot read attribute " + name + " of channel " + channel.getObjectId() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * An attribute that is not set counts as 0.
	 */
	public static int retrieveConfigurationElementAsInt(String name, Channel channel) throws ResourceException {
		String value = retrieveConfigurationElement(name, channel);
		// The value is trimmed before parsing, so " 42 " gives 42. A non-numeric value such as
		// "4x" makes Integer.parseInt throw NumberFormatException, which is not wrapped in a
		// ResourceException.
		return isDefined(value) ? Integer.parseInt(value.trim()) : 0;
	}

	/**
	 * Null, empty and blank values are not defined.
	 */
	public static boolean isDefined(String value) {
		// Any value that is non-null and keeps at least one character after trim() counts as
		// defined, so "0" and "false" are defined.
		return value != null && value.trim().length() > 0;
	}

	public static String retrieveUsername(Channel channel) throws ResourceException {
		return retrieveConfigurationElement(USERNAME, channel);
	}

	public static String retrievePassword(Channel channel) throws ResourceException {
		return retrieveConfigurationElement(PASSWORD, channel);
	}

	public static String retrieveSecurityToken(Channel channel) throws ResourceException {
		return retrieveConfigurationElement(SECURITY_TOKEN, channel);
	}

	public static String retrieveQueryResponseRootElementName(Channel channel) throws ResourceException {
		return retrieveConfigurationElement(QUERY_RESPONSE_ROOT_ELEMENT_NAME, channel);
	}

	public static String retrieveSubscriptionResponseRootElementName(Channel channel) throws ResourceException {
		return retrieveConfigurationElement(SUBSCRIPTION_RESPONSE_ROOT_ELEMENT_NAME, channel);
	}

	public static String retrieveResponseRootElementNamespace(Channel channel) throws ResourceException {
		return retrieveConfigurationElement(RESPONSE_ROOT_ELEMENT_NAMESPACE, channel);
	}

	/**
	 * The value names a DeliverySemantics constant, such as ExactlyOnceInOrder. A channel that
	 * sets none gets ExactlyOnce.
	 */
	public static DeliverySemantics retrieveQualityOfService(Channel channel) throws ResourceException {
		String value = retrieveConfigurationElement(QUALITY_OF_SERVICE, channel);
		// valueOf needs the exact constant name after trimming, so " ExactlyOnceInOrder " works,
		// but "exactlyonce" throws IllegalArgumentException.
		return isDefined(value) ? DeliverySemantics.valueOf(value.trim()) : DeliverySemantics.ExactlyOnce;
	}

	public static String retrieveQueueName(Channel channel) throws ResourceException {
		return retrieveConfigurationElement(QUEUE_NAME, channel);
	}
}
