/*
 * Adapter module for one Salesforce communication channel. The constructor registers handlers for
 * query, create, upsert and delete, all built on the Salesforce module that createModule loads and
 * configures with the channel's username, password and security token. createParameters reads the
 * optional proxy settings and, when a proxy host is set, installs a JVM-wide proxy selector for
 * HTTP and HTTPS traffic. retryOn marks Salesforce request-limit errors as worth retrying, and
 * subscribe and unsubscribe start and stop listening on the configured topic.
 */
package com.garletia.adapter.module.salesforce;

import com.garletia.adapter.helper.Channels;
import com.garletia.adapter.helper.IPILogger;
import com.garletia.adapter.module.AbstractPIModule;
import com.garletia.adapter.ra.XIMessageFactoryImpl;
import com.sap.aii.af.lib.mp.processor.ModuleProcessorException;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.aii.af.service.cpa.Channel;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.resource.ResourceException;

import org.mule.api.MessagingException;
import org.mule.api.MuleException;
import org.mule.modules.salesforce.config.SalesforceModuleConnectionManager;
import org.mule.modules.salesforce.config.SalesforceModuleLifecycleAdapter;
import org.mule.tools.module.loader.Loader;
import org.mule.tools.module.model.Module;
import org.mule.util.StringUtils;

/**
 * 
 * A SalesforcePIModule corresponds to exactly one adapter module configuration
 * that resides in an SAP PI Communication Channel.
 * 
 * SAP PI may invoke the three public methods of this class.
 * 
 * SAP PI may also invoke the basic configuration validation functionality
 * defined in the superclass for SalesforcePIModule.
 */
public class SalesforcePIModule extends AbstractPIModule {
	
	/**
	 * Routes HTTP and HTTPS requests, those of the Salesforce connection, to the HTTP proxy at
	 * host:port. All other URIs go to the selector that was the default before this one.
	 */
	static class SalesforceProxySelector extends ProxySelector {
		
		/**
		 * Answers every URI that is neither HTTP nor HTTPS, and answers all URIs when host does
		 * not parse as a URI.
		 */
		private final ProxySelector defaultProxySelector;
		private final String host;
		private final int port;
		
		public SalesforceProxySelector(final ProxySelector defaultProxySelector, final String host, final int port) {
			this.host = host;
			this.port = port;
			this.defaultProxySelector = defaultProxySelector;
		}

		@Override
		// not 100% sure about this implementation
		// TODO check if there is a better one
		public List<Proxy> select(final URI uri) {
			try {
				// The proxy host string must parse as a URI before any request uses the proxy.
				new URI(host);
				if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
					return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
				}
			} catch (URISyntaxException e) {
				LOCATION.warningT("Failed to parse url <" + host + ">");
				LOCATION.throwing(e);
			}
			// else case is not clear
			return defaultProxySelector.select(uri);
		}

