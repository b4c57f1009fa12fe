/*
 * Pushes order status changes to an external delivery partner portal on short-lived daemon
 * threads. The constructor reads the portal name and key from AppProperties, and builds a client
 * only when the platform config recognises the portal; otherwise every sync method does nothing.
 * Each sync copies the ticket on the caller's thread, then on the background thread creates or
 * updates the partner order and posts a status with a message and an optional driver. Overloads
 * taking a DeliveryCall upload through the call, while ticket-only overloads use the ticket's
 * "Call" property plus an optional platform order key.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.pos.forms.AppProperties;
import com.peltalia.pos.sales.online.YaadroPlatformConfig;
import com.peltalia.pos.ticket.TicketInfo;

/**
 * Forwards order status updates to the configured delivery partner portal on
 * background threads.
 */
public class DeliveryPartnerConnector {

	public static final String PORTAL_YAADRO = "Yaadro";

	private final String portal;
	private final YaadroDeliveryPartnerClient client;

	public DeliveryPartnerConnector(AppProperties properties) {

		// A missing property reads as an empty string, never null, so the portal check sees ""
		// when nothing is configured.
		this.portal = getTrimmedProperty(properties, "deliverypartner.portal");
		if (!YaadroPlatformConfig.isYaadroPortal(portal)) {
			this.client = null;
			return;
		}

		YaadroPlatformConfig config = YaadroPlatformConfig.resolve(properties);
		// The resolved API URL is written back into the shared properties, so any later read of
		// deliverypartner.url returns the URL this client uses.
		properties.setProperty("deliverypartner.url", config.getApiUrl());

		this.client = new YaadroDeliveryPartnerClient(
				getTrimmedProperty(properties, "deliverypartner.key"),
				config.getApiUrl());
	}

	/**
	 * True only when the constructor built a client.
	 */
	public boolean isEnabled() {
		return client != null;
	}

	public void syncOrderStarted(DeliveryCall deliveryCall, TicketInfo ticket) {
		// Sends the same "preparing" status and message as syncOrderPreparing, under a different
		// thread name.
		dispatchCallUpdate(deliveryCall, ticket, "preparing", "Preparing by Bravatra POS", null, "delivery-partner-order-started-sync", "syncOrderStarted");
	}

	public void syncOrderReceived(DeliveryCall deliveryCall, TicketInfo ticket) {
		dispatchCallUpdate(deliveryCall, ticket, "created", "Received by Bravatra POS", null, "delivery-partner-order-received-sync", "syncOrderReceived");
	}

	public void syncOrderReceived(TicketInfo ticket) {
		syncOrderReceived(ticket, null);
	}

	public void syncOrderReceived(TicketInfo ticket, final String platformOrderKey) {
		dispatchTicketUpdate(ticket, platformOrderKey, "created", "Received by Bravatra POS", null, "delivery-partner-order-received-sync", "syncOrderReceivedFromTicket");
	}

	public void syncOrderAccepted(DeliveryCall deliveryCall, TicketInfo ticket) {
		dispatchCallUpdate(deliveryCall, ticket, "accepted", "Accepted by Bravatra POS", null, "delivery-partner-order-accepted-sync", "syncOrderAccepted");
	}

	public void syncOrderAccepted(TicketInfo ticket) {
		syncOrderAccepted(ticket, null);
	}

	public void syncOrderAccepted(TicketInfo ticket, final String platformOrderKey) {
		dispatchTicketUpdate(ticket, platformOrderKey, "accepted", "Accepted by Bravatra POS", null, "delivery-partner-order-accepted-sync", "syncOrderAcceptedFromTicket");
	}

	public void syncOrderRejected(DeliveryCall deliveryCall, TicketInfo ticket) {
		dispatchCallUpdate(deliveryCall, ticket, "rejected", "Rejected by Bravatra POS", null, "delivery-partner-order-rejected-sync", "syncOrderRejected");
	}

	public void syncOrderRejected(TicketInfo ticket) {
		syncOrderRejected(ticket, null);
	}

	public void syncOrderRejected(TicketInfo ticket, final String platformOrderKey) {
		dispatchTicketUpdate(ticket, platformOrderKey, "rejected", "Rejected by Bravatra POS", null, "delivery-partner-order-rejected-sync", "syncOrderRejectedFromTicket");
	}

	public void syncOrderPreparing(DeliveryCall deliveryCall, TicketInfo ticket) {
		dispatchCallUpdate(deliveryCall, ticket, "preparing", "Preparing by Bravatra POS", null, "delivery-partner-order-preparing-sync", "syncOrderPreparing");
	}

	public void syncOrderPreparing(TicketInfo ticket) {
		syncOrderPreparing(ticket, null);
	}

	public void syncOrderPreparing(TicketInfo ticket, final String platformOrderKey) {
		dispatchTicketUpdate(ticket, platformOrderKey, "preparing", "Preparing by Bravatra POS", null, "delivery-partner-order-preparing-sync", "syncOrderPreparingFromTicket");
	}

