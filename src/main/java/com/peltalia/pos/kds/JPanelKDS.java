/*
 * Shows the kitchen tickets of the active cash register as a column of JTicketKDS tiles inside the
 * screen printer's ticket container, and rebuilds them every five seconds from DataLogicReceipts.
 * init must run before activate, because it fetches the data-logic beans, builds the container
 * chain that loadData fills, reads the KDS.Enable setting and creates the timer. activate and
 * deactivate restart and stop that timer, and each tick calls loadData. When KDS.Enable is true,
 * pressing a tile runs selectTicket. Its first press selects the tile, and a second press on the
 * same tile moves the ticket to attended or closed and writes that through DataLogicReceipts.
 * loadData, selectTicket and deselectTicket share the selection as the 1-based position
 * iLastSelected.
 */
package com.peltalia.pos.kds;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.MessageInf;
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
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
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

public class JPanelKDS extends javax.swing.JPanel implements BeanFactoryApp, JPanelView{

    
    
    private DataLogicSales m_dlSales = null;
    private DataLogicSystem m_dlSystem = null;
    protected DataLogicCustomers dlCustomers = null;
    private DataLogicReceipts dlReceipts = null;

    private DeviceTicket m_TP;
    private TicketParser m_TTP;
    private AppView m_App;
    private int[] iTicketStatus;
    private Timer m_jtimer;
    private List<KDSTicketInfo> kdstickets;
    private DevicePrinterPanel dp;
    private JScrollPane jp;
    private JViewport jv;
    private JTicketContainer jc;
    /**
     * 1-based position of the selected tile in both kdstickets and jc, with 0 meaning nothing is
     * selected; for example 3 means kdstickets.get(2) and jc.getComponent(2).
     */
    private int iLastSelected = 0;
    private TicketInfo m_ticket;
    /**
     * Set only in init from KDS.Enable; while false, loadData attaches no mouse listener, so the
     * tiles cannot be selected or change status.
     */
    private boolean kdsEnable = false;
    
    /**
     * Creates new form JPanelKDS
     */
    public JPanelKDS() {
        initComponents();
    }

    /**
     * Initialise the POS Application
     * @param app interface to POS application
     */
    @Override
    public void init(AppView app) {

        // Must be called before activate: activate and the timer use m_jtimer, jc and dlReceipts,
        // which are only assigned here.
        m_App = app;
        
        m_dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
        dlReceipts = (DataLogicReceipts) m_App.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        m_dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");

        m_TP = new DeviceTicket();
        m_TTP = new TicketParser(m_TP, m_dlSystem, false);
        m_jPanelTicket.removeAll();
        m_jPanelTicket.repaint();
        // Printer "1" of a fresh DeviceTicket supplies the on-screen printer component whose inner
        // container holds the tiles.
        m_jPanelTicket.add(m_TP.getDevicePrinter("1").getPrinterComponent(), BorderLayout.CENTER);

        // always use the screen printer
        dp = (DevicePrinterPanel) m_jPanelTicket.getComponent(0);
        // These casts depend on the screen printer's component tree, panel to scroll pane to
        // viewport to JTicketContainer; if that nesting changes, these lines throw
        // ClassCastException.
        jp = (JScrollPane) dp.getComponent(0);
        jv = (JViewport) jp.getComponent(0);
        jc = (JTicketContainer) jv.getComponent(0);
        jc.setBackground(Color.black);
        // The WHEN_IN_FOCUSED_WINDOW map lets the arrow and page keys scroll the ticket list while
        // any component of the window has focus, using the standard Swing scroll bar action names.
        InputMap im = jp.getVerticalScrollBar().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        im.put(KeyStroke.getKeyStroke("DOWN"), "positiveUnitIncrement");
        im.put(KeyStroke.getKeyStroke("UP"), "negativeUnitIncrement");
        im.put(KeyStroke.getKeyStroke("PAGE_DOWN"), "positiveBlockIncrement");
        im.put(KeyStroke.getKeyStroke("PAGE_UP"), "negativeBlockIncrement");
        String s = StringUtils.config.getProperty("KDS.Enable"); 
        // Only the value true, in any case and with surrounding spaces trimmed, enables clicks; a
        // missing property or any other value leaves them off.
        if ((s != null) && (s.trim().toLowerCase().equals("true"))){
        kdsEnable = true;
        }
        // The Swing Timer fires on the event dispatch thread, so loadData and the tile changes run
        // on the UI thread.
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
        return AppLocal.getIntString("Menu.Token");
    }

