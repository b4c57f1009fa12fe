/*
 * Shows the tickets of the active cash session as coloured cards inside the screen printer's
 * ticket container, and rebuilds them from the receipts data every five seconds. init gets the
 * data beans, embeds the printer component, reaches through its nesting to the container, binds
 * the scroll keys and reads KDS.Enable before it starts the timer. activate and deactivate stop
 * and restart that timer around reloads. loadData, selectTicket and deselectTicket share
 * kdstickets, the container's children and iLastSelected, and their positions must stay aligned.
 * When enabled, mouse presses select a card and then advance its status, and each change is
 * written to the receipts store.
 */
package com.peltalia.pos.kds;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.forms.AppConfig;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryApp;
import com.peltalia.pos.forms.BeanFactoryException;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.printer.DeviceTicket;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.screen.DevicePrinterPanel;
import com.peltalia.pos.printer.screen.JTicketContainer;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.ticket.TicketInfo;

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
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * The panel returns itself from getBean and getComponent, so one instance is both the registered
 * bean and the view that is shown.
 */
public class JPanelKDS extends JPanel implements JPanelView, BeanFactoryApp {

    // Variables declaration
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
     * Holds the ID that loadData gave a card, which is the card's position in kdstickets and among
     * the container's children, plus one.
     */
    private int iLastSelected = 0;
    
    private TicketInfo m_ticket;
    /**
     * Stays false unless init finds KDS.Enable set to true; loadData reads it to decide whether
     * cards get the mouse listener.
     */
    private boolean kdsEnable = false;
    
    /** Creates new form JPanelKDS */
    public JPanelKDS() {
        initComponents();
    }
    
    public void init(AppView app) throws BeanFactoryException {
        m_App = app;
        m_dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
        dlReceipts = (DataLogicReceipts) m_App.getBean("com.peltalia.pos.sales.DataLogicReceipts");                
         m_dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");
       
        m_TP = new DeviceTicket();
        m_TTP = new TicketParser(m_TP, m_dlSystem);
        m_jPanelTicket.removeAll();
        m_jPanelTicket.repaint();
        m_jPanelTicket.add(m_TP.getDevicePrinter("1").getPrinterComponent(), BorderLayout.CENTER);
        
        // The chain assumes a fixed nesting: the printer panel's first child is a scroll pane, its
        // first child is a viewport, and the viewport holds the ticket container. Any other layout
        // makes init fail with a cast or index exception.
        dp = (DevicePrinterPanel) m_jPanelTicket.getComponent(0);
        jp = (JScrollPane)dp.getComponent(0);
        jv = (JViewport)jp.getComponent(0);
        jc = (JTicketContainer)jv.getComponent(0);        
       
        jc.setBackground(Color.black);
        
        JScrollBar vertical = jp.getVerticalScrollBar();
        // The focused-window input map lets the arrow and page keys scroll the card list even when
        // another component in the window has focus; the names are the scroll bar's standard Swing
        // actions.
        InputMap im = vertical.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // add our keys
        im.put(KeyStroke.getKeyStroke("DOWN"), "positiveUnitIncrement");
        im.put(KeyStroke.getKeyStroke("UP"), "negativeUnitIncrement");
        im.put(KeyStroke.getKeyStroke("PAGE_DOWN"), "positiveBlockIncrement");
        im.put(KeyStroke.getKeyStroke("PAGE_UP"), "negativeBlockIncrement");
        AppConfig config = new AppConfig(new String[0]);
        config.load();        
        // The value is trimmed and lower-cased before the comparison, so " True " also turns
        // selection on.
        String kdsenable = config.getProperty("KDS.Enable");
        // tickets can only be selected by mouse when KDS is enabled
        if (kdsenable != null && kdsenable.trim().toLowerCase().equals("true")) {
             kdsEnable = true;
        }
        
                
        // The Swing timer fires TimerAction on the event thread every 5000 ms, so reloads never
        // run at the same time as mouse handling.
        m_jtimer = new Timer(5000, new TimerAction());

        m_jtimer.start();
    }

