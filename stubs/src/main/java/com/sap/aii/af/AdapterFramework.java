/* Stand-in for the SAP PI Adapter Framework (the host), which cannot be had here: its example run of the adapter. */
package com.sap.aii.af;

import com.garletia.adapter.ra.SalesforceAdapter;
import com.garletia.adapter.ra.XIMessageRecordImpl;
import com.sap.aii.af.lib.ra.cci.XIInteractionSpec;
import com.sap.aii.af.service.administration.api.cpa.CPAFactory;
import com.sap.aii.af.service.cpa.Binding;
import com.sap.aii.af.service.cpa.Channel;
import com.sap.aii.af.service.cpa.Direction;
import com.sap.engine.interfaces.messaging.api.Action;
import com.sap.engine.interfaces.messaging.api.Party;
import com.sap.engine.interfaces.messaging.api.Service;
import com.sap.engine.interfaces.messaging.api.XMLPayload;
import com.sap.engine.services.applocking.LogicalLockingFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.resource.cci.Record;

/**
 * AdapterFramework &lt;channels.properties&gt; [&lt;channelId&gt; &lt;Send|Call&gt; &lt;action&gt; &lt;payload.xml&gt;]...
 * <p>
 * Loads the channels, starts each through the adapter, sends each message in order to its receiver
 * channel, and stops the channels at the end. A channel is the keys &lt;channelId&gt;.&lt;key&gt;:
 * direction (INBOUND for a sender, OUTBOUND for a receiver), the binding's fromParty, toParty,
 * fromService, toService, actionName and actionNamespace, and every other key as a channel attribute.
 */
public class AdapterFramework {
	private static final List<String> CHANNEL_KEYS = Arrays.asList("direction", "fromParty", "toParty", "fromService", "toService", "actionName",
			"actionNamespace");

	public static void main(String[] args) throws Exception {
		if (args.length == 0 || args.length % 4 != 1) {
			System.err.println("usage: AdapterFramework <channels.properties> [<channelId> <Send|Call> <action> <payload.xml>]...");
			System.exit(2);
		}
		Properties properties = new Properties();
		InputStream in = new FileInputStream(args[0]);
		properties.load(in);
		in.close();
		Map<String, Channel> channels = loadChannels(properties);
		bindLocking();
		SalesforceAdapter adapter = new SalesforceAdapter();
		for (Channel channel : channels.values()) {
			adapter.channelAdded(channel);
		}
		for (int i = 1; i < args.length; i += 4) {
			System.out.println("[adapter framework] " + args[i + 1] + " " + args[i + 2] + " to " + args[i]);
			try {
				Record response = send(adapter, channels.get(args[i]), args[i + 1], args[i + 2], Files.readAllBytes(Paths.get(args[i + 3])));
				if (response != null) {
					System.out.println("[adapter framework] response:\n" + new String(((XIMessageRecordImpl) response).getXIMessage().getMainPayload().getContent(), "UTF-8"));
				}
			} catch (Exception e) {
				System.out.println("[adapter framework] failed: " + e);
			}
		}
		for (Channel channel : channels.values()) {
			adapter.channelRemoved(channel);
		}
	}

	/**
	 * Puts the channels and their bindings into the CPA cache, in the order of their ids.
	 */
	public static Map<String, Channel> loadChannels(Properties properties) {
		Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
		List<String> keys = new ArrayList<String>(properties.stringPropertyNames());
		Collections.sort(keys);
		for (String key : keys) {
			String id = key.substring(0, key.indexOf('.'));
			if (channels.containsKey(id)) {
				continue;
			}
			Map<String, String> attributes = new HashMap<String, String>();
			for (String name : properties.stringPropertyNames()) {
				if (name.startsWith(id + ".") && !CHANNEL_KEYS.contains(name.substring(id.length() + 1))) {
					attributes.put(name.substring(id.length() + 1), properties.getProperty(name));
				}
			}
			channels.put(id, new Channel(id, Direction.valueOf(properties.getProperty(id + ".direction")), "Salesforce", "http://garletia.com/adapter/salesforce",
					attributes));
			CPAFactory.getInstance().getLookupManager().addBinding(id, new Binding(properties.getProperty(id + ".fromParty"),
					properties.getProperty(id + ".toParty"), properties.getProperty(id + ".fromService"), properties.getProperty(id + ".toService"),
					properties.getProperty(id + ".actionName"), properties.getProperty(id + ".actionNamespace")));
		}
		return channels;
	}

	/**
	 * Binds the lock factory in JNDI, where the adapter looks it up.
	 */
	public static void bindLocking() throws NamingException {
		new InitialContext().rebind("LogicalLockingFactory", new LogicalLockingFactory());
	}

	/**
	 * Sends a message with the channel's binding, the given action and payload, through the
	 * adapter's Interaction with the given function.
	 */
	public static Record send(SalesforceAdapter adapter, Channel channel, String function, String action, byte[] payload) throws Exception {
		Binding binding = CPAFactory.getInstance().getLookupManager().getBindingByChannelId(channel.getObjectId());
		XIMessageRecordImpl record = new XIMessageRecordImpl(new Party(binding.getFromParty()), new Party(binding.getToParty()),
				new Service(binding.getFromService()), new Service(binding.getToService()), new Action(action, binding.getActionNamespace()));
		XMLPayload xmlPayload = record.getXIMessage().createXMLPayload();
		xmlPayload.setContent(payload);
		record.getXIMessage().setMainPayload(xmlPayload);
		return adapter.getInteraction(channel).execute(new XIInteractionSpec(function), record);
	}
}
