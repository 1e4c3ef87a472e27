/*
 * Turns each event delivered by a Mule dynamic-module subscription into an inbound PI message and
 * hands it to the adapter's module processor. For every event, onEvent looks up the channel's CPA
 * binding to create the message, sets its delivery semantics from the channel configuration, and
 * builds a payload from the event's map payload and inbound properties, using a root element name
 * and namespace taken from the channel. The message is then passed as ModuleData principal data to
 * the processor inside a transaction. The three fields are fixed at construction and shared by all
 * events. Failures are reported to the channel's logger as FATAL and are not rethrown to the event
 * source.
 */
package com.garletia.adapter.module;

import com.garletia.adapter.helper.Channels;
import com.garletia.adapter.helper.ExceptionHelper;
import com.garletia.adapter.helper.IPILogger;
import com.garletia.adapter.helper.PILogger;
import com.garletia.adapter.helper.Payload;
import com.garletia.adapter.module.salesforce.SObjects;
import com.garletia.adapter.ra.XIMessageFactoryImpl;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.processor.ModuleProcessor;
import com.sap.aii.af.service.administration.api.cpa.CPAChannelStoppedException;
import com.sap.aii.af.service.administration.api.cpa.CPAFactory;
import com.sap.aii.af.service.administration.api.monitoring.ProcessState;
import com.sap.aii.af.service.cpa.Binding;
import com.sap.aii.af.service.cpa.CPAException;
import com.sap.aii.af.service.cpa.Channel;
import com.sap.aii.af.service.util.transaction.api.TxManager;
import com.sap.aii.af.service.util.transaction.api.TxManagerException;
import com.sap.aii.af.service.util.transaction.api.TxManagerFactory;
import com.sap.aii.af.service.util.transaction.api.TxTicket;
import com.sap.engine.interfaces.messaging.api.DeliverySemantics;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;
import com.sap.engine.interfaces.messaging.api.exception.InvalidParamException;
import com.sap.engine.interfaces.messaging.api.exception.PayloadFormatException;
import com.sap.tc.logging.Location;

import java.util.Map;

import javax.resource.ResourceException;

import org.mule.api.MuleMessage;
import org.mule.tools.module.invocation.DynamicModule;
import org.mule.util.StringUtils;

/**
 * Holds no per-event state; every event gets its own logger, message and ModuleData.
 */
public class SubscriptionEventListener implements DynamicModule.Listener {
    private static final Location LOCATION = Location.getLocation(SubscriptionEventListener.class);
    /**
     * Receives the finished ModuleData under the channel's object ID.
     */
    private final ModuleProcessor moduleProcessor;
    /**
     * Supplies the object ID used for the binding lookup and for dispatch, and the settings read
     * for root element, namespace, quality of service and queue name.
     */
    private final Channel channel;
    /**
     * Creates the message record from the binding's parties, services and action.
     */
    private final XIMessageFactoryImpl messageFactory;

    public SubscriptionEventListener(final XIMessageFactoryImpl messageFactory,
                                     final Channel channel,
                                     final ModuleProcessor moduleProcessor) {
        this.messageFactory = messageFactory;
        this.channel = channel;
        this.moduleProcessor = moduleProcessor;
    }

    /**
     * Runs the pipeline for one event in a fixed order: message creation, delivery semantics,
     * payload, dispatch. Any step that throws skips the rest, so a message whose payload cannot be
     * built is never sent.
     */
    public void onEvent(final MuleMessage event) {
        final String signature = "onEvent(final Map<String, Object> event)";
        LOCATION.entering(signature, new Object[] {event});
        final IPILogger logger = new PILogger(this.channel);
        try {
            final String channelID = this.channel.getObjectId();
            final Message message = createPIMessage(channelID);
            // The message is handed to the logger before any status is reported for this event.
            logger.setPiMessage(message);
            logger.reportProcessingStatus(ProcessState.OK, "Event received");
            logger.reportAuditStatus(AuditLogStatus.SUCCESS, "Message created from Salesfoce topic event");

            setDeliverySemantics(message);
            // The MuleMessage payload must be a Map, or the cast in generatePayload throws
            // ClassCastException, which is caught below as a RuntimeException.
            final byte[] payload = generatePayload(event, logger);
            Payload.populateMessage(message, payload);
            final ModuleData moduleData = new ModuleData();
            moduleData.setPrincipalData(message);
            sendMessageToModuleProcessor(channelID, moduleData, logger);
        } catch (final RuntimeException e) {
            LOCATION.catching(signature, e);
            logger.reportProcessingStatus(ProcessState.FATAL, "Error when receiving subscribed event: {0}",
                                          e.getMessage());
        } catch (final CPAChannelStoppedException e) {
            LOCATION.catching(signature, e);
            logger.reportProcessingStatus(ProcessState.FATAL, "Error when delivering message from subscribed event: {0}",
                                          e.getMessage());
        } catch (final CPAException e) {
            LOCATION.catching(signature, e);
            logger.reportProcessingStatus(ProcessState.FATAL,
                                          "Can not determine binding for channel for subscribed event: {0}",
                                          e.getMessage());
        } catch (final ResourceException e) {
            LOCATION.catching(signature, e);
            logger.reportProcessingStatus(ProcessState.FATAL, "Can not create message for subscribed event: {0}",
                                          e.getMessage());
        } catch (final InvalidParamException e) {
            LOCATION.catching(signature, e);
            logger.reportProcessingStatus(ProcessState.FATAL, "Error when receiving subscribed event: {0}",
                                          e.getMessage());
        } catch (final PayloadFormatException e) {
            LOCATION.catching(signature, e);
            logger.reportProcessingStatus(ProcessState.FATAL, "Error when receiving subscribed event: {0}",
                                          e.getMessage());
        }
        LOCATION.exiting(signature);
    }

