/* Stand-in for the Mule module tools, which no registry serves: only what the adapter calls. */
package org.mule.tools.module.invocation;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.tools.module.model.Module;

/**
 * Invokes a module's processors and subscribes to its sources by name. The module's parameters
 * go with every call, overridden by the call's own; a failure comes as a MessagingException
 * around its cause.
 */
public class DynamicModule {
	public interface Listener {
		void onEvent(MuleMessage message);
	}

	private final Module module;
	private final Map<String, Object> parameters;
	private final Map<String, Runnable> subscriptions = new HashMap<String, Runnable>();

	public DynamicModule(Module module, Map<String, Object> parameters) {
		this.module = module;
		this.parameters = parameters;
	}

	public Object invoke(String processorName, Map<String, Object> overriddenParameters) throws MuleException {
		try {
			return module.getConnector().process(processorName, connect(overriddenParameters));
		} catch (Exception e) {
			throw new MessagingException((MuleEvent) null, e);
		}
	}

	public synchronized void subscribe(String sourceName, Map<String, Object> overriddenParameters, Listener listener) throws MuleException {
		try {
			subscriptions.put(sourceName, module.getConnector().subscribe(sourceName, connect(overriddenParameters), listener));
		} catch (Exception e) {
			throw new MessagingException((MuleEvent) null, e);
		}
	}

	public synchronized void unsubscribe(String sourceName) throws MuleException {
		Runnable subscription = subscriptions.remove(sourceName);
		if (subscription != null) {
			subscription.run();
		}
	}

	public synchronized void dispose() {
		for (Runnable subscription : subscriptions.values()) {
			subscription.run();
		}
		subscriptions.clear();
	}

	private Map<String, Object> connect(Map<String, Object> overriddenParameters) throws Exception {
		Map<String, Object> callParameters = new HashMap<String, Object>(parameters);
		callParameters.putAll(overriddenParameters);
		module.getConnectionManager().connect(module.getUsername(), module.getPassword(), module.getSecurityToken(), callParameters);
		return callParameters;
	}
}
