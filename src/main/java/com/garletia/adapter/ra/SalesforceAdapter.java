/*
 * Keeps one SalesforcePIModule per channel object id in a concurrent map, plus a
 * TopicListenerLocking for each sender channel that got its lock. channelAdded fills both maps and
 * channelRemoved empties them. getInteraction only serves a receiver channel whose module is
 * already in the map, so channelAdded must run for a channel before it can send.
 */
package com.garletia.adapter.ra;

import com.garletia.adapter.helper.ExceptionHelper;
import com.garletia.adapter.helper.PILogger;
import com.garletia.adapter.helper.TopicListenerLocking;
import com.garletia.adapter.module.salesforce.SalesforcePIModule;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.aii.af.service.cpa.Channel;
import com.sap.aii.af.service.cpa.Direction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.resource.ResourceException;
import javax.resource.cci.Interaction;

/**
 * What the Adapter Framework calls. A sender (INBOUND) channel subscribes to its topic while it
 * holds the channel's lock; a receiver (OUTBOUND) channel keeps its module for the messages that
 * go through its Interaction.
 */
public class SalesforceAdapter {
	/**
	 * Keyed by channel object id, and holds the modules of both directions.
	 */
	private final Map<String, SalesforcePIModule> modules = new ConcurrentHashMap<String, SalesforcePIModule>();
	/**
	 * Only sender channels that acquired their lock have an entry here. channelRemoved relies on
	 * that to decide whether to unsubscribe and unlock.
	 */
	private final Map<String, TopicListenerLocking> locks = new ConcurrentHashMap<String, TopicListenerLocking>();

	/**
	 * Failures are reported to the channel's monitoring; the channel then stays unsubscribed.
	 */
	public void channelAdded(Channel channel) {
		PILogger logger = new PILogger(channel);
		try {
			if (Direction.INBOUND.equals(channel.getDirection())) {
				TopicListenerLocking locking = new TopicListenerLocking(channel);
				// When another node holds the lock, nothing is stored, so a later channelRemoved
				// finds neither module nor lock and does nothing.
				if (!locking.acquireLock()) {
					logger.reportProcessingStatus(ProcessState.ERROR, "The channel is locked by another node, not subscribing");
					return;
				}
				// Lock and module are stored before subscribing. If subscribe throws, both stay
				// mapped, and channelRemoved can still dispose the module and release the lock.
				locks.put(channel.getObjectId(), locking);
				SalesforcePIModule module = new SalesforcePIModule(channel);
				modules.put(channel.getObjectId(), module);
				module.subscribe(new XIMessageFactoryImpl(), logger);
			} else {
				modules.put(channel.getObjectId(), new SalesforcePIModule(channel));
			}
		} catch (Exception e) {
			logger.reportProcessingStatus(ProcessState.FATAL, "Cannot start channel: {0}", ExceptionHelper.extractRootCauseMessage(e));
		}
	}

	public void channelRemoved(Channel channel) {
		PILogger logger = new PILogger(channel);
		SalesforcePIModule module = modules.remove(channel.getObjectId());
		TopicListenerLocking locking = locks.remove(channel.getObjectId());
		try {
			// A receiver channel has a module but no lock entry, so only a sender channel that
			// holds its lock is unsubscribed.
			if (module != null && locking != null) {
				module.unsubscribe(logger);
			}
		} catch (Exception e) {
			logger.reportProcessingStatus(ProcessState.FATAL, "Cannot unsubscribe: {0}", ExceptionHelper.extractRootCauseMessage(e));
		} finally {
			// Dispose and unlock run in finally, so a failed unsubscribe still frees the module
			// and the lock.
			if (module != null) {
				module.dispose();
			}
			if (locking != null) {
				locking.unlock();
			}
		}
	}

	public Interaction getInteraction(Channel channel) throws ResourceException {
		SalesforcePIModule module = modules.get(channel.getObjectId());
		// Sender modules live in the same map, so the direction check keeps a sender channel's
		// module from being used for outgoing messages.
		if (module == null || !Direction.OUTBOUND.equals(channel.getDirection())) {
			throw new ResourceException("No started receiver channel " + channel.getObjectId());
		}
		return new SalesforceInteraction(channel, module);
	}
}
