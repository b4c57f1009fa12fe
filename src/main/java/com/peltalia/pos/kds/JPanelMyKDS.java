/*
 * Shows the kitchen tickets of the active cash register that belong to the logged-in user as
 * JTicketKDS tiles, and rebuilds them every five seconds. init must run before activate, because
 * it fetches the data-logic beans, builds the container chain that loadData fills, and creates the
 * timer. activate and deactivate restart and stop the timer, and each tick calls loadData. The
 * tiles get no mouse listener and no IDs, so this view is read-only. A failed load is logged at
 * WARNING level, and the previous tiles stay on screen.
 */
package com.peltalia.pos.kds;

import com.peltalia.basic.BasicException;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryApp;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.printer.DeviceTicket;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.screen.DevicePrinterPanel;
import com.peltalia.pos.printer.screen.JTicketContainer;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.JPanelButtons;
import com.peltalia.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Timer;

public class JPanelMyKDS extends javax.swing.JPanel implements BeanFactoryApp, JPanelView{

    
    
    private DataLogicSales m_dlSales = null;
    private DataLogicSystem m_dlSystem = null;
    protected DataLogicCustomers dlCustomers = null;
    private DataLogicReceipts dlReceipts = null;

    private DeviceTicket m_TP;
    private TicketParser m_TTP;
    private AppView m_App;
    protected JPanelButtons m_jbtnconfig;
    private int[] iTicketStatus;
    private Timer m_jtimer;
    private List<KDSTicketInfo> kdstickets;
    private DevicePrinterPanel dp;
    private JScrollPane jp;
    private JViewport jv;
    private JTicketContainer jc;
    private TicketInfo m_ticket;
    
    /**
     * Creates new form JPanelMyKDS
     */
    public JPanelMyKDS() {
        initComponents();
    }

    /**
     * Initialise the POS Application
     * @param app interface to POS application
     */
    @Override
    public void init(AppView app) {

        // Must be called before activate, because activate and the timer use m_jtimer, jc and
        // dlReceipts, which are only assigned here.
        m_App = app;
        
        m_dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
        dlReceipts = (DataLogicReceipts) m_App.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        m_dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");

        m_TP = new DeviceTicket();
        m_TTP = new TicketParser(m_TP, m_dlSystem, false);
        m_jPanelTicket.removeAll();
        m_jPanelTicket.repaint();
        // Printer "1" of a fresh DeviceTicket supplies the on-screen component whose inner
        // container holds the tiles.
        m_jPanelTicket.add(m_TP.getDevicePrinter("1").getPrinterComponent(), BorderLayout.CENTER);

        // always use the screen printer
        dp = (DevicePrinterPanel) m_jPanelTicket.getComponent(0);
        // These casts rely on the screen printer nesting panel, scroll pane, viewport and
        // JTicketContainer; a different nesting throws ClassCastException here.
        jp = (JScrollPane) dp.getComponent(0);
        jv = (JViewport) jp.getComponent(0);
        jc = (JTicketContainer) jv.getComponent(0);
        jc.setBackground(Color.black);
        // Binding the keys with WHEN_IN_FOCUSED_WINDOW lets arrow and page keys scroll the list
        // without the scroll bar having focus.
        InputMap im = jp.getVerticalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        im.put(KeyStroke.getKeyStroke("DOWN"), "positiveUnitIncrement");
        im.put(KeyStroke.getKeyStroke("UP"), "negativeUnitIncrement");
        im.put(KeyStroke.getKeyStroke("PAGE_DOWN"), "positiveBlockIncrement");
        im.put(KeyStroke.getKeyStroke("PAGE_UP"), "negativeBlockIncrement");
        // The Swing Timer fires on the event dispatch thread, so each reload runs on the UI
        // thread.
        m_jtimer = new Timer(5000, new ReloadTimerListener());
        m_jtimer.start();

    }
    @Override
    public Object getBean() {
        return this;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public String getTitle() {
        return AppLocal.getIntString("Menu.MyToken");
    }

    @Override
    public boolean deactivate() {
        // Stops reloads while the view is hidden; returning true allows leaving the view.
        m_jtimer.stop();
        return true;
    }

    @Override
    public void activate() {
        // Stopping first keeps a pending tick from running a second load; restart makes the next
        // refresh five seconds after activation.
        m_jtimer.stop();
        loadData();
        m_ticket = null;
        m_jtimer.restart();
    }
    private void loadData() {
        try {
            int iPendiente = 0;
            int iAtendido = 0;

            // Filters by the current user's id; the query runs before the container is cleared, so
            // an exception here leaves the old tiles in place.
            kdstickets = dlReceipts.getKDSTickets(m_App.getActiveCashIndex(), m_App.getAppUserView().getUser().getId());
            // The count is taken once because each remove(0) shrinks the container; removing index
            // 0 that many times empties it.
            int numComps = jc.getComponentCount();
            for (int i = 0; i < numComps; i++) {
                jc.remove(0);
            }
            if (!kdstickets.isEmpty()) {
                iTicketStatus = new int[kdstickets.size()];

                for (int i = 0; i < kdstickets.size(); i++) {
                    JTicketKDS t = new JTicketKDS(kdstickets.get(i), 54);
                    t.setElapsedTime(kdstickets.get(i).printElapsedMinutes());
                    // Status 2 tiles are cyan; all other statuses keep the default background.
                    if (kdstickets.get(i).getStatus() == 2) {
                        t.setBackground(Color.cyan);
                        iAtendido++;
                    } else {
                        iPendiente++;
                    }

                    // Only tickets with six or more elapsed minutes get the red left border;
                    // exactly 5 does not.
                    if (kdstickets.get(i).getElapsedMinutes() > 5) {
                        t.setBorder(BorderFactory.createMatteBorder(0, 5, 0, 0, Color.red));
                    }

                    // Tiles are added with no listener or ID, so pressing them does nothing in
                    // this view.
                    jc.add(t);

                }
            }
            // Repaint and revalidate so the container lays out its new children.
            this.repaint();
            this.revalidate();
        } catch (BasicException e) {
            // Failures are only logged, so repeated failing reloads on each tick add log entries
            // rather than dialogs.
            java.util.logging.Logger.getLogger(JPanelMyKDS.class.getName()).log(java.util.logging.Level.WARNING, "Could not load kitchen tickets", e);
        }
    }


    /**
     * Stops, reloads and starts again, so the interval counts from the end of each load; a runtime
     * exception from loadData restarts the timer so polling continues.
     */
    private class ReloadTimerListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            try {
                m_jtimer.stop();
                loadData();
                m_jtimer.start();
            } catch (Exception ex) {
                m_jtimer.restart();
            }

        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new javax.swing.ButtonGroup();
        m_jPanelTicket = new javax.swing.JPanel();

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new java.awt.BorderLayout());

        m_jPanelTicket.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelTicket.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        m_jPanelTicket.setAutoscrolls(true);
        m_jPanelTicket.setLayout(new java.awt.BorderLayout());
        add(m_jPanelTicket, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JPanel m_jPanelTicket;
    // End of variables declaration//GEN-END:variables
}
