/*
 * Checks the sender side: a sender channel turns a Salesforce change made through a receiver
 * channel into a message handed to the integration server, stops doing so once removed, refuses to
 * subscribe while another holder has its lock, and PILogger rejects audit reports without a
 * message. Each test builds its own adapter and channels, so no state is shared between tests.
 */
package com.garletia.adapter.ra;

import static com.garletia.adapter.TestHost.accounts;
import static com.garletia.adapter.TestHost.channel;
import static com.garletia.adapter.TestHost.printed;
import static com.garletia.adapter.TestHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.adapter.helper.PILogger;
import com.garletia.adapter.helper.TopicListenerLocking;
import com.sap.aii.af.service.cpa.Channel;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import org.junit.Test;

public class SenderChannelTest {

	@Test
	public void aTopicEventBecomesAnExactlyOnceInOrderMessageUntilTheChannelIsRemoved() throws Exception {
		SalesforceAdapter adapter = new SalesforceAdapter();
		Channel receiver = channel("SalesforceReceiver", "EventReceiver");
		Channel sender = channel("SalesforceSender", "EventSender");
		adapter.channelAdded(receiver);
		String printed = printed(() -> {
			adapter.channelAdded(sender);
			// The sender is added inside the printed block so the message it delivers for this
			// create is captured.
			send(adapter, receiver, "Send", "CreateAccounts", accounts("CreateAccounts", "Event", 1, ""));
		});
		assertTrue(printed, printed.contains("[integration server] EventSender AccountUpdate ExactlyOnceInOrder sequence AccountUpdates:"));
		assertTrue(printed, printed.contains("<n4:type xmlns:n4=\"urn:enterprise.soap.sforce.com\">created</n4:type>"));
		assertTrue(printed, printed.contains("<sf:Name>Event 1</sf:Name><sf:AccountNumber>Event-1</sf:AccountNumber>"));
		adapter.channelRemoved(sender);
		// With the sender removed, a further create must produce no integration server output.
		printed = printed(() -> send(adapter, receiver, "Send", "CreateAccounts", accounts("CreateAccounts", "Unheard", 1, "")));
		assertFalse(printed, printed.contains("[integration server]"));
		adapter.channelRemoved(receiver);
	}

	@Test
	public void theLockIsRefusedToASecondHolderUntilUnlocked() throws Exception {
		Channel sender = channel("SalesforceSender", "LockedSender");
		TopicListenerLocking first = new TopicListenerLocking(sender);
		assertTrue(first.acquireLock());
		// A second lock object for the same channel is refused while the first holds the lock.
		assertFalse(new TopicListenerLocking(sender).acquireLock());
		SalesforceAdapter adapter = new SalesforceAdapter();
		// The adapter goes through the same lock and, finding it taken, reports an error instead
		// of subscribing.
		String printed = printed(() -> adapter.channelAdded(sender));
		assertTrue(printed, printed.contains("SENDER ERROR: The channel is locked by another node, not subscribing"));
		first.unlock();
		// After unlock, a fresh holder gets the lock.
		assertTrue(new TopicListenerLocking(sender).acquireLock());
	}

	@Test
	public void auditWithoutAMessageFails() throws Exception {
		try {
			new PILogger(channel("SalesforceSender", "AuditSender")).reportAuditStatus(AuditLogStatus.SUCCESS, "text");
			fail("no failure");
		} catch (NullPointerException e) {
			assertEquals("piMessage has to be set to report to Audit log", e.getMessage());
		}
	}
}
