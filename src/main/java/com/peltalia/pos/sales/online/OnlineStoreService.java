/*
 * Owns the single background link to the online store. start reads the last online order number,
 * seeds a StoreObservable with it and runs it on a daemon thread. For Yaadro portals it also
 * schedules a daemon task that pushes pending order revisions. All public methods synchronize on
 * the one instance, so they see a consistent observable, thread, scheduler and configured flag,
 * and stop tears these down so that start can build them again.
 */
package com.peltalia.pos.sales.online;

import com.peltalia.basic.BasicException;
import com.peltalia.pos.forms.AppProperties;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSystem;

/**
 * Singleton that runs the online-store observer thread and, for Yaadro portals,
 * periodically retries sending pending order revisions.
 */
public final class OnlineStoreService {

    private static final OnlineStoreService INSTANCE = new OnlineStoreService();

    private StoreObservable observable;
    private Thread thread;
    /**
     * True once the portal and key settings are present, even if later start steps fail. It is
     * cleared by stop or by missing settings.
     */
    private boolean configured;
    private java.util.concurrent.ScheduledExecutorService scheduler;

    private OnlineStoreService() {
    }

    public static OnlineStoreService getInstance() {
        return INSTANCE;
    }

    public synchronized boolean start(AppView app) {
        // A live thread means the service is already running, so a repeated start returns true
        // without rebuilding anything.
        if (thread != null && thread.isAlive()) {
            return true;
        }
        // A scheduler left from an earlier run whose thread has died is shut down first, so the
        // old retry loop is not left running alongside the new one.
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (!hasOnlineStoreSettings(app.getProperties())) {
            configured = false;
            return false;
        }
        configured = true;

        try {
            // The observer resumes from the stored online-order sequence of the active cash
            // session rather than from zero.
            int lastOrderId = ((DataLogicSystem) app.getBean("com.peltalia.pos.forms.DataLogicSystem")).getSequenceOnlineOrder(app.getActiveCashIndex());
            observable = new StoreObservable(app.getProperties());
            observable.setLastOrderId(lastOrderId);
            thread = new Thread(observable, "OnlineStoreService");
            thread.setDaemon(true);
            thread.start();

            if (YaadroPlatformConfig.isYaadroPortal(app.getProperties().getProperty("onlinestore.portal"))) {
                final StoreObservable ob = observable;
                final com.peltalia.pos.sales.DataLogicReceipts dlReceipts =
                    (com.peltalia.pos.sales.DataLogicReceipts) app.getBean("com.peltalia.pos.sales.DataLogicReceipts");
                scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                    new java.util.concurrent.ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "yaadro-order-revision-sync");
                            t.setDaemon(true);
                            return t;
                        }
                    });
                // With a fixed delay, each pass starts 30 seconds after the previous one ends,
                // after a first wait of 10 seconds, so passes do not overlap.
                scheduler.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        if (!ob.isConnected()) {
                            return;
                        }
                        // Exceptions are caught inside the task because a scheduled task that
                        // throws is not run again. An order is acknowledged only after
                        // updateRemoteOrderStatus returns true, so one that fails is not
                        // acknowledged in this pass.
                        try {
                            for (OnlineOrder order : dlReceipts.getPendingYaadroRevisions()) {
                                // shutdownNow interrupts this worker, so stop or a restart ends
                                // the loop between orders.
                                if (Thread.currentThread().isInterrupted()) {
                                    return;
                                }
                                if (YaadroPlatformConfig.isYaadroPortal(order.getPortal())
                                    && ob.updateRemoteOrderStatus(order, order.getStatus())) {
                                    dlReceipts.acknowledgeYaadroRevision(order);
                                }
                            }
                        } catch (Exception ignore) {
                            System.err.println("Yaadro revision retry failed: " + ignore.getMessage());
                        }
                    }
                }, 10, 30, java.util.concurrent.TimeUnit.SECONDS);
            }
            return true;
        } catch (BasicException ex) {
            System.err.println("Online store service start failed. " + ex.getMessage());
        } catch (Exception ex) {
            System.err.println("Online store service start failed. " + ex.getMessage());
        }
        // On failure the references are cleared so that the next start builds afresh, while
        // configured stays true because the settings were present.
        observable = null;
        thread = null;
        return false;
    }

    public synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        if (observable != null) {
            // The observer's own stop runs before its thread is interrupted, and the references
            // are then dropped so that start treats the service as not running.
            observable.stop();
        }
        if (thread != null) {
            thread.interrupt();
        }
        observable = null;
        thread = null;
        configured = false;
    }

    public synchronized StoreObservable getObservable() {
        return observable;
    }

    public synchronized boolean isConfigured() {
        return configured;
    }

    private boolean hasOnlineStoreSettings(AppProperties ap) {
        // Both onlinestore.portal and onlinestore.key must hold non-whitespace text; for example,
        // a key of "  " makes this false, and start then returns false.
        return ap != null
                && isNonBlank(ap.getProperty("onlinestore.portal"))
                && isNonBlank(ap.getProperty("onlinestore.key"));
    }

    private boolean isNonBlank(String value) {
        return value != null && value.trim().length() > 0;
    }
}
