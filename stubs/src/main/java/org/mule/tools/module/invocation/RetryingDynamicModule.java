/* Stand-in for the Mule module tools, which no registry serves: only what the adapter calls. */
package org.mule.tools.module.invocation;

import java.util.Map;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.retry.RetryCallback;
import org.mule.api.retry.RetryContext;
import org.mule.retry.policies.AbstractPolicyTemplate;
import org.mule.tools.module.model.Module;

/** Runs every invocation through a retry policy template, whose policy and notifier see each failure. */
public class RetryingDynamicModule extends DynamicModule {
	private final AbstractPolicyTemplate retryPolicyTemplate;

	public RetryingDynamicModule(Module module, Map<String, Object> parameters, AbstractPolicyTemplate retryPolicyTemplate) {
		super(module, parameters);
		this.retryPolicyTemplate = retryPolicyTemplate;
	}

	@Override
	public Object invoke(final String processorName, final Map<String, Object> overriddenParameters) throws MuleException {
		final Object[] result = new Object[1];
		try {
			retryPolicyTemplate.execute(new RetryCallback() {
				public void doWork(RetryContext context) throws Exception {
					result[0] = RetryingDynamicModule.super.invoke(processorName, overriddenParameters);
				}

				public String getWorkDescription() {
					return processorName;
				}
			}, null);
		} catch (MuleException e) {
			throw e;
		} catch (Exception e) {
			throw new MessagingException((MuleEvent) null, e);
		}
		return result[0];
	}
}