		@Override
		public void connectFailed(final URI uri, final SocketAddress sa, final IOException e) {
			LOCATION.warningT("Failed to connect to <" + uri + ">");
			LOCATION.throwing(e);
		}
		
	}

    
	
	private static final String PROXY_HOST_PARAMETER_NAME = "proxyHost";
	private static final String PROXY_PORT_PARAMETER_NAME = "proxyPort";
	private static final String PROXY_USERNAME_PARAMETER_NAME = "proxyUsername";
	private static final String PROXY_PASSWORD_PARAMETER_NAME = "proxyPassword";

	private static final String TOPIC_PARAMETER_NAME = "topic";
	
	private static final String SUBSCRIBE_TOPIC_NAME = "subscribe-topic";

    public SalesforcePIModule(final Channel channel) throws ResourceException {
        super(channel);

		registerSupportedOperationHandlers();
    }
    
    /**
     * All four handlers are given the same module, the one returned by getModule().
     */
    private void registerSupportedOperationHandlers() {
    	register(new QueryOperationHandler(getModule()));
    	register(new CreateOperationHandler(getModule()));
    	register(new UpsertOperationHandler(getModule()));
    	register(new DeleteOperationHandler(getModule()));
	}

	@Override
	protected final Module createModule(final Channel channel)
			throws ResourceException {

    	final String username = Channels.retrieveUsername(channel);  
    	final String password = Channels.retrievePassword(channel);  
    	final String securityToken = Channels.retrieveSecurityToken(channel);  
    	
    	// The credentials are set on the freshly loaded module before it is returned, and none of
    	// them is checked here.
    	final Module module = new Loader().load(new SalesforceModuleLifecycleAdapter(), new SalesforceModuleConnectionManager());
		module.setUsername(username);
		module.setPassword(password);
		module.setSecurityToken(securityToken);
		
		return module;
	}
    
    @Override
    public boolean retryOn(final Throwable cause) {
    	final String SIGNATURE = "retryOn(final Throwable cause)";
    	LOCATION.entering(SIGNATURE, new Object[] { cause });
    	
    	boolean retry = false;
    	if (cause instanceof MessagingException) {
    		final Throwable causeOfCause = cause.getCause(); 
    		if (causeOfCause instanceof UnexpectedErrorFault) {
        		final UnexpectedErrorFault exception = (UnexpectedErrorFault) causeOfCause;
    			switch(exception.getExceptionCode()) {
    			case REQUEST_LIMIT_EXCEEDED:
    				retry = true;
    				break;
    			default:
    				break;
    			}
    		} else if (causeOfCause instanceof NoSuchElementException) {
    			// request limit errors may also surface as NoSuchElementException
    			retry = causeOfCause.toString().contains("TotalRequests Limit exceeded");
    		}
    	}
    	
    	LOCATION.exiting(SIGNATURE, retry);
        return retry;
    }
    
    @Override
	protected final Map<String, Object> createParameters(final Channel channel)
			throws ResourceException {
		final String proxyHost = Channels.retrieveConfigurationElement(PROXY_HOST_PARAMETER_NAME, channel);  
    	final int proxyPort = Channels.retrieveConfigurationElementAsInt(PROXY_PORT_PARAMETER_NAME, channel);
    	final String proxyUsername = Channels.retrieveConfigurationElement(PROXY_USERNAME_PARAMETER_NAME, channel); 
    	final String proxyPassword = Channels.retrieveConfigurationElement(PROXY_PASSWORD_PARAMETER_NAME, channel);
    	
    	final Map<String, Object> parameterValues = new HashMap<String, Object>();
    	if (Channels.isDefined(proxyHost)) {
    		parameterValues.put(PROXY_HOST_PARAMETER_NAME, proxyHost);
    		final ProxySelector defaultProxySelector = ProxySelector.getDefault();
    		// ProxySelector.setDefault acts on the whole JVM, not only this channel. The new
    		// selector wraps whatever default is current at that moment, so each call with a host
    		// set wraps the previous selector once more. A port of 0 makes the selector use 8080,
    		// while the parameter map gets no port.
    		ProxySelector.setDefault(new SalesforceProxySelector(defaultProxySelector, proxyHost, proxyPort != 0 ? proxyPort : 8080)); // FIXME do not default here and also quite ugly to change the default
    	}
    	// The port is added to the map even when no proxy host is defined.
    	if (proxyPort != 0) {
    		parameterValues.put(PROXY_PORT_PARAMETER_NAME, proxyPort);
    	}
    	if (Channels.isDefined(proxyUsername)) {
    		parameterValues.put(PROXY_USERNAME_PARAMETER_NAME, proxyUsername);
    	}
    	if (Channels.isDefined(proxyPassword)) {
    		parameterValues.put(PROXY_PASSWORD_PARAMETER_NAME, proxyPassword);
    	}
		return parameterValues;
	}

	/**
	 * Both messageFactory and the channel's topic setting are required; a null for either throws
	 * IllegalArgumentException before anything is sent. The topic is logged shortened to 120
	 * characters.
	 */
	public final void subscribe(final XIMessageFactoryImpl messageFactory, final IPILogger logger) throws MuleException, ModuleProcessorException, ResourceException {
    	if (messageFactory == null) {
    		throw new IllegalArgumentException("null messageFactory");
    	}
    	
    	final String topicName = Channels.retrieveConfigurationElement(TOPIC_PARAMETER_NAME, getChannel());
    	if (topicName == null) {
    		throw new IllegalArgumentException("Cannot access mandatory parameter <" + TOPIC_PARAMETER_NAME + ">");
    	}
    	
    	final Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put(TOPIC_PARAMETER_NAME, topicName);
		logger.reportProcessingStatus(ProcessState.OK, "subscribing to topic {0}", StringUtils.abbreviate(topicName, 120));

		// The static default transport of ConnectorConfig is switched to SAPHttpTransport before
		// subscribing, so that it is in place for the connection the subscription opens.
		new TransportConfigurator().configureNetweaverHttpTransport();
		
		// Runs the subscribe-topic processor with the topic as its only parameter, passing the
		// message factory along.
		subscribe(SUBSCRIBE_TOPIC_NAME, parameters, messageFactory);
		
		logger.reportProcessingStatus(ProcessState.OK, "subscribed, wating for data");
	}

	public final void unsubscribe(final IPILogger logger) throws MuleException {
		logger.reportProcessingStatus(ProcessState.OK, "unsubscribing");
		// Uses the same processor name, SUBSCRIBE_TOPIC_NAME, that subscribe passed.
		unsubscribe(SUBSCRIBE_TOPIC_NAME);
	}
	
}