    public Object getBean() {
        return this;
    }

    public JComponent getComponent() {
        return this;
    }

    public String getTitle() {
        return AppLocal.getIntString("Menu.Token");
    }

    public boolean deactivate() {
        m_jtimer.stop();
        return true;
    }

    public void activate() throws BasicException
    {
        // The timer is stopped first so a tick cannot start another reload, and restart then waits
        // a full five seconds before the next one.
        m_jtimer.stop();
        loadData(); 
        m_ticket = null;
        m_jtimer.restart();
    }

    private void loadData()
    {
        
        try {            
            
            // The child count is taken once and index 0 is removed that many times, which empties
            // the container as it shrinks.
            int comCount = jc.getComponentCount();
            int whiteCount = 0;
            int cyanCount = 0;
            for (int i=0;i<comCount;i++)
            {
                jc.remove(0);
            }
            // The id must be read before the list is replaced, since iLastSelected indexes the old
            // list; with iLastSelected 3 it is the id at position 2.
            String selectedId = (kdstickets != null && iLastSelected > 0 && kdstickets.size() >= iLastSelected)
                    ? kdstickets.get(iLastSelected - 1).getTicketId() : null;
            // An empty string is passed as the filter. By this point the container is already
            // empty, so a failing query leaves no cards shown until a later tick succeeds.
            kdstickets = dlReceipts.getKDSTickets(m_App.getActiveCashIndex(), "");
            // Cleared here and set again only if the saved id is still returned, so a ticket that
            // has left the list also loses the selection.
            iLastSelected = 0;
                                        
                    if (!kdstickets.isEmpty()) {
                        iTicketStatus = new int[kdstickets.size()];
                        
                        for (int i=0;i<kdstickets.size();i++) {
                            JTicketKDS ticket = new JTicketKDS(kdstickets.get(i), 54);
                            ticket.setElapsedTime(kdstickets.get(i).printElapsedMinutes());
                            // The 1-based ID lets the mouse handler and selectTicket find the
                            // matching list entry and child component at ID minus one.
                            ticket.setID(i+1);
                            // Status 2 cards are cyan, the same colour selectTicket uses for
                            // attended tickets; every other status keeps the card's default
                            // background.
                            if (kdstickets.get(i).getStatus() == 2) {
                                ticket.setBackground(Color.cyan);
                                cyanCount++;
                            }                            
                            else
                            {
                                whiteCount++;
                            }                            
                            // Minutes are truncated, so a ticket sent 5:59 ago gets no border, and
                            // one sent 6:00 ago gets a 5-pixel red left edge.
                            if (kdstickets.get(i).getElapsedMinutes() > 5) {
                                ticket.setBorder(BorderFactory.createMatteBorder(0, 5, 0, 0, Color.red));                            
                            }  
                            // iLastSelected is 1-based and 0 means none. The selection follows its
                            // ticket across reloads, and the highlight overrides cyan.
                            if (selectedId != null && selectedId.equals(kdstickets.get(i).getTicketId()))
                            {
                                iLastSelected = i + 1;
                                ticket.setBackground(Color.yellow);
                            }
                            // Without the listener the cards are display only and selectTicket is
                            // never reached.
                            if (kdsEnable)
                                ticket.addMouseListener(myCommonListener);
                            jc.add(ticket);
                        }
                    }
           
                // The children have changed, so the layout must be recomputed and the panel
                // redrawn for the new cards to appear.
                repaint();
                revalidate();            
            
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }        
    }
    
    /**
     * selectTicket has already changed the entry's status and colour before this call, so a store
     * failure only shows a message, and the screen keeps the new state until the next reload
     * replaces the list.
     */
    private void setKdsAttended(String ticketid)
    {
        try {
            dlReceipts.setKdsAttended(ticketid);
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }     
    }  
    