    @Override
    public boolean deactivate() {
        // Stopping the timer means no reloads happen while the view is hidden; returning true lets
        // the application leave the view.
        m_jtimer.stop();
        return true;
    }

    @Override
    public void activate() {
        // Stopping before the immediate reload keeps a pending tick from running a second load,
        // and restart puts the next refresh a full five seconds after activation.
        m_jtimer.stop();
        loadData();
        m_ticket = null;
        m_jtimer.restart();
    }
    private void loadData() {
        try {
            int iPendiente = 0;
            int iAtendido = 0;

            // Captures the selected ticket's id before kdstickets is replaced, because positions
            // can shift between loads; for example, if tile 3 with id X was selected and X comes
            // first in the new list, iLastSelected becomes 1 below.
            String selectedId = (kdstickets != null && iLastSelected > 0 && kdstickets.size() >= iLastSelected)
                    ? kdstickets.get(iLastSelected - 1).getTicketId() : null;
            // Passes an empty user filter, whereas JPanelMyKDS passes the current user's id.
            // The query runs first, so a failed one keeps the previous tickets on screen.
            kdstickets = dlReceipts.getKDSTickets(m_App.getActiveCashIndex(), "");
            // Cleared here so that if the selected ticket is no longer returned, nothing stays
            // selected.
            iLastSelected = 0;
            int numComps = jc.getComponentCount();
            // The count is read once before the loop because every remove(0) shrinks the
            // container; removing index 0 numComps times empties it.
            for (int i = 0; i < numComps; i++) {
                jc.remove(0);
            }
            if (!kdstickets.isEmpty()) {
                iTicketStatus = new int[kdstickets.size()];

                for (int i = 0; i < kdstickets.size(); i++) {
                    JTicketKDS t = new JTicketKDS(kdstickets.get(i), 54);
                    t.setElapsedTime(kdstickets.get(i).printElapsedMinutes());
                    // The 1-based ID comes back through the mouse listener to selectTicket, which
                    // subtracts 1 to reach the matching list entry and component.
                    t.setID(i + 1);
                    // Status 2 tiles are painted cyan; every other status keeps the tile's default
                    // background.
                    if (kdstickets.get(i).getStatus() == 2) {
                        t.setBackground(Color.cyan);
                        iAtendido++;
                    } else {
                        iPendiente++;
                    }

                    // Only tickets with six or more elapsed minutes get the 5-pixel red left
                    // border; exactly 5 does not.
                    if (kdstickets.get(i).getElapsedMinutes() > 5) {
                        t.setBorder(BorderFactory.createMatteBorder(0, 5, 0, 0, Color.red));
                    }
                    // Re-applies the selection to its ticket after each rebuild so it survives the
                    // refresh, and yellow overrides cyan.
                    if (selectedId != null && selectedId.equals(kdstickets.get(i).getTicketId())) {
                        iLastSelected = i + 1;
                        t.setBackground(Color.yellow);
                    }
                    if (kdsEnable){
                    t.addMouseListener(myCommonListener);
                    }
                    jc.add(t);

                }
            }
            // The container's children changed, so the panel is repainted and revalidated to lay
            // the new tiles out.
            this.repaint();
            this.revalidate();
        } catch (BasicException e) {
            // A failed load shows an error dialog; because the timer keeps running, the dialog can
            // come back on each tick while the failure lasts.
            new MessageInf(e).show(this);
        }
    }

