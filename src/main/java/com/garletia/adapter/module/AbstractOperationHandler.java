/*
 * Base for operation handlers that bind one operation name to a Mule dynamic module and forward
 * parameter maps to it. Both values are required at construction and never change afterwards.
 */
package com.garletia.adapter.module;

import java.util.Map;

import org.mule.api.MuleException;
import org.mule.tools.module.invocation.DynamicModule;

public abstract class AbstractOperationHandler implements OperationHandler {
	private final String methodName;
	private final DynamicModule module;

	
	
	public AbstractOperationHandler(String methodName, DynamicModule module) {
		super();
		if (methodName == null) {
			throw new IllegalArgumentException("null methodName");
		}
		if (module == null) {
			throw new IllegalArgumentException("null module");
		}
		this.methodName = methodName;
		this.module = module;
	}

	@Override
	public final String getOperationName() {
		return methodName;
	}
	
	protected final DynamicModule getModule() {
		return module;
	}

	protected final <T> T invoke(Map<String, Object> parameters) throws MuleException {
		return invoke(getOperationName(), parameters);
	}

	@SuppressWarnings("unchecked")
	protected final <T> T invoke(String processorName, Map<String, Object> parameters) throws MuleException {
		return (T) getModule().invoke(processorName, parameters);
	}

}