    /**
     * Reads the response root element name and namespace from the channel, takes the event payload
     * as a field map and the channel, createdDate and type inbound properties as strings, logs
     * those three, and lets SObjects render the bytes. An inbound property that is not a String
     * throws ClassCastException.
     */
    protected final byte[] generatePayload(final MuleMessage message, final IPILogger logger)
            throws ResourceException {
        final String rootElementName = Channels.retrieveSubscriptionResponseRootElementName(this.channel);
        final String rootElementNamespace = Channels.retrieveResponseRootElementNamespace(this.channel);
        @SuppressWarnings ("unchecked") final Map<String, Object> messagePayload = (Map<String, Object>) message.getPayload();
        final String inboundChannel = (String) message.getInboundProperty("channel");
        final String createdDate = (String) message.getInboundProperty("createdDate");
        final String type = (String) message.getInboundProperty("type");
        logger.reportAuditStatus(AuditLogStatus.SUCCESS, "event for type {0} created at {1} received via channel {2}",
                                 type, createdDate, inboundChannel);
        return SObjects.generateSubscriptionResponse(messagePayload, rootElementName, rootElementNamespace,
                                                     inboundChannel, createdDate, type);
    }

    /**
     *
     * @param channelID
     *            channel
     * @param moduleData
     *            data
     * @param logger
     *            logger
     * @throws ResourceException
     *             on error
     */
    private void sendMessageToModuleProcessor(final String channelID, final ModuleData moduleData,
                                              final IPILogger logger) throws ResourceException {
        // Wraps the processor call in a transaction obtained through TxManagerFactory: begin,
        // process, commit. A TxManagerException from getting the manager, beginning or committing
        // is wrapped and rethrown without a rollback attempt.
        final String signature = "sendMessageToModuleProcessor(final String channelID, final ModuleData moduleData)";
        LOCATION.entering(signature, new Object[] {channelID, moduleData});

        // Both stay null until obtained, so the generic handler can tell whether a transaction was
        // begun and needs rolling back.
        TxManager txManager = null;
        TxTicket tx = null;
        try {
            txManager = TxManagerFactory.getInstance().getTxManager();
            tx = txManager.beginTransaction();
            this.moduleProcessor.process(channelID, moduleData);
            txManager.commit(tx);
        } catch (final TxManagerException e) {
            LOCATION.catching(signature, e);
            throw new ResourceException("Cannot commit transaction: " + e, e);
        } catch (final Exception e) {
            LOCATION.catching(signature, e);
            if ((tx != null) && (txManager != null)) {
                try {
                    txManager.rollback(tx);
                } catch (final TxManagerException e1) {
                    LOCATION.catching(signature, e1);
                    logger.reportProcessingStatus(ProcessState.FATAL, "Cannot roll back transaction: {0}", e1);
                    throw new ResourceException("Cannot roll back transaction: " + e1, e1);
                }
            }
            logger.reportProcessingStatus(ProcessState.FATAL, "Cannot send message to module processor: {0}, root cause: {1}",
                                          e, ExceptionHelper.extractRootCauseMessage(e));
            throw new ResourceException("Cannot send message to module processor " + e, e);
        }
    }

    /**
     * Looks up the CPA binding for the channel's object ID and copies its from/to party, from/to
     * service, action name and action namespace into a new message record. A failed lookup reaches
     * onEvent as CPAException.
     */
    protected final Message createPIMessage(final String channelID)
            throws CPAException, ResourceException {
        final Binding binding = CPAFactory.getInstance().getLookupManager().getBindingByChannelId(channelID);
        return this.messageFactory.createMessageRecord(binding.getFromParty(), binding.getToParty(),
                                                       binding.getFromService(), binding.getToService(),
                                                       binding.getActionName(), binding.getActionNamespace());
    }

    /**
     * The message gets ExactlyOnce, or ExactlyOnceInOrder with a sequence ID when the channel is
     * configured so. The sequence ID is the queue name with all whitespace removed, e.g.
     * "Order Queue 1" becomes "OrderQueue1".
     */
    protected final void setDeliverySemantics(final Message message)
            throws InvalidParamException, ResourceException {
        final DeliverySemantics qualityOfService = Channels.retrieveQualityOfService(this.channel);
        message.setDeliverySemantics(DeliverySemantics.ExactlyOnce);
        // Any other configured value still leaves ExactlyOnce in place; only ExactlyOnceInOrder
        // adds the sequence ID.
        if (qualityOfService == DeliverySemantics.ExactlyOnceInOrder) {
            message.setDeliverySemantics(DeliverySemantics.ExactlyOnceInOrder);
            final String queueName = Channels.retrieveQueueName(this.channel);
            message.setSequenceId(StringUtils.deleteWhitespace(queueName));
        }
    }
}