	private void dispatchCallUpdate(DeliveryCall deliveryCall, TicketInfo ticket, final String status, final String message, final DriverInfo driver, String threadName, String syncName) {
		if (client != null) {
			final DeliveryCall callCopy = deliveryCall;
			// The ticket is copied before the thread starts, so later edits on the calling thread
			// do not change what is uploaded; the call object itself is shared, not copied.
			final TicketInfo ticketCopy = ticket == null ? null : ticket.copyTicket();
			runAsync(threadName, new Runnable() {
				@Override
				public void run() {
					// Status is posted only when the order upload returns true, so a failed upload
					// also skips the status update.
					if (client.createOrUpdateOrder(callCopy, ticketCopy)) {
						client.updateStatus(ticketCopy, status, message, driver);
					}
				}
			});
		}
	}

	private void dispatchTicketUpdate(TicketInfo ticket, final String platformOrderKey, final String status, final String message, final DriverInfo driver, String threadName, String syncName) {
		if (client != null) {
			final TicketInfo ticketCopy = ticket == null ? null : ticket.copyTicket();
			runAsync(threadName, new Runnable() {
				@Override
				public void run() {
					// If the ticket has no non-empty "Call" property, nothing is uploaded and no
					// status is posted.
					String callerId = ticketCopy == null ? null : ticketCopy.getProperty("Call");
					boolean uploaded = false;
					if (callerId != null && callerId.length() > 0) {
						uploaded = client.createOrUpdateOrder(callerId, platformOrderKey, ticketCopy);
					}
					if (uploaded) {
						client.updateStatus(ticketCopy, status, message, driver);
					}
				}
			});
		}
	}

	/**
	 * Unlike the dispatch helpers, this posts the ready status whatever the upload returns.
	 */
	public void syncOrderReady(DeliveryCall deliveryCall, TicketInfo ticket) {
		if (client != null) {
			final DeliveryCall callCopy = deliveryCall;
			final TicketInfo ticketCopy = ticket == null ? null : ticket.copyTicket();
			runAsync("delivery-partner-order-ready-sync", new Runnable() {
				@Override
				public void run() {
					client.createOrUpdateOrder(callCopy, ticketCopy);
					client.updateStatus(ticketCopy, "ready", "Prepared by Bravatra POS", null);
				}
			});
		}
	}

	public void syncOrderReady(TicketInfo ticket) {
		syncOrderReady(ticket, null);
	}

	public void syncOrderReady(TicketInfo ticket, final String platformOrderKey) {
		dispatchTicketUpdate(ticket, platformOrderKey, "ready", "Prepared by Bravatra POS", null, "delivery-partner-order-ready-sync", "syncOrderReadyFromTicket");
	}

	public void syncDriverAssigned(DeliveryCall deliveryCall, TicketInfo ticket, DriverInfo driver) {
		if (client != null) {
			final DeliveryCall callCopy = deliveryCall;
			final TicketInfo ticketCopy = ticket == null ? null : ticket.copyTicket();
			runAsync("delivery-partner-driver-assigned-sync", new Runnable() {
				@Override
				public void run() {
					// As with ready, the assigned status and driver are posted even if the upload
					// returns false.
					client.createOrUpdateOrder(callCopy, ticketCopy);
					client.updateStatus(ticketCopy, "assigned", "Assigned to delivery driver", driver);
				}
			});
		}
	}

	public void syncDriverAssigned(TicketInfo ticket, DriverInfo driver) {
		syncDriverAssigned(ticket, driver, null);
	}

	public void syncDriverAssigned(TicketInfo ticket, final DriverInfo driver, final String platformOrderKey) {
		if (client != null) {
			final TicketInfo ticketCopy = ticket == null ? null : ticket.copyTicket();
			runAsync("delivery-partner-driver-assigned-status-sync", new Runnable() {
				@Override
				public void run() {
					String callerId = ticketCopy == null ? null : ticketCopy.getProperty("Call");
					if (callerId != null && callerId.length() > 0) {
						client.createOrUpdateOrder(callerId, platformOrderKey, ticketCopy);
					}
					// The status is posted even when the ticket has no caller id and no order was
					// uploaded; a null ticket reaches updateStatus as null.
					client.updateStatus(ticketCopy, "assigned", "Assigned to delivery driver", driver);
				}
			});
		}
	}

	public void syncOrderReadyThenDriverAssigned(DeliveryCall deliveryCall, TicketInfo ticket, DriverInfo driver) {
		// Only the driver-assigned update is sent; no separate ready status goes out first.
		syncDriverAssigned(deliveryCall, ticket, driver);
	}

	public void syncOrderReadyThenDriverAssigned(TicketInfo ticket, DriverInfo driver) {
		syncDriverAssigned(ticket, driver, null);
	}

	/**
	 * Each update gets its own daemon thread, which does not keep the JVM alive, so an update
	 * still running at exit can be cut off.
	 */
	private void runAsync(String threadName, Runnable task) {
		Thread thread = new Thread(task, threadName);
		thread.setDaemon(true);
		thread.start();
	}

	private static String getTrimmedProperty(AppProperties properties, String name) {
		String value = properties == null ? null : properties.getProperty(name);
		// Surrounding whitespace is removed, so " key " becomes "key".
		return value == null ? "" : value.trim();
	}
}
