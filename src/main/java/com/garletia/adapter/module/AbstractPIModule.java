/*
 * Base for adapter modules that turn an incoming platform message into a call on a Mule dynamic
 * module and, for synchronous calls, into a response message. The constructor builds a retrying
 * module from a module and parameters supplied by the subclass; subclasses then register handlers
 * keyed by operation name. execute switches to Mule's class loader and calls dispatch. dispatch
 * picks a handler from the message action, parses the payload as XML and hands it over, and
 * execute then decides by function name whether to return nothing or a response record. Subclasses
 * can also subscribe to module sources, and dispose releases the module.
 */
package com.garletia.adapter.module;

import com.garletia.adapter.helper.Channels;
import com.garletia.adapter.helper.ExceptionHelper;
import com.garletia.adapter.helper.IPILogger;
import com.garletia.adapter.helper.PILogger;
import com.garletia.adapter.helper.Payload;
import com.garletia.adapter.helper.XML;
import com.garletia.adapter.ra.XIMessageFactoryImpl;
import com.garletia.adapter.ra.XIMessageRecordImpl;
import com.sap.aii.af.lib.mp.processor.ModuleProcessor;
import com.sap.aii.af.lib.mp.processor.ModuleProcessorException;
import com.sap.aii.af.lib.mp.processor.ModuleProcessorFactory;
import com.sap.aii.af.lib.ra.cci.XIInteractionSpec;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.aii.af.service.cpa.Channel;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.exception.InvalidParamException;
import com.sap.engine.interfaces.messaging.api.exception.PayloadFormatException;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;
import javax.xml.parsers.ParserConfigurationException;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.retry.RetryPolicy;
import org.mule.retry.policies.AbstractPolicyTemplate;
import org.mule.tools.module.invocation.DynamicModule;
import org.mule.tools.module.invocation.RetryingDynamicModule;
import org.mule.tools.module.model.Module;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public abstract class AbstractPIModule implements PIModule {
	protected final static Location LOCATION = Location.getLocation(AbstractPIModule.class.getPackage().getName());
	private final Channel channel;
	private final DynamicModule module;
	/**
	 * Filled through register and keyed by operation name, so a later handler with the same name
	 * replaces the earlier one. Because it is a concurrent map, lookups and registrations from
	 * different threads need no extra locking.
	 */
	private final Map<String, OperationHandler> operationHandlers = new ConcurrentHashMap<String, OperationHandler>();

	public AbstractPIModule(Channel channel) throws ResourceException {
		super();
		if (channel == null) {
			throw new IllegalArgumentException("null channel");
		}
		this.channel = channel;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Module creation runs with Mule's class loader as the context loader, and the caller's
		// loader is restored in finally even when creation throws. Subclass overrides of
		// createModule and createParameters run here, inside the base constructor and before the
		// subclass's own fields are set, so they should rely only on the channel argument.
		Thread.currentThread().setContextClassLoader(MuleContext.class.getClassLoader());
		try {
			module = createConfiguredDynamicModule(channel);
		} finally {
			Thread.currentThread().setContextClassLoader(classLoader);
		}
	}

	protected final Channel getChannel() {
		return channel;
	}

	protected final DynamicModule getModule() {
		return module;
	}

	protected final DynamicModule createConfiguredDynamicModule(Channel channel) throws ResourceException {
		AbstractPolicyTemplate retryPolicyTemplate = createRetryPolicyTemplate();
		IPILogger retryLogger = new PILogger(channel);
		// The notifier is attached before the template is handed to the module. Retry failures are
		// then reported to channel monitoring through a logger that has no message set.
		retryPolicyTemplate.setNotifier(new DefaultRetryNotifier(retryLogger));
		
		return createDynamicModule(createModule(channel), createParameters(channel), retryPolicyTemplate);
	}

	/**
	 * Hook for subclasses that need a different module type; by default the module is wrapped in a
	 * RetryingDynamicModule.
	 */
	protected DynamicModule createDynamicModule(Module module, Map<String, Object> parameters, AbstractPolicyTemplate retryPolicyTemplate) throws ResourceException {
		return createDefaultDynamicModule(module, parameters, retryPolicyTemplate);
	}

	protected final DynamicModule createDefaultDynamicModule(Module module, Map<String, Object> parameters, AbstractPolicyTemplate retryPolicyTemplate) throws ResourceException {
		return new RetryingDynamicModule(module, parameters, retryPolicyTemplate);
	}

	protected abstract Module createModule(Channel channel) throws ResourceException;

	/**
	 * Hook for module parameters; by default the map is empty and unmodifiable.
	 */
	protected Map<String, Object> createParameters(Channel channel) throws ResourceException {
		return createParametersDefault(channel);
	}

	protected Map<String, Object> createParametersDefault(Channel channel) {
		return Collections.emptyMap();
	}

	protected AbstractPolicyTemplate createRetryPolicyTemplate() {
		return new AbstractPolicyTemplate() {
			@Override
			public RetryPolicy createRetryInstance() {
				// Each retry instance gets its own PILogger without a message, together with a
				// policy bound to this module.
				IPILogger piLogger = new PILogger(channel);
				return new DefaultRetryPolicy(AbstractPIModule.this, piLogger);
			}
		};
	}

	/**
	 * An exact action name wins. Otherwise the lower-cased action name is matched by prefix, so
	 * createAccount and CreateAccount both map to the handler registered as create. If a prefix
	 * matches but no handler with that name is registered, the map lookup returns null to the
	 * caller. Names with none of the four prefixes raise a ResourceException that lists the
	 * registered names.
	 */
	protected final OperationHandler getOperationHandler(Message message) throws ResourceException {
		String actionName = message.getAction().getName();
		OperationHandler matchingHandler = operationHandlers.get(actionName);
		if (matchingHandler == null) {
			String lowerCaseActionName = actionName.toLowerCase();
			if (lowerCaseActionName.startsWith("create")) {
				return operationHandlers.get("create");
			} else if (lowerCaseActionName.startsWith("upsert")) {
				return operationHandlers.get("upsert");
			} else if (lowerCaseActionName.startsWith("delete")) {
				return operationHandlers.get("delete");
			} else if (lowerCaseActionName.startsWith("query")) {
				return operationHandlers.get("query");
			} else {
				throw new ResourceException("Unsupported operation " + actionName + "; operation names need to start with one of " + operationHandlers.keySet());
			}
		} else {
			return matchingHandler;
		}
	}

	@Override
	public final Record execute(InteractionSpec spec, XIMessageRecordImpl input, IPILogger logger) throws ResourceException {
		final String SIGNATURE = "execute(InteractionSpec ispec, Record input)";
		LOCATION.entering(SIGNATURE, new Object[] { spec, input });
		// A null spec is rejected before the class loader is switched, so nothing needs restoring
		// on this path.
		if (spec == null) {
			ResourceException exception = new ResourceException("Input ispec is null.");
			LOCATION.throwing(SIGNATURE, exception);
			throw exception;
		}
		XIInteractionSpec interactionSpec = (XIInteractionSpec) spec;
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		// Handlers run with Mule's class loader as the context loader; the finally block restores
		// the caller's loader on every exit path.
		Thread.currentThread().setContextClassLoader(MuleContext.class.getClassLoader());
		try {
			Message message = input.getXIMessage();
			byte[] payload = dispatch(message, logger);
			String functionName = interactionSpec.getFunctionName();
			// Send is asynchronous: any payload produced anyway is reported as an error to
			// monitoring and then discarded, and no record is returned.
			if ("Send".equals(functionName)) {
				if (payload != null) {
					LOCATION.warningT("Function name is Send but an output has been generated: <{0}>", new Object[] { payload });
					logger.reportProcessingStatus(ProcessState.ERROR, "The operation is called asynchronous but has generated a response from Salesforce");
				}
				return null;
			} else if ("Call".equals(functionName)) {
				if (payload == null) {
					LOCATION.warningT("Function name is Call but no output has been generated");
					logger.reportProcessingStatus(ProcessState.ERROR, "The operation is called synchronous but has not generated a response from Salesforce");
				}
				return createOutput(message, payload, logger);
			} else {
				// Any other function name, including null, ends up here and is wrapped below into
				// a ResourceException.
				throw new IllegalArgumentException("Unsupported function name <" + functionName + ">");
			}
		} catch (ResourceException e) {
			throw e;
		} catch (Exception e) {
			String rootCauseMessage = ExceptionHelper.extractRootCauseMessage(e);
			throw new ResourceException(e.getMessage() + ", root cause is: " + rootCauseMessage, e);
		} finally {
			Thread.currentThread().setContextClassLoader(classLoader);
			LOCATION.exiting(SIGNATURE);
		}
	}

	@Override
	public boolean retryOn(Throwable cause) {
		return false;
	}

	protected final void register(OperationHandler handler) {
		operationHandlers.put(handler.getOperationName(), handler);
	}

	protected final Record createOutput(Message message, byte[] payload, IPILogger logger) throws ResourceException, IOException, InvalidParamException,
			PayloadFormatException {
		// The response record is built from the request's parties, services and action and is
		// linked to the request through refToMessageId.
		XIMessageRecordImpl output = new XIMessageRecordImpl(message.getToParty(), message.getFromParty(), message.getToService(), message.getFromService(), message.getAction());
		Message responseMessage = output.getXIMessage();
        responseMessage.setRefToMessageId(message.getMessageId());
        // This changes the logger passed into execute. Later audit entries made through the same
        // logger, including by the caller, are then keyed to the response message.
        logger.setPiMessage(responseMessage);
        
		if (payload == null) { // Just return empty message
			byte[] dummyDocument = XML.emptyDocument();
			logger.reportProcessingStatus(ProcessState.OK, "Sending emty response message", message);
			Payload.populateMessage(responseMessage, dummyDocument);
		} else {
			logger.reportProcessingStatus(ProcessState.OK, "Sending response message", message);
			Payload.populateMessage(responseMessage, payload);
		}
		return output;
		
	}
	
	protected byte[] dispatch(Message message, IPILogger logger) throws ResourceException, MuleException, IOException, InvalidParamException, PayloadFormatException,
			ParserConfigurationException, SAXException {
		// The handler is resolved before the payload is read, so an action without a matching
		// prefix fails without parsing the body.
		OperationHandler operationHandler = getOperationHandler(message);
		com.sap.engine.interfaces.messaging.api.Payload mainPayload = message.getMainPayload();
		InputStream mainPayloadInputStream = mainPayload.getInputStream();
		Document document = XML.parse(mainPayloadInputStream);
		LOCATION.debugT("Received XML payload");
		// Root element name and namespace for the response come from the channel configuration.
		// They reach the handler together with the parsed document and the logger.
		String responseRootElementName = Channels.retrieveQueryResponseRootElementName(channel);
		String responseRootElementNamespace = Channels.retrieveResponseRootElementNamespace(channel);
		PIMessageParameters messageParameters = new PIMessageParameters(document, responseRootElementName, responseRootElementNamespace, logger);
		// The handler returns null when it produced no response, and execute compares that against
		// the function name.
		return operationHandler.handle(messageParameters);
	}

	protected final void subscribe(String sourceName, Map<String, Object> overridenParameters, XIMessageFactoryImpl messageFactory) throws MuleException, ModuleProcessorException {
		// Each subscription gets a new module processor and a listener built from the given
		// message factory and this channel.
		ModuleProcessor moduleProcessor = ModuleProcessorFactory.getModuleProcessor(true, 1, 1000);
		getModule().subscribe(sourceName, overridenParameters, new SubscriptionEventListener(messageFactory, channel, moduleProcessor));
	}

	protected final void unsubscribe(String sourceName) throws MuleException {
		getModule().unsubscribe(sourceName);
	}

	@Override
	public void dispose() {
		disposeDefault();
	}

	protected final void disposeDefault() {
		module.dispose();
	}
}
