package com.garletia.adapter.module.salesforce;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.tools.module.invocation.DynamicModule;

/**
 * Provides type information on sObjects.
 *
 */
public class SObjectTypeFinder {

    /**
     * The type is fixed at construction, and every lookup answers for this one sObject type.
     */
    private final String type;
    private final DynamicModule module;

    /**
     * Result of type description.
     */
    private DescribeSObjectResult sObjectDescription;

    /**
     * Creates an object that can return information about a specific sObject.
     *
     * @param type
     *            sObject type.
     * @param module
     *            Module to use.
     */
    public SObjectTypeFinder(final String type, final DynamicModule module) {
        this.type = type;
        this.module = module;
    }

    /**
     * Initializes description.
     *
     * @throws InitialisationException
     *             on init exception
     * @throws MuleException
     *             on exception
     */
    public void init() throws InitialisationException, MuleException {
        final Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("type", type);
        sObjectDescription = (DescribeSObjectResult) this.module.invoke("describe-sobject", parameters);
    }

    /**
     * Gets the Field object for a specific type.
     *
     * @param name
     *            field name.
     * @return field or null if field is not found.
     */
    public Field findField(final String name) {
        if (sObjectDescription == null) {
            throw new NullPointerException("Not initialized");
        }
        for (final Field field : sObjectDescription.getFields()) {
            if (name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }
}