    /**
     * Writes the attended state for one ticket id; on failure only a dialog is shown, and the
     * local status and colour that selectTicket already set stay as they are.
     */
    private void setKdsAttended(String atticket) {
        try {
            dlReceipts.setKdsAttended(atticket);
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }
    }
    
    /**
     * Writes the closed state for one ticket id; failures are reported the same way as in
     * setKdsAttended.
     */
    private void setKdsClosed(String atticket) {
        try {
            dlReceipts.setKdsClosed(atticket);
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }
    }
    /**
     * Shared by every tile; only a press does anything, and the exact class check ignores events
     * from any other source type.
     */
    MouseListener myCommonListener = new MouseListener() {

        public void mouseClicked(MouseEvent e) {

        }

        public void mouseEntered(MouseEvent e) {

        }

        public void mouseExited(MouseEvent e) {

        }

        public void mousePressed(MouseEvent e) {
            if (e.getSource().getClass() == JTicketKDS.class) {
                JTicketKDS actual = (JTicketKDS) e.getSource();
                selectTicket(actual.getID());
            }
        }

        public void mouseReleased(MouseEvent e) {

        }
    };
    

    /**
     * Each tick stops the timer, reloads and starts it again, so the five seconds count from the
     * end of a load; any runtime exception from loadData restarts the timer so polling goes on.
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

    /**
     * index is the tile's 1-based ID. A press on an unselected tile deselects the old one, paints
     * this one yellow and stores it. A second press on the selected tile moves status 0 or 1 to 2
     * (cyan, attended) or 2 to 3 (green, then hidden, closed) and clears the selection. For
     * example, pressing tile 2 twice attends it, and pressing it twice more closes it. A closed
     * tile stays in jc, hidden, until the next reload, so positions keep matching list indices.
     */
    private void selectTicket(int index) {
        if (kdstickets != null) {
            if (kdstickets.size() >= index) {
                if (index == iLastSelected) {
                    //Atiende
                    if ((kdstickets.get(index - 1).getStatus() == 0) || (kdstickets.get(index - 1).getStatus() == 1)) {
                        kdstickets.get(index - 1).setStatus(2);
                        jc.getComponent(index - 1).setBackground(Color.cyan);
                        setKdsAttended(kdstickets.get(index - 1).getTicketId());
                    } else if (kdstickets.get(index - 1).getStatus() == 2) {
                        kdstickets.get(index - 1).setStatus(3);
                        jc.getComponent(index - 1).setBackground(Color.green);
                        setKdsClosed(kdstickets.get(index - 1).getTicketId());
                        jc.getComponent(index - 1).setVisible(false);
                    }
                    // Cleared in both branches, including for a status other than 0, 1 or 2, so
                    // the next press on any tile starts a new selection.
                    iLastSelected = 0;
                } else {
                    deselectTicket();
                    jc.getComponent(index - 1).setBackground(Color.yellow);
                    iLastSelected = index;
                }
            }
        }
    }

    /**
     * Restores the previously selected tile to cyan if its ticket is attended, or to white
     * otherwise, then always clears iLastSelected, even when there is no list.
     */
    private void deselectTicket() {
        if (kdstickets != null) {
            if (kdstickets.size() > 0) {
                if (iLastSelected > 0) {
                    if (kdstickets.size() >= iLastSelected) {
                        if (kdstickets.get(iLastSelected - 1).getStatus() == 2) {
                            jc.getComponent(iLastSelected - 1).setBackground(Color.cyan);
                        } else {
                            jc.getComponent(iLastSelected - 1).setBackground(Color.white);
                        }
                    }
                }
            }
        }
        iLastSelected = 0;
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JPanel m_jPanelTicket;
    // End of variables declaration//GEN-END:variables
}