    private void setKdsClosed(String ticketid)
    {
        try {
            dlReceipts.setKdsClosed(ticketid);
        } catch (BasicException e) {
            new MessageInf(e).show(this);
        }     
    }
    /**
     * Only a press does anything, so a card responds as soon as the button goes down; the other
     * events are ignored.
     */
    MouseListener myCommonListener = new MouseListener() {
                public void mouseClicked(MouseEvent e) {
            }

            public void mouseEntered(MouseEvent e) {
            }

            public void mouseExited(MouseEvent e) {
            }

            public void mousePressed(MouseEvent e) {    
                // The exact class is compared, so only JTicketKDS cards are handled and subclasses
                // are not; the card's ID names the list position.
                if (e.getSource().getClass() == JTicketKDS.class) {
                    JTicketKDS jt = (JTicketKDS)e.getSource();
                    selectTicket(jt.getID());                                        
                    }
            }

            public void mouseReleased(MouseEvent e) {
                
            }
	};
        
     /**
      * Each tick stops the timer, reloads and starts the timer again, so the next reload comes a
      * full five seconds after this one ends. If loadData throws an unchecked exception, restart
      * keeps the polling going.
      */
     private class TimerAction implements ActionListener {
        public void actionPerformed(ActionEvent evt) {                
            try {
                 m_jtimer.stop();
                 loadData();          
                 m_jtimer.start();
            } catch (Exception e) {    
               m_jtimer.restart();
            }
        }    
    }

    // Variables declaration - do not modify

    private ButtonGroup buttonGroup1;

    private JPanel m_jPanelTicket;

    // End of variables declaration

    private void initComponents() {

        buttonGroup1 = new ButtonGroup();

        m_jPanelTicket = new JPanel();

        setLayout(new BorderLayout());

        m_jPanelTicket.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        m_jPanelTicket.setAutoscrolls(true);

        m_jPanelTicket.setLayout(new BorderLayout());

        add(m_jPanelTicket, BorderLayout.CENTER);

    }    

// first press selects a ticket, a second press on the same ticket advances its status
private void selectTicket(int i)
{
    // IDs start at 1, so the guard only has to cover IDs past the end of the list and a list that
    // has not been loaded yet.
    if (kdstickets == null || kdstickets.size() < i)        
        return;    
    
    // A press on the card that is already selected advances its status instead of selecting it
    // again.
    if (i == iLastSelected)
    {
        // Example: card 2 with status 0 is pressed twice. The first press makes it yellow and sets
        // iLastSelected to 2; the second sets status 2, paints the card cyan and marks it attended
        // in the store.
        if (kdstickets.get(i-1).getStatus() == 0 || kdstickets.get(i-1).getStatus() == 1)
        {
            kdstickets.get(i-1).setStatus(2);
            jc.getComponent(i-1).setBackground(Color.cyan);
            setKdsAttended(kdstickets.get(i-1).getTicketId());
        }
        else if (kdstickets.get(i-1).getStatus() == 2)
        {
            // A closed card is hidden rather than removed, so the list and the container's
            // children keep the same positions until the next reload.
            kdstickets.get(i-1).setStatus(3);        
            jc.getComponent(i-1).setBackground(Color.green);   
            setKdsClosed(kdstickets.get(i-1).getTicketId());
            jc.getComponent(i-1).setVisible(false);
            
        }
        
        // The selection is dropped after any second press, so a further press on the same card
        // only selects it again.
        iLastSelected = 0;
        
        return;
    }
    else
    {
        // The previous card gets its status colour back before the new one is highlighted.
        deselectTicket();
        jc.getComponent(i-1).setBackground(Color.yellow);
        iLastSelected = i;
    }    
}

private void deselectTicket()
{
    
    // Status 2 goes back to cyan and any other status to white; a selection outside the current
    // list only clears iLastSelected and repaints nothing.
    if (kdstickets != null && kdstickets.size() > 0 && iLastSelected > 0 && kdstickets.size() >= iLastSelected){
        if (kdstickets.get(iLastSelected-1).getStatus() == 2)
            jc.getComponent(iLastSelected-1).setBackground(Color.cyan);
        else
            jc.getComponent(iLastSelected-1).setBackground(Color.white);
        
    }
    iLastSelected = 0;
}

}
