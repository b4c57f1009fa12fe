/*
 * Shows the tickets of the active cash session filtered by the logged-in user's id, rebuilt every
 * five seconds as coloured cards inside the screen printer's ticket container. init gets the data
 * beans, embeds the printer component, reaches through its nesting to the container, binds the
 * scroll keys and starts the timer. activate and deactivate stop and restart that timer. Unlike
 * JPanelKDS, the cards take no mouse input and nothing is written back, so loadData is the only
 * code that changes what is shown.
 */
package com.peltalia.pos.kds;

import com.peltalia.basic.BasicException;
import com.peltalia.pos.customers.DataLogicCustomers;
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
import com.peltalia.pos.sales.JPanelButtons;
import com.peltalia.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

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
 * Returns itself from getBean and getComponent, so one instance serves as both bean and view.
 */
public class JPanelMyKDS extends JPanel implements JPanelView, BeanFactoryApp {

    // Variables declaration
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
    private ButtonGroup buttonGroup1;
    private JPanel m_jPanelTicket;
    
    /** Creates new form JPanelMyKDS */
    public JPanelMyKDS() {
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
        
        dp = (DevicePrinterPanel) m_jPanelTicket.getComponent(0);
        jp = (JScrollPane)dp.getComponent(0);
        jv = (JViewport)jp.getComponent(0);
        // The casts assume the printer panel holds a scroll pane, which holds a viewport, which
        // holds the ticket container; any other nesting makes init fail.
        jc = (JTicketContainer)jv.getComponent(0);
        
        
       
        jc.setBackground(Color.black);
        
        JScrollBar vertical = jp.getVerticalScrollBar();
        // The focused-window input map lets the arrow and page keys scroll the cards even when
        // another component in the window has focus.
        InputMap im = vertical.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // add our keys
        im.put(KeyStroke.getKeyStroke("DOWN"), "positiveUnitIncrement");
        im.put(KeyStroke.getKeyStroke("UP"), "negativeUnitIncrement");
        im.put(KeyStroke.getKeyStroke("PAGE_DOWN"), "positiveBlockIncrement");
        im.put(KeyStroke.getKeyStroke("PAGE_UP"), "negativeBlockIncrement");
        
                
        // The Swing timer runs TimerAction on the event thread every 5000 ms.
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
        return AppLocal.getIntString("Menu.MyToken");
    }

    public boolean deactivate() {
        m_jtimer.stop();
        
        return true;
    }

    public void activate() throws BasicException
    {
        // Stopping first keeps a tick from overlapping this reload, and restart then waits a full
        // five seconds.
        m_jtimer.stop();
        loadData(); 
        
        m_ticket = null;

        m_jtimer.restart();
    }

    private void loadData()
    {
        
        try {            
            
            // The query runs before the container is emptied, and a BasicException is logged
            // below. A failed query therefore keeps the previous tickets on screen.
            // This needs a logged-in user, because the user's id is passed as the filter, unlike
            // the empty string passed in JPanelKDS.
            kdstickets = dlReceipts.getKDSTickets(m_App.getActiveCashIndex(), m_App.getAppUserView().getUser().getId());
            // The count is taken once and index 0 is removed that many times, which empties the
            // container as it shrinks.
            int comCount = jc.getComponentCount();
            int whiteCount = 0;
            int cyanCount = 0;
            for (int i=0;i<comCount;i++)
            {
                jc.remove(0);
            }
                                        
                    if (!kdstickets.isEmpty()) {
                        iTicketStatus = new int[kdstickets.size()];
                        
                        for (int i=0;i<kdstickets.size();i++) {
                            JTicketKDS ticket = new JTicketKDS(kdstickets.get(i), 54);
                            ticket.setElapsedTime(kdstickets.get(i).printElapsedMinutes());
                            // Status 2 cards are shown cyan; every other status keeps the card's
                            // default background.
                            if (kdstickets.get(i).getStatus() == 2) {
                                ticket.setBackground(Color.cyan);
                                cyanCount++;
                            }                            
                            else
                            {
                                whiteCount++;
                            }
                            
                            // Minutes are truncated, so the red left edge only appears once six
                            // whole minutes have passed; at 5:59 there is none.
                            if (kdstickets.get(i).getElapsedMinutes() > 5) {
                                ticket.setBorder(BorderFactory.createMatteBorder(0, 5, 0, 0, Color.red));                            
                            }  
                            // Cards get no mouse listener, so this view cannot change a ticket's
                            // status.
                            jc.add(ticket);
                        }
                    }
           
                // The layout must be recomputed after the children change, or the new cards would
                // not appear.
                repaint();
                revalidate();            
            
        } catch (BasicException e) {
            // The error only goes to the log at WARNING level, so no dialog interrupts the screen
            // on each failing tick.
            Logger.getLogger(JPanelMyKDS.class.getName()).log(Level.WARNING, "Unable to load KDS tickets", e);
        }        
    }
    
     /**
      * Stop, reload, then start puts a full five seconds between reloads. Any unchecked exception
      * from loadData is caught here and the timer restarted, so polling continues.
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

    private void initComponents() {

        buttonGroup1 = new ButtonGroup();

        m_jPanelTicket = new JPanel();

        setLayout(new BorderLayout());

        m_jPanelTicket.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        m_jPanelTicket.setAutoscrolls(true);

        m_jPanelTicket.setLayout(new BorderLayout());

        add(m_jPanelTicket, BorderLayout.CENTER);

    }
    
}
