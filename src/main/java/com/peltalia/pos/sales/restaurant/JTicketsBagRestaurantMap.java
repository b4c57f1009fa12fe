/*
 * Shows the restaurant's floors as a map of table buttons and lets staff open, create, move,
 * split, merge and delete the shared ticket kept for each table. The constructor loads floors and
 * places from the FLOORS and PLACES tables, puts each place's button on its floor's container and
 * reads the Table.* settings. Clicks go through PlaceClickListener, which works on three shared
 * fields: m_PlaceCurrent is the table whose ticket is open, m_PlaceClipboard is the source of a
 * pending move, and customer is a customer waiting to be seated; printState redraws the map and
 * buttons from these three. When StringUtils.m_blTableLayoutRunning is set, activate switches to a
 * layout-editing mode with Save, Cancel and Add buttons. BeanShell scripts run through
 * ScriptObject can build table labels and can veto a table selection or a delete, and CBDocument
 * adds type-ahead to the table combo.
 */
package com.peltalia.pos.sales.restaurant;

import com.peltalia.basic.BasicException;
import com.peltalia.beans.JTextDialog;
import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.gui.ListKeyed;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.data.loader.SerializerReadClass;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.customers.CustomerInfo;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.JPanelTicket;
import com.peltalia.pos.sales.JTicketsBag;
import com.peltalia.pos.sales.ReceiptSplit;
import com.peltalia.pos.sales.SelectTicketHistory;
import com.peltalia.pos.sales.SharedTicketInfo;
import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.sales.TicketsEditor;
import com.peltalia.pos.sales.delivery.WaiterInfo;
import com.peltalia.pos.sales.online.SelectTable;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.pos.util.AsyncHttpGet;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

import org.jdesktop.layout.GroupLayout;

public class JTicketsBagRestaurantMap extends JTicketsBag {
    /**
     * Static, so it is shared by every instance: requestOpenPlace stores a place id here and the
     * next activate consumes it through openPendingPlace.
     */
    private static String pendingOpenPlaceId = null;
      
    /**
     * Places are ordered by floor name and then place name, and floors by name; the constructor's
     * floor lookup relies on both orders.
     */
    private List<Place>   m_aplaces;
    private List<Floor>   m_afloors;

      
    private JTicketsBagRestaurant m_restaurantmap;
    private JTicketsBagRestaurantRes m_jreservations;

      
    /**
     * m_PlaceCurrent is the table whose ticket is shown in the editor. m_PlaceClipboard is the
     * table picked by moveTicket, and the next table click moves or merges its ticket.
     */
    private Place m_PlaceCurrent;
    private Place m_PlaceClipboard;

      
    /**
     * Set by viewTables(cus). While it is non-null, printState enables only free tables, and a
     * click on one opens a new ticket for this customer.
     */
    private CustomerInfo  customer;
    
    private DataLogicReceipts dlReceipts = null;
    private DataLogicSales dlSales = null;
    private DataLogicCustomers dlCustomers = null;
    protected DataLogicSystem dlSystem;
	private ComboBoxValModel m_tablesModel;  
    
    /**
     * m_blTimer turns on both the periodic reload and the per-table counters. m_iAlertAfter is
     * passed to showCounter. Width and height of 0 mean each button keeps its preferred size.
     */
    private boolean m_blTimer = false;
    private int m_iAlertAfter = 0;
    private int m_iTableWidth = 0;
    private int m_iTableHeight = 0;
    /**
     * javax.swing.Timer takes milliseconds, so the tables reload once a minute.
     */
    private final static int INTERVAL = 60 * 1000;

    private Timer timer;
    
    /**
     * BeanShell script that builds a table's label from its ticket. When it is empty, tables keep
     * their names as labels and shared tickets are only read when the timer needs them.
     */
    private String m_sTabeLabel;
    
    private SentenceList senttax;
    private SentenceList senttaxcategories;
    private ListKeyed taxcategoriescollection;
    private ListKeyed taxcollection;
    private TaxesLogic taxeslogic;

    
    JTabbedPane jTabFloors;
    Floor currfloor = null;
    AppView m_App;
    /** Creates new form JTicketsBagRestaurantMap */
    public JTicketsBagRestaurantMap(AppView app, TicketsEditor panelticket) {
        // The four data-logic beans are fetched before initComponents, and initComponents builds
        // m_jPanelMap before the floor views are added to it. If a floor or place query fails, the
        // error goes to stderr and an empty list is used, so the panel still opens with no tables.
        super(app, panelticket);
        
        m_App = app;
        dlReceipts = (DataLogicReceipts) m_App.getBean("com.peltalia.pos.sales.DataLogicReceipts");
		dlSales  = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
		dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");
		dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        
        m_restaurantmap = new JTicketsBagRestaurant(app, this);
        
    	m_PlaceCurrent = null;
        m_PlaceClipboard = null; 
        customer = null;        
        
        initComponents();
        
		try {
			m_afloors = new StaticSentence(m_App.getSession(), "SELECT ID, NAME, IMAGE FROM FLOORS ORDER BY NAME"
	    	, null
	    	, new SerializerReadClass(Floor.class)).list();		
		}	catch (BasicException eD) {
			System.err.println(eD.getMessage());
			m_afloors = new ArrayList<Floor>();				    
		}
		
		try {			
	    	m_aplaces = new StaticSentence(m_App.getSession(), "SELECT P.ID, P.NAME, P.X, P.Y, P.FLOOR, F.NAME AS FLOORNAME FROM PLACES P JOIN FLOORS F ON P.FLOOR = F.ID ORDER BY F.NAME, P.NAME"
	    	, null
	    	, new SerializerReadClass(Place.class)).list();
		}	catch (BasicException eD) {
			System.err.println(eD.getMessage());
			m_aplaces = new ArrayList<Place>();			
		}
    
		// With more than one floor, each floor gets its own tab holding a scroll pane. With
		// exactly one floor, the map is shown without tabs. With none, no map is added at all.
		if (m_afloors.size() > 1) {
			jTabFloors = new JTabbedPane();
	    	jTabFloors.applyComponentOrientation(getComponentOrientation());
	    	jTabFloors.setBackground(LAFColors.COLOR_PANEL_LIGHT);
	    	jTabFloors.setForeground(LAFColors.COLOR_LABEL);
	    	jTabFloors.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
	    	jTabFloors.setFocusable(false);
	    	jTabFloors.setRequestFocusEnabled(false);
		
			m_jPanelMap.add(jTabFloors, BorderLayout.CENTER);
			m_jPanelMap.setBackground(LAFColors.COLOR_PANEL);
		
			for (Floor floor : m_afloors) {					
				floor.getContainer().applyComponentOrientation(getComponentOrientation());
				
				JScrollPane jFloorMap = new JScrollPane();
				jFloorMap.applyComponentOrientation(getComponentOrientation());
				jFloorMap.setBackground(LAFColors.COLOR_PANEL);
				jFloorMap.applyComponentOrientation(getComponentOrientation());
				jFloorMap.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				jFloorMap.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				
				JPanel jMap = new JPanel();
				jMap.applyComponentOrientation(getComponentOrientation());
				jMap.setLayout(new BorderLayout());
				
				jTabFloors.addTab(floor.getName(), floor.getIcon(), jFloorMap);
				jMap.setBackground(LAFColors.COLOR_PANEL);
				
				// Negative insets pull the floor container 5 pixels past the panel edge on every
				// side.
				jMap.setBorder(new EmptyBorder(new java.awt.Insets(-5, -5, -5, -5)));	

				jFloorMap.setViewportView(jMap);
				jMap.add(floor.getContainer());
			}
		}
		else if (m_afloors.size() == 1) {
			Floor floor = m_afloors.get(0);					
			final JPanel panelaux = new JPanel();
	
			floor.getContainer().applyComponentOrientation(getComponentOrientation());
			panelaux.applyComponentOrientation(getComponentOrientation());
		    panelaux.setLayout(new BorderLayout());
		    
		    panelaux.setBorder(BorderFactory.createEtchedBorder());
		    	        
	        JScrollPane jScrollPane = new JScrollPane();
	        jScrollPane.applyComponentOrientation(getComponentOrientation());
	        jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	        jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
	                    
			JPanel panelMapAux = new JPanel();
			panelMapAux.setLayout(new BorderLayout());
			panelMapAux.applyComponentOrientation(getComponentOrientation());
			
			m_jPanelMap.add(panelaux, BorderLayout.CENTER);
			panelaux.add(jScrollPane, BorderLayout.CENTER);
			jScrollPane.setViewportView(panelMapAux);
			panelMapAux.add(floor.getContainer());
			m_jPanelMap.setBackground(LAFColors.COLOR_PANEL);
			panelMapAux.setBackground(LAFColors.COLOR_PANEL);
			jScrollPane.setBackground(LAFColors.COLOR_PANEL);
			panelaux.setBackground(LAFColors.COLOR_PANEL);
		}
        
        String timerProperty = StringUtils.config.getProperty("Table.Timer"); 
        // The timer is only turned on when Table.Timer is "true" (case and surrounding spaces
        // ignored) and the layout editor is not running.
        if (timerProperty != null && timerProperty.trim().toLowerCase().equals("true") && !StringUtils.m_blTableLayoutRunning) m_blTimer = true;
        
        String alertAfter = StringUtils.config.getProperty("Table.AlertAfter");
		// Integer.parseInt throws NumberFormatException for both missing and non-numeric values,
		// so an unset Table.AlertAfter falls back to 20.
		try {
			m_iAlertAfter = Integer.parseInt(alertAfter);
		} catch (NumberFormatException | NullPointerException e) {
			m_iAlertAfter = 20;
		}

		String tableWidth = StringUtils.config.getProperty("Table.Width");
		try {
			m_iTableWidth = Integer.parseInt(tableWidth);
		} catch (NumberFormatException | NullPointerException e) {
			m_iTableWidth = 0;
		}
		
		String tableHeight = StringUtils.config.getProperty("Table.Height");
		try {
			m_iTableHeight = Integer.parseInt(tableHeight);
		} catch (NumberFormatException | NullPointerException e) {
			m_iTableHeight = 0;
		}
		
		m_sTabeLabel =  dlSystem.getResourceAsXML("Table.Label");
		if (m_sTabeLabel == null) m_sTabeLabel = "";
        
		m_tablesModel = new ComboBoxValModel();
		
		// Places arrive grouped by floor, so currfloor is kept while consecutive places share a
		// floor. When the floor changes, the floor list is scanned again from index 0 until the
		// IDs match. For example, floors [Bar, Terrace] with places Bar/1, Bar/2, Terrace/1 scan
		// once for Bar/1, reuse Bar for Bar/2, then scan to index 1 for Terrace/1.
		for (Place place : m_aplaces) { 			
			int i = 0;			
			if (currfloor == null || !(currfloor.getID().equals(place.getFloor()))) {
				do {					
					currfloor = m_afloors.get(i++);					
				}		    	
				while (!(currfloor.getID().equals(place.getFloor())));
			}
		
			// Both sizes must be positive to be used. Width 80 with height 0 falls back to the
			// button's preferred size.
			if (m_iTableWidth>0 && m_iTableHeight>0) {
				place.getButton().setBounds(place.getX(), place.getY(), m_iTableWidth, m_iTableHeight);
			}
			else {
				Dimension d = place.getButton().getPreferredSize();
				place.getButton().setBounds(place.getX(), place.getY(), d.width, d.height);
			}
			
			
			place.getButton().addActionListener(new PlaceClickListener(place));
			
			// The combo lists labels, not names. Labels may later be replaced by m_sTabeLabel
			// output.
			m_tablesModel.add(place.getLabel());

			currfloor.getContainer().add(place.getButton());
		}
        
        final String sbutton =  dlSystem.getResourceAsXML("Ticket.Buttons");
		String resStrBtns = (sbutton == null)
		                      ? ""
		                      : sbutton;
		                      
		// XML comments are removed first, so a commented-out showfloorscombo element does not turn
		// the combo on.
		String filteredBtns = resStrBtns.replaceAll("(?s)<!--.*?-->", "");  
		
		
		// Installing CBDocument here is what gives the combo its type-ahead. When the option is
		// off, the whole combo panel is hidden instead.
		if (filteredBtns.contains("showfloorscombo value=\"true\"")) {
			jTablesCombo.setModel(m_tablesModel);
			((JTextComponent) jTablesCombo.getEditor().getEditorComponent()).setDocument(new CBDocument (jTablesCombo));
	    }
		else {
			jPanel3.setVisible(false);
		}
		
		// The reservations panel is the second CardLayout card, "res"; initComponents already
		// added "map".
		m_jreservations = new JTicketsBagRestaurantRes(m_App, this);
        
        add(m_jreservations, "res");
        
        m_jbtnUnlock.setVisible(m_App.getAppUserView().getUser().hasPermission("UnlockTable"));
         
        m_jbtnApporders.setVisible(m_App.getAppUserView().getUser().hasPermission("AppOrders"));

        m_jbtnDelivery.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketDelivery")); 
           
        m_jbtnOnline.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketOnline")); 
        
        m_jbtnStandard.setVisible(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketStandard")); 
        
        m_jbtnTicketHistory.setVisible(m_App.getAppUserView().getUser().hasPermission("TicketHistory"));
		                      
        // Each tick calls loadTickets, which re-marks every table's occupancy, label and counter
        // from the shared ticket store.
        if (m_blTimer) timer = new Timer(INTERVAL, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                loadTickets();
            }
        });
        
        if (m_blTimer) { 
            timer.start();
        }
        
        // Tax lists are loaded once here. taxcollection and taxeslogic are later handed to scripts
        // and to the split and app-order code; a failure only shows a message.
        try {

        	senttax = dlSales.getTaxList();
            senttaxcategories = dlSales.getTaxCategoriesList();
            List listtax = senttax.list();
            taxcollection = new ListKeyed(listtax); 		
            List listtaxcat = senttaxcategories.list();
            taxcategoriescollection = new ListKeyed(listtaxcat);
            taxeslogic = new TaxesLogic(listtax); 			
		} catch (Exception e) {
            new MessageInf(e).show(this);
            }
    }
    
    /**
     * Reloads only the place list and leaves m_afloors as it is. Callers follow it with loadTables
     * so that the new Place buttons are put on the floors.
     */
    private void loadFloorsandTables() {
		try {			
	    	m_aplaces = new StaticSentence(m_App.getSession(), "SELECT P.ID, P.NAME, P.X, P.Y, P.FLOOR, F.NAME AS FLOORNAME FROM PLACES P JOIN FLOORS F ON P.FLOOR = F.ID ORDER BY F.NAME, P.NAME"
	    	, null
	    	, new SerializerReadClass(Place.class)).list();
		}	catch (BasicException eD) {
			System.err.println(eD.getMessage());
			m_aplaces = new ArrayList<Place>();			
		}
    }
    
    /**
     * Rebuilds the combo model and the floor containers from m_aplaces. If CBDocument is
     * installed, it is pointed at the new model so type-ahead searches the fresh list.
     */
    private void loadTables() {
    	m_tablesModel = new ComboBoxValModel();
    	Object tablesDoc = ((JTextComponent) jTablesCombo.getEditor().getEditorComponent()).getDocument();
    	if (tablesDoc instanceof CBDocument) {
    		jTablesCombo.setModel(m_tablesModel);
    		((CBDocument) tablesDoc).model = m_tablesModel;
    	}
    	
    	// Every floor container is emptied before the places are added again, so a place that was
    	// removed or moved to another floor leaves no old button behind.
    	for (int i=0; i<m_afloors.size(); i++){
    		m_afloors.get(i).getContainer().removeAll();
    		m_afloors.get(i).getContainer().revalidate();
    		m_afloors.get(i).getContainer().repaint();
    	}
    	
		int i = 0;
		
    	while(i<m_afloors.size()) {
    		currfloor = m_afloors.get(i++);    		
	    	currfloor.getContainer().removeAll();
    	}
		
		// Each place is compared with every floor and added to the one whose ID matches its floor.
		// A place whose floor is not in m_afloors gets no button, but it still gets a combo entry.
		for (Place place : m_aplaces) { 
		    m_tablesModel.add(place.getLabel());
		    
		    for (i=0; i<m_afloors.size(); i++){
								
				currfloor = m_afloors.get(i);
				
				if ((currfloor.getID().equals(place.getFloor()))) {							    	
				
					if (m_iTableWidth>0 && m_iTableHeight>0) {
						place.getButton().setBounds(place.getX(), place.getY(), m_iTableWidth, m_iTableHeight);
					}
					else {
						Dimension d = place.getButton().getPreferredSize();
						place.getButton().setBounds(place.getX(), place.getY(), d.width, d.height);
					}
					
					place.getButton().addActionListener(new PlaceClickListener(place));
						
					currfloor.getContainer().add(place.getButton());
					currfloor.getContainer().revalidate();
			        currfloor.getContainer().repaint();
				}
			}
		}
	    for (i=0; i<m_afloors.size(); i++){
    		m_afloors.get(i).getContainer().revalidate();        
    		m_afloors.get(i).getContainer().repaint();
    	}
    			        
    }
    
    /**
     * Two modes. In normal service it resets the move and customer state, reloads occupancy,
     * restarts the timer, shows the map and opens any pending place. In layout-editing mode it
     * reloads places from the database and shows only the Save, Cancel and Add buttons.
     */
    @Override
    public void activate() {
        
        if (!StringUtils.m_blTableLayoutRunning) {

			m_PlaceClipboard = null;
	        customer = null;               
			
	        // recargo ...
	        loadTickets();

			printState();

			if (timer != null) {
	            timer.start();
	        }

			m_panelticket.setActiveTicket(null, null);
	        m_restaurantmap.updateWaiterDisplay(null);
	        m_restaurantmap.activate();
	        showView("map"); // Es el panel de las mesas.
			m_jbtnReservations.setVisible(true);			
			m_jbtnRefresh.setVisible(true);
			m_jbtnUnlock.setVisible(m_App.getAppUserView().getUser().hasPermission("UnlockTable"));
			m_jbtnSave.setVisible(false);
			m_jbtnCancel.setVisible(false);
			m_jbtnAddTable.setVisible(false);
			// Runs after loadTickets and after the active ticket is cleared, so setActivePlace
			// works on fresh occupancy data.
			openPendingPlace();
		}
		else {

			// Cleared so that no floor chosen earlier carries over into this rebuild.
			currfloor = null;
			loadFloorsandTables();
			loadTables();
			m_panelticket.setActiveTicket(null, null);
			m_jbtnReservations.setVisible(false);
			m_jbtnRefresh.setVisible(false);
			m_jbtnUnlock.setVisible(false);
			m_jbtnSave.setVisible(true);
			m_jbtnCancel.setVisible(true);
			m_jbtnAddTable.setVisible(true);
		}
    }

    /**
     * The pending id is cleared before the search, so a request is tried only once even when the
     * place is missing or has no ticket.
     */
    private void openPendingPlace() {
        if (pendingOpenPlaceId == null) {
            return;
        }

        String placeId = pendingOpenPlaceId;
        pendingOpenPlaceId = null;

        try {
            for (int i = 0; i < m_aplaces.size(); i++) {
                Place place = m_aplaces.get(i);

                if (placeId.equals(place.getId())) {
                    TicketInfo ticket = getTicketInfoForPlace(place);

                    // only a place that already has a ticket is opened
                    if (ticket != null) {
                        place.setPeople(true);
                        place.setTimer(ticket.getTimer());
                        if (!m_sTabeLabel.equals("")) {
                            place.setLabel(readTableLabel(ticket, m_sTabeLabel, place));
                        }
                        if (m_blTimer) {
                            place.showCounter(m_iAlertAfter);
                        }
                        setActivePlace(place, ticket);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }
    
    /**
     * The layout flag is cleared first, whatever happens next. False is returned when the
     * reservations panel refuses to close; in that case the open ticket is not saved and the timer
     * keeps running.
     */
    @Override
    public boolean deactivate() {
    	StringUtils.m_blTableLayoutRunning = false;

    	if (viewTables()) {
 
        	m_PlaceClipboard = null;
            customer = null;
            
			if (timer != null) {
			    timer.stop();
			}
            
            // Store current ticket
            if (m_PlaceCurrent != null) {
                
                try {
                    // The editor's ticket is written back under the current table's id before the
                    // panel is cleared, so edits made since the table was opened are kept.
                    dlReceipts.updateSharedTicket(m_PlaceCurrent.getId(), m_panelticket.getActiveTicket());
                } catch (BasicException eD) {
                    new MessageInf(eD).show(this);
                }                				
				
				if (!m_sTabeLabel.equals("")) {
				    m_PlaceCurrent.setLabel(readTableLabel(m_panelticket.getActiveTicket(), m_sTabeLabel, m_PlaceCurrent));
				} 
				
				m_PlaceCurrent = null;
            }
            
			printState();
            m_panelticket.setActiveTicket(null, null);
            m_restaurantmap.updateWaiterDisplay(null);
            
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * getBagComponent supplies the small toolbar component, and getNullComponent returns this map
     * panel for when no ticket is open.
     */
    @Override
    protected JComponent getBagComponent() {
        return m_restaurantmap;
    }
    @Override
    protected JComponent getNullComponent() {
        return this;
    }  
    
    /**
     * Saves the open ticket and puts its table on the clipboard. The next table click then moves
     * the ticket there, merges it, or reopens it (see PlaceClickListener).
     */
    public void moveTicket() {

        if (m_PlaceCurrent != null) {

            // Store current ticket
            try {
                dlReceipts.updateSharedTicket(m_PlaceCurrent.getId(), m_panelticket.getActiveTicket());
                
            } catch (BasicException eD) {
                new MessageInf(eD).show(this);
            }

            // put the place on the clipboard
            m_PlaceClipboard = m_PlaceCurrent;
            customer = null;                    
            m_PlaceCurrent = null;                            
        }

        printState();
        m_panelticket.setActiveTicket(null, null);
        m_restaurantmap.updateWaiterDisplay(null);
    }

    /**
     * Needs an open table whose ticket has at least one line, plus at least one other table to
     * choose; otherwise it beeps and does nothing.
     */
    public void moveTicketItems() {

        if (m_PlaceCurrent == null || m_panelticket.getActiveTicket() == null) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        TicketInfo currentTicket = m_panelticket.getActiveTicket();

        if (currentTicket.getLinesCount() == 0) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        List<Place> candidates = new ArrayList<Place>();

        for (Place place : m_aplaces) {
            if (!isCurrentPlace(place)) {
                candidates.add(place);
            }
        }

        if (candidates.isEmpty()) {
            Toolkit.getDefaultToolkit().beep();
            return;
        }

        SelectTable dialog = SelectTable.getSelectTable(this, candidates);
        dialog.setVisible(true);

        if (!dialog.isOK() || dialog.getTable() == null) {
            return;
        }

        Place targetPlace = dialog.getTable();

        try {

            TicketInfo targetTicket = getTicketInfoForPlace(targetPlace);

            // The dialog works on copies, so cancelling it leaves both stored tickets and the
            // editor's ticket unchanged.
            TicketInfo sourceTicket = currentTicket.copyTicket();

            TicketInfo rightTicket;
            // An empty target gets a new ticket with the source's customer. An existing target
            // keeps its own customer and takes the source's only when it has none.
            if (targetTicket == null) {
                rightTicket = new TicketInfo();
                rightTicket.setCustomer(currentTicket.getCustomer());
            } else {
                rightTicket = targetTicket.copyTicket();
                if (rightTicket.getCustomer() == null) {
                    rightTicket.setCustomer(currentTicket.getCustomer());
                }
            }

            ReceiptSplit spl = ReceiptSplit.getDialog(
                this,
                dlSystem.getResourceAsXML("Ticket.Line"),
                dlSales,
                dlCustomers,
                taxeslogic
            );

            if (!spl.showMoveItemsDialog(
                sourceTicket,
                m_PlaceCurrent.getName(),
                rightTicket,
                targetPlace.getName()
            )) {
                return;
            }
            
            // Once every line has moved, the source table is freed. If the target was empty and
            // the source came from an app order, all source properties are copied to the target
            // and the app order is pointed at the target table. If the target already had a
            // ticket, the app order is deleted.
            if (sourceTicket.getLinesCount() == 0) {

                if (targetTicket == null && currentTicket.getProperty("AppOrder") != null) {
                    rightTicket.getProperties().putAll(currentTicket.getProperties());
                    dlSales.updateAppOrderTable(currentTicket.getProperty("AppOrder"), targetPlace.getId());
                } else if (currentTicket.getProperty("AppOrder") != null) {
                    dlSales.deleteAppOrder(currentTicket.getProperty("AppOrder"));
                }

                dlReceipts.deleteSharedTicket(m_PlaceCurrent.getId());
                m_PlaceCurrent.setPeople(false);
                if (m_blTimer) {
                    m_PlaceCurrent.showCounter(m_iAlertAfter);
                }
                m_PlaceCurrent.setLabel(m_PlaceCurrent.getName());
            } else {
                dlReceipts.updateSharedTicket(m_PlaceCurrent.getId(), sourceTicket);
                if (!m_sTabeLabel.equals("")) {
                    m_PlaceCurrent.setLabel(readTableLabel(sourceTicket, m_sTabeLabel, m_PlaceCurrent));
                }
            }

            // A target with no stored ticket gets an insert, one with a ticket gets an update. The
            // value 2 is the same one getBillingMode returns.
            if (targetTicket == null) {
                dlReceipts.insertSharedTicket(
                    targetPlace.getId(),
                    rightTicket,
                    2,
                    m_App.getAppUserView().getUser().getName()
                );
            } else {
                dlReceipts.updateSharedTicket(targetPlace.getId(), rightTicket);
            }

            targetPlace.setPeople(true);
            targetPlace.setTimer(rightTicket.getTimer());
            if (!m_sTabeLabel.equals("")) {
                targetPlace.setLabel(readTableLabel(rightTicket, m_sTabeLabel, targetPlace));
            }
            if (m_blTimer) {
                targetPlace.showCounter(m_iAlertAfter);
            }

            m_PlaceClipboard = null;
            customer = null;
            printState();

            // The editor moves on to the target table, so the moved lines are what the user sees
            // next.
            setActivePlace(targetPlace, rightTicket);

        } catch (BasicException eD) {
            new MessageInf(eD).show(this);
        }
    }

    /**
     * Goes back to the map only when the reservations panel agrees to close. The customer passed
     * in (null for a plain return) decides whether printState enters seat-a-customer mode.
     */
    public boolean viewTables(CustomerInfo cus) {
        if (m_jreservations.deactivate()) {
            showView("map");
            
            m_PlaceClipboard = null;
            customer = cus;                    
            
            printState();
            return true;
        } else {
            return false;
        }
    }

    public boolean viewTables() {      
        return viewTables(null);
    }
    
    /**
     * Saves the open ticket, refreshes its table label, clears the editor and puts focus in the
     * table combo, ready for the next table.
     */
    public void newTicket() {
        
        // Store current ticket
        if (m_PlaceCurrent != null) {
            try {
                dlReceipts.updateSharedTicket(m_PlaceCurrent.getId(), m_panelticket.getActiveTicket());
            } catch (BasicException eD) {
                new MessageInf(eD).show(this);
            }
            
			if (!m_sTabeLabel.equals("")) {
			    m_PlaceCurrent.setLabel(readTableLabel(m_panelticket.getActiveTicket(), m_sTabeLabel, m_PlaceCurrent));
			} 
			
			m_PlaceCurrent = null;
        }

        printState();
        m_panelticket.setActiveTicket(null, null);
        m_restaurantmap.updateWaiterDisplay(null);
        jTablesCombo.requestFocus();
    }    
    
    /**
     * Removes the current table's shared ticket and frees the table; app-order tables also have
     * their app ticket deleted. If a delete throws, m_PlaceCurrent stays set, but the editor is
     * still cleared.
     */
    private void deleteTicket2() {
        // Delete current ticket
        if (m_PlaceCurrent != null) {
            String sCurrentTable = m_PlaceCurrent.getId();

            try {

                dlReceipts.deleteSharedTicket(sCurrentTable);
                m_PlaceCurrent.setPeople(false);
                if (m_blTimer) {
                    m_PlaceCurrent.showCounter(m_iAlertAfter);
                }
                m_PlaceCurrent.setLabel(m_PlaceCurrent.getName());

                if (m_PlaceCurrent.isAppOrder()) {
                    dlReceipts.deleteAppTicket(sCurrentTable);
                }

                m_PlaceCurrent = null;
            } catch (BasicException eD) {
                new MessageInf(eD).show(this);
            }
        }

        printState();
        m_panelticket.setActiveTicket(null, null);
        m_restaurantmap.updateWaiterDisplay(null);
    }
    
    @Override
    public int getBillingMode() {   
        return 2;
    }

    @Override
    public void deleteTicket() {
        
        // XML comments are stripped before the search, so a commented-out ticket.delete button
        // does not turn on the event.delete script.
        String sbutton = dlSystem.getResourceAsXML("Ticket.Buttons");
        sbutton = (sbutton == null) ? "" :sbutton;
        sbutton = sbutton.replaceAll("(?s)<!--.*?-->", "");
        sbutton = sbutton.replaceAll("(?s)<!--.*?-->", "");
        
        if (sbutton.contains("key=\"ticket.delete\"")) {
        	      
            String script = dlSystem.getResourceAsXML("event.delete");
            // The script's place binding receives the active ticket's id, not a Place object.
            String place = m_panelticket.getActiveTicket().getId();
            
            try {
                ScriptObject scr = new ScriptObject(m_panelticket.getActiveTicket(), place );
                // The delete goes ahead only when the script returns null. Any other result
                // cancels it, and an exception shows an error without deleting.
                if (scr.evalScript(script) == null) {        	
               		deleteTicket2();
               	}
            } catch (Exception e) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e).show(this);
            }
        } 
        else {
        	deleteTicket2();        	
        }           
    }    
    
    /**
     * Marks a table occupied exactly when a shared ticket exists under its id, taking the receipt
     * host into account when one is set. If reading the ids fails, the set stays empty and every
     * table is shown free.
     */
    public void loadTickets() {
    	
        // Obtener todos los ids.
        Set<String> sAvailable = new HashSet<String>();
        
        try {
            List<SharedTicketInfo> l;
            if (m_App.getReceiptHost().equals("")) l = dlReceipts.getSharedTicketList(2);
            else l = dlReceipts.getSharedTicketList(2, m_App.getReceiptHost());
            for (SharedTicketInfo ticket : l) {
                sAvailable.add(ticket.getId());
            }
        } catch (BasicException eD) {
            new MessageInf(eD).show(this);
        }
        
        for (Place thisplace : m_aplaces) {
            if (sAvailable.contains(thisplace.getId())) {
                thisplace.setPeople(true);
				// Each ticket is read on its own only when a label script or the timer needs it,
				// which keeps a plain refresh to one list query.
				if (!m_sTabeLabel.equals("") || m_blTimer) {
					try {   
						TicketInfo  tkt = dlReceipts.getSharedTicket(thisplace.getId());
						
						if (!m_sTabeLabel.equals("")) {
							thisplace.setLabel(readTableLabel(tkt, m_sTabeLabel,thisplace));
						}	
						
						if (m_blTimer && tkt!=null) {
							thisplace.setTimer(tkt.getTimer());
							thisplace.showCounter(m_iAlertAfter);
						}	
						
					} catch (BasicException e){
						new MessageInf(e).show(this);
					}
				}
            } else {
                thisplace.setPeople(false);
                thisplace.setLabel(thisplace.getName());
                
            }
        }
    }
    
    /**
     * Three states, checked in order. With a clipboard place, every table is clickable to pick the
     * move target. Otherwise, with a waiting customer, only free tables are clickable. With
     * neither, everything is enabled and the message text is cleared. In both special states the
     * side buttons are disabled, so the user must finish or reset first.
     */
    private void printState() {
        
        if (m_PlaceClipboard == null) {
                      
            if (customer == null) {
                m_jText.setText(null);
                for (Place place: m_aplaces) {
                    place.getButton().setEnabled(true);
                }
                m_jbtnReservations.setEnabled(true);
	            m_jbtnApporders.setEnabled(true);
	            m_jbtnRefresh.setEnabled(true);
	            m_jbtnUnlock.setEnabled(true);
				m_jbtnTicketHistory.setEnabled(true);
	            m_jbtnDelivery.setEnabled(true);
	            m_jbtnOnline.setEnabled(true);
            } else {
                m_jText.setText(AppLocal.getIntString("label.restaurantcustomer", customer.getName()));
                for (Place place: m_aplaces) {
                    place.getButton().setEnabled(!place.hasPeople());
                }
                m_jbtnReservations.setEnabled(false);
                m_jbtnApporders.setEnabled(false);
                m_jbtnRefresh.setEnabled(false);
                m_jbtnUnlock.setEnabled(false);
				m_jbtnTicketHistory.setEnabled(false);
                m_jbtnDelivery.setEnabled(false);
                m_jbtnOnline.setEnabled(false);
            }
        } else {

            m_jText.setText(AppLocal.getIntString("label.restaurantmove", m_PlaceClipboard.getName()));
            for (Place place: m_aplaces) {
                place.getButton().setEnabled(true);
            }
            m_jbtnReservations.setEnabled(false);
            m_jbtnApporders.setEnabled(false);
            m_jbtnRefresh.setEnabled(false);
            m_jbtnUnlock.setEnabled(false);
            m_jbtnTicketHistory.setEnabled(false);
            m_jbtnDelivery.setEnabled(false);
            m_jbtnOnline.setEnabled(false);
        }
    }
    
    /**
     * Always reads the stored copy. A read error is shown and null is returned, which callers
     * treat the same as no ticket.
     */
    private TicketInfo getTicketInfo(Place place) {
        try {
            return dlReceipts.getSharedTicket(place.getId());
        } catch (BasicException e) {
            new MessageInf(e).show(this);
            return null;
        }
    }

    public static void requestOpenPlace(String placeId) {
        pendingOpenPlaceId = placeId;
    }

    /**
     * Places are compared by id, so two Place objects for the same table count as the current
     * place.
     */
    private boolean isCurrentPlace(Place place) {
        return m_PlaceCurrent != null && place != null && m_PlaceCurrent.getId().equals(place.getId());
    }

    /**
     * For the open table, the editor's in-memory ticket is returned so unsaved edits are seen. Any
     * other table is read from storage.
     */
    private TicketInfo getTicketInfoForPlace(Place place) {
        if (isCurrentPlace(place) && m_panelticket.getActiveTicket() != null) {
            return m_panelticket.getActiveTicket();
        }
        return getTicketInfo(place);
    }

    /**
     * Builds a ticket from the order JSON, finding products by barcode through dlSales and using
     * the taxcategoryid property. The order date must match the pattern yyyy-MM-dd HH:mm:ss. Any
     * failure is rethrown as IllegalArgumentException with the order id in the message.
     */
    public TicketInfo getAppOrderTicket(AppOrderInfo order) {
        try {
            TicketInfo ticket = AppOrderTicketParser.parse(
                order.getOrderJSON(),
                barcode -> dlSales.getProductInfoByCode(barcode),
                taxeslogic,
                StringUtils.props.getProperty("taxcategoryid"));

            ticket.setDate(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(order.getDate()));
            ticket.setProperty("AppOrder", order.getId());
            ticket.setProperty("AppOrderWaiter", order.getWaiter());

            return ticket;
        } catch (Exception ex) {
            throw new IllegalArgumentException("Cannot import app order " + order.getId() + ": " + ex.getMessage(), ex);
        }
    }

    /**
     * Does nothing when no table is open or the open table came from an app order, so app-order
     * tickets are never checkpointed.
     */
    @Override
    public void checkpointKitchenOrder(TicketInfo ordertosave) throws BasicException {
        if (m_PlaceCurrent != null && !m_PlaceCurrent.isAppOrder()) {
            dlReceipts.checkpointKitchenOrder(m_PlaceCurrent.getId(), ordertosave);
        }
    }

    /**
     * App-order places are opened without calling lockTable. If the lock call throws,
     * m_PlaceCurrent and the editor are left as they were and only an error is shown.
     */
    private void setActivePlace(Place selectedPlace, TicketInfo ticket) {
        try {
            if (!selectedPlace.isAppOrder()) {
                dlReceipts.lockTable(selectedPlace.getId(), m_App.getAppUserView().getUser().getName());
            }
            m_PlaceCurrent = selectedPlace;
            m_panelticket.setActiveTicket(ticket, m_PlaceCurrent.getName());
            m_restaurantmap.updateWaiterDisplay(ticket.getWaiterName());

        } catch (Exception ex) {
            new MessageInf(ex).show(this);
        }
    }

    /**
     * Does nothing without an open table and ticket. Choosing no waiter in the dialog clears the
     * waiter name, and the change is written back to the shared ticket at once.
     */
    public void selectWaiterForActiveTicket() {
        try {
            TicketInfo ticket = m_panelticket.getActiveTicket();
            if (ticket == null || m_PlaceCurrent == null) {
                return;
            }

            java.util.List<WaiterInfo> waiters = dlSales.getWaiters();

            if (waiters.isEmpty()) {
                new MessageInf(-33554432, AppLocal.getIntString("message.waitersnotconfigured")).show(this);
                return;
            }

            SelectWaiter dlg = SelectWaiter.show(this, waiters, ticket.getWaiterName());

            if (!dlg.isAccepted()) {
                return;
            }

            WaiterInfo selectedWaiter = dlg.getWaiter();
            ticket.setWaiterName(selectedWaiter == null ? null : selectedWaiter.getName());

            dlReceipts.updateSharedTicket(m_PlaceCurrent.getId(), ticket);
            m_restaurantmap.updateWaiterDisplay(ticket.getWaiterName());

        } catch (Exception ex) {
            new MessageInf(ex).show(this);
        }
    }

    /**
     * On a ScriptException the shown MessageInf is returned, so the result is non-null even when
     * the script fails.
     */
    private Object evalScript(ScriptObject scr, String resource) {
        try {
        	dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
            return scr.evalScript(dlSystem.getResourceAsXML(resource));
        } catch (ScriptException e) {
            MessageInf msg = new MessageInf(-33554432, AppLocal.getIntString("message.cannotexecute"), e);
            msg.show(this);
            return msg;
        }
    }
    
    /**
     * Gives BeanShell scripts a ticket and place, plus helpers for fire-and-forget HTTP GETs and
     * URL building. The helpers forward to AsyncHttpGet.
     */
    public class ScriptObject {

        private TicketInfo ticket;
        private Object place;

        private ScriptObject(TicketInfo ticket, Object place) {
            this.ticket = ticket;
            this.place = place;
        }
        
        public void httpGetAsync(String url) {
            AsyncHttpGet.send(url);
        }

        public void httpGetAsync(String baseUrl, String query) {
            AsyncHttpGet.send(baseUrl, query);
        }

        public void httpGetAsync(String url, int connectTimeoutMs, int readTimeoutMs) {
            AsyncHttpGet.send(url, connectTimeoutMs, readTimeoutMs);
        }

        public void httpGetAsync(String baseUrl, String query, int connectTimeoutMs, int readTimeoutMs) {
            AsyncHttpGet.send(baseUrl, query, connectTimeoutMs, readTimeoutMs);
        }

        public String urlParam(String baseUrl, String key, Object value) {
            return AsyncHttpGet.appendParameter(baseUrl, key, value);
        }

        public String urlEncode(Object value) {
            return AsyncHttpGet.encode(value);
        }
        
        /**
         * A new engine is created for every call, so nothing a script defines carries over to the
         * next run. The sales binding is this object, which is how scripts reach the httpGetAsync,
         * urlParam and urlEncode helpers.
         */
        public Object evalScript(String code) throws ScriptException {

            ScriptEngine script = ScriptFactory.getScriptEngine("beanshell");
            script.put("ticket", ticket);
            script.put("place", place);
        	script.put("taxes", taxcollection);
        	script.put("taxeslogic", taxeslogic);
            script.put("user", m_App.getAppUserView().getUser());        
            script.put("sales", this);
                       
            return script.eval(code);
        }
    } 
    
    /**
     * A null result gives an empty label, and a script error shows a message and also gives an
     * empty label.
     */
    private String readTableLabel(TicketInfo t, String sLabel, Object place) {   	

        try {
        	ScriptObject scr = new ScriptObject(t,place);
        	Object retobj =  scr.evalScript(sLabel);
            return (retobj == null)? "" : retobj.toString();
            
        } catch (Exception e) {
            new MessageInf(e).show(this);
            return "";
        }
    }    
    
    /**
     * The valid card names are "map" for the table map and "res" for reservations.
     */
    private void showView(String view) {
        CardLayout cl = (CardLayout)(getLayout());
        cl.show(this, view);
    }    
    
    /**
     * One listener per place button. It decides from the place's stored ticket, its occupied flag,
     * the clipboard place and the waiting customer whether to open, create, seat, move, merge or
     * just correct the table's state.
     */
    private class PlaceClickListener implements ActionListener {
        
        private Place place;
        
        public PlaceClickListener(Place place) {
            this.place = place;
        }
        
        @Override
        public void actionPerformed(ActionEvent evt) {
		
            // Clicks are ignored while the layout editor is running.
            if (!StringUtils.m_blTableLayoutRunning) {
			
				// The ticket is read before the script runs, so the tableselected script sees the
				// table's ticket as it stood at the click (null for a free table).
				TicketInfo t = getTicketInfoForPlace(place);
				
				String sButtons = (dlSystem.getResourceAsXML("Ticket.Buttons"));
				sButtons = (sButtons == null) ? "" :sButtons;
				sButtons = sButtons.replaceAll("(?s)<!--.*?-->", "");
				
				// Only when a ticket.tableselected button is present outside XML comments does
				// event.tableselected run. A non-null result ends the click; a script exception is
				// shown and the click carries on.
				if (sButtons.contains("key=\"ticket.tableselected\"")) {
					try {   
						String script = dlSystem.getResourceAsXML("event.tableselected");				
						if (new ScriptObject(t, place).evalScript(script) != null) {
						   return;
						}	
						
					} catch (Exception e){
						new MessageInf(e).show(JTicketsBagRestaurantMap.this);
					}
				}
				
			
			try {   
				String context = dlReceipts.isTableLocked(place.getId());
				// A lock held under another user's name blocks the click. The user's own lock does
				// not. An error while checking is shown and the click carries on.
				if (context != null && !context.equals(m_App.getAppUserView().getUser().getName())) {
					new MessageInf(-33554432,
						AppLocal.getIntString("message.tablelocked") + context).show(JTicketsBagRestaurantMap.this);
					return;
				}
				
			} catch (Exception e) {
				new MessageInf(e).show(JTicketsBagRestaurantMap.this);
			}
			
            if (m_PlaceClipboard == null) {
			
                if (customer == null) {
                
                    // The four cases pair the stored ticket with the occupied flag. No ticket and
                    // free opens a new ticket. No ticket but marked occupied means the map was
                    // stale, so the table is freed. A ticket but marked free means another
                    // terminal took it, so the map is corrected. A ticket and occupied opens it.
                    if (t == null && !place.hasPeople()) {                        
                        
                        t = new TicketInfo();
                        place.setTimer(t.getTimer());

                        try {                        
                            // The new ticket is stored before the table is opened, so other
                            // terminals see the table as taken. An insert failure is only shown,
                            // and the table still opens.
                            if (m_App.getReceiptHost().equals("")) dlReceipts.insertSharedTicket(place.getId(), t, 2, m_App.getAppUserView().getUser().getName());
                            else dlReceipts.insertSharedTicket(place.getId(), t, 2, m_App.getAppUserView().getUser().getName(), m_App.getReceiptHost());
                        } catch (BasicException e) {
                            new MessageInf(e).show(JTicketsBagRestaurantMap.this);
                        }                        

                        place.setPeople(true);
                        if (m_blTimer) {
                            place.showCounter(m_iAlertAfter);
                        }
                        setActivePlace(place, t);
                       
                    } else if (t == null && place.hasPeople()) {
                        // esta vacio. poner libre.
                        new MessageInf(-33554432, AppLocal.getIntString("message.tableempty")).show(JTicketsBagRestaurantMap.this);
                        // Only the flag, counter and label are reset; no ticket is opened.
                        place.setPeople(false);
                        if (m_blTimer) {
                            place.showCounter(m_iAlertAfter);
                        }
                        place.setLabel(place.getName());
                    } else if (t != null && !place.hasPeople()) {
                        new MessageInf(-33554432, AppLocal.getIntString("message.tablefull")).show(JTicketsBagRestaurantMap.this);
                        place.setPeople(true);
                        place.setTimer(t.getTimer());
                        if (!m_sTabeLabel.equals("")) {
                            place.setLabel(readTableLabel(t, m_sTabeLabel, place));
                        }
                        if (m_blTimer) {
                            place.showCounter(m_iAlertAfter);
                        }
                    } else {
                        // lo pongo yo
                        setActivePlace(place, t);
                    }                                                            
                } else {
                    // Seat-a-customer mode. Only a table with no stored ticket can take the
                    // customer, and doing so ends the mode.
                    if (t == null) {
                        // Le pongo una nueva mesa
                        t = new TicketInfo();
                        place.setTimer(t.getTimer());
                        // Y le pongo el customer...
                        try {
                            // A customer with a null id leaves the ticket without a customer. A
                            // lookup failure is shown and the ticket is stored anyway.
                            t.setCustomer(customer.getId() == null ? null : dlSales.loadCustomerExt(customer.getId()));
                        } catch (BasicException e) {
                            new MessageInf(-33554432, AppLocal.getIntString("message.cannotfindcustomer"), e).show(JTicketsBagRestaurantMap.this);
                        }
                        
                        // Ahora lo guardo
                        try {
                            dlReceipts.insertSharedTicket(place.getId(), t, 2, m_App.getAppUserView().getUser().getName());
                        } catch (BasicException e) {
                            new MessageInf(e).show(JTicketsBagRestaurantMap.this);
                        }                        

                        place.setPeople(true);
                        if (m_blTimer) {
                            place.showCounter(m_iAlertAfter);
                        }

                        m_PlaceClipboard = null;
                        customer = null;   
                        setActivePlace(place, t);
                        
                    } else {
                        // The table was taken since the map was drawn, so it is marked occupied
                        // and its button disabled, leaving seat mode on for another pick.
                        new MessageInf(-33554432, AppLocal.getIntString("message.tablefull")).show(JTicketsBagRestaurantMap.this);
                        place.setPeople(true);
                        if (m_blTimer) {
                            place.showCounter(m_iAlertAfter);
                        }
                        place.getButton().setEnabled(false);
                    }
                }
                
            } else {
                
                // tengo un sitio del cual copiar. Miro si el mio esta libre.
                TicketInfo t2 = getTicketInfo(m_PlaceClipboard);
                // The clipboard table's ticket is read from storage. If it is gone, move mode ends
                // and the source table is freed.
                if (t2 == null) {
                    // borro la mesa
                    new MessageInf(-33554432, AppLocal.getIntString("message.tableempty")).show(JTicketsBagRestaurantMap.this);
                    m_PlaceClipboard.setPeople(false);
                    if (m_blTimer) {
                        m_PlaceClipboard.showCounter(m_iAlertAfter);
                    }
                    m_PlaceClipboard.setLabel(m_PlaceClipboard.getName());
                    m_PlaceClipboard = null;   
                    customer = null;
                    printState();
                } else if (m_PlaceClipboard == place) {
                    // es la misma mesa. Ya me los he copiado.
                    Place tmp = m_PlaceClipboard;
                    // Clicking the source table again cancels the move and simply reopens its
                    // ticket.
                    m_PlaceClipboard = null;  
                    customer = null;
                    printState();
                    setActivePlace(tmp, t2);
                } else if (!place.hasPeople()) {
                    if (t == null) {
                        // seatAt changes to the target only after the insert succeeds. If the
                        // insert fails, the user is returned to the original ticket.
                        Place seatAt = m_PlaceClipboard;
                        try {
                            // - Put clipboard ticket here...
                            dlReceipts.insertSharedTicket(place.getId(), t2, 2, m_App.getAppUserView().getUser().getName());
                            seatAt = place;
                            place.setPeople(true);
                            // The ticket object keeps its own timer value, so the target table
                            // shows the original elapsed time.
                            place.setTimer(t2.getTimer());
                            if (m_blTimer) {
                                place.showCounter(m_iAlertAfter);
                            }
                            
                            // ...delete clipboard ticket and update clipboard
                            dlReceipts.deleteSharedTicket(m_PlaceClipboard.getId());
                            // An app order that came with the ticket is pointed at the new table.
                            // A failure here is only logged, and the move still counts as done.
                            if (t2.getProperty("AppOrder") != null) {
                                try {
                                    dlSales.updateAppOrderTable(t2.getProperty("AppOrder"), place.getId());
                                } catch (BasicException ex) {
                                    Logger.getLogger(JTicketsBagRestaurantMap.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            m_PlaceClipboard.setPeople(false);
                            if (m_blTimer) {
                                m_PlaceClipboard.showCounter(m_iAlertAfter);
                            }
                            m_PlaceClipboard.setLabel(m_PlaceClipboard.getName());
                        } catch (BasicException e) {
                            new MessageInf(e).show(JTicketsBagRestaurantMap.this);
                        }
                        
                        m_PlaceClipboard = null;
                        customer = null;
                        printState();
                        setActivePlace(seatAt, t2);
                    } else {
                        // The target is empty in storage but marked occupied, so nothing moves;
                        // the clipboard stays set for another try.
                        new MessageInf(-33554432, AppLocal.getIntString("message.tablefull")).show(JTicketsBagRestaurantMap.this);
                        m_PlaceClipboard.setPeople(true);
                        if (m_blTimer) {
                            m_PlaceClipboard.showCounter(m_iAlertAfter);
                        }
                        printState();
                    }
                } else {
                    // No esta libre. Puedo hacer nada...???
                    if (t == null) {
                        // borro la mesa
                        new MessageInf(-33554432, AppLocal.getIntString("message.tableempty")).show(JTicketsBagRestaurantMap.this);
                        // The target looked occupied but has no stored ticket, so it is freed and
                        // the clipboard stays set.
                        place.setPeople(false);
                        if (m_blTimer) {
                            place.showCounter(m_iAlertAfter);
                        }
                        place.setLabel(place.getName());
                    } else {
                        int res = JOptionPane.showConfirmDialog(
                                JTicketsBagRestaurantMap.this,
                                AppLocal.getIntString("message.mergetablequestion"),
                                AppLocal.getIntString("message.mergetable"), JOptionPane.YES_NO_OPTION);
                        
                        // On merge, the source lines are appended to the target ticket, then the
                        // source ticket and any app order it carries are deleted. The target
                        // keeps its own customer and takes the source's customer only when it has
                        // none.
                        if (res == JOptionPane.YES_OPTION) {
                            // asigno el current ticket
                            Place seatAt = m_PlaceClipboard;
                            // seatAt and seatTicket start as the source. If the update of the
                            // target fails, the user goes back to the untouched source ticket.
                            TicketInfo seatTicket = t2;
                            try {
                                // asigno un customer;
                                if (t.getCustomer() == null) {
                                    t.setCustomer(t2.getCustomer());
                                }
                                // asigno las nuevas lineas
                                for (TicketLineInfo l : t2.getLines()) {
                                    t.addLine(l);
                                }
                                // actualizo el ticket.
                                dlReceipts.updateSharedTicket(place.getId(), t);
                                seatAt = place;
                                seatTicket = t;
                                // borro el ticket viejo
                                dlReceipts.deleteSharedTicket(m_PlaceClipboard.getId());
                                if (t2.getProperty("AppOrder") != null) {
                                    try {
                                        dlSales.deleteAppOrder(t2.getProperty("AppOrder"));
                                    } catch (BasicException ex) {
                                        Logger.getLogger(JTicketsBagRestaurantMap.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                                m_PlaceClipboard.setPeople(false);
                                if (m_blTimer) {
                                    m_PlaceClipboard.showCounter(m_iAlertAfter);
                                }
                                m_PlaceClipboard.setLabel(m_PlaceClipboard.getName());
                            } catch (BasicException e) {
                                new MessageInf(e).show(JTicketsBagRestaurantMap.this);
                            }  
                            
                            m_PlaceClipboard = null;
                            customer = null;
                            printState();
                            setActivePlace(seatAt, seatTicket);
                        } else {
                            // Declining the merge ends move mode and reopens the source ticket.
                            Place tmp = m_PlaceClipboard;
                            m_PlaceClipboard = null;
                            customer = null;
                            printState();
                            setActivePlace(tmp, t2);
                        }
                    }
                }
            }
            }
        }
    }

	/**
	 * Type-ahead document for the editable table combo. Each insert selects the first model entry
	 * whose text starts with the typed text, ignoring case, fills in the rest and selects the
	 * completed part so the next keystroke overwrites it.
	 */
	public class CBDocument extends PlainDocument {

		private CBDocument(JComboBox comboBox) {
			this.comboBox = comboBox;
			model = comboBox.getModel();
			editor = (JTextComponent) comboBox.getEditor().getEditorComponent();

			// The key listener is only added to an editor that has none, so building another
			// CBDocument on the same editor does not add a second one.
			if (editor.getKeyListeners().length == 0) {
				editor.addKeyListener(new KeyAdapter() {
					@Override
					public void keyPressed(KeyEvent evt) {
						
						if (comboBox.isDisplayable())
							comboBox.setPopupVisible(true);
						
						// Key code 10 is Enter. It acts only when something is selected in the
						// combo.
						if (evt.getKeyCode() == 10 && jTablesCombo.getSelectedItem() != null ) {
							addSelectedItem();	
						}
								
					}
				});
			}

			comboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// After a choice made outside the document, the whole editor text is selected.
					if (!selecting)
						highlightCompletedText(0);
				}
			});
		}

		@Override
		public void remove(int offs, int len) throws BadLocationException {
			// While selecting is true, the combo is pushing the chosen item into the editor.
			// Ignoring those edits stops an insert from calling itself again.
			if (selecting)
				return;
			super.remove(offs, len);
		}

		@Override
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			if (selecting)
				return;

			super.insertString(offs, str, a);

			// The whole text typed so far is the search pattern. With items "Table 1" and
			// "Terrace", typing "te" matches "Terrace", so the text becomes "Terrace" with "rrace"
			// selected.
			Object item = lookupItem(getText(0, getLength()));
			if (item != null) {
				setSelectedItem(item);
			}
			else {
				item = comboBox.getSelectedItem();
				// On no match, offs is moved back by the inserted length so that, once the old
				// selected text is restored, highlighting starts where the rejected character went
				// in. Typing "z" after "T" on "Table 1" restores "Table 1" with selection from
				// index 1.
				offs = offs - str.length();
				comboBox.getToolkit().beep();
			}
			if (item != null) {
				setText(item.toString());
				highlightCompletedText(offs + str.length());
			}
		}

		/**
		 * Calls the superclass methods directly so that the selecting guard and the type-ahead in
		 * the overridden methods are skipped.
		 */
		private void setText(String text) throws BadLocationException {

			super.remove(0, getLength());
			
			super.insertString(0, text, null);
		}

		private void highlightCompletedText(int start) {
			editor.setSelectionStart(start);
			editor.setSelectionEnd(getLength());
		}

		/**
		 * selecting is raised around the model change so that the editor updates it causes are
		 * ignored by remove and insertString.
		 */
		private void setSelectedItem(Object item) {
			selecting = true;
			model.setSelectedItem(item);
			selecting = false;
		}

		/**
		 * Clicks the button of the first place whose name equals the selected text, then clears
		 * the combo. Matching is on names, and the model holds labels.
		 */
		private void addSelectedItem() {
	    	
			try {
				String selectedName =  (String) jTablesCombo.getSelectedItem();
				
				for (Place place: m_aplaces) {
					if (selectedName.equals(place.getName())) {
					    place.getButton().doClick();
					    jTablesCombo.setSelectedItem(null);
					    break;
					}
				}
			} catch(Exception e) {}
		}

		/**
		 * The current selection wins when it still matches, so typing more letters does not jump
		 * to an earlier entry. Otherwise the first matching entry in model order is returned, or
		 * null.
		 */
		private Object lookupItem(String pattern) {
			Object selectedItem = model.getSelectedItem();
			if (selectedItem != null && startsWithIgnoreCase(selectedItem.toString(), pattern)) {
				return selectedItem;
			} else {
				for (int i = 0, n = model.getSize(); i < n; i++) {
					Object currentItem = model.getElementAt(i);
					if (startsWithIgnoreCase(currentItem.toString(), pattern))
						return currentItem;
				}
			}
			return null;
		}

		private boolean startsWithIgnoreCase(String str, String pattern) {
			return str.toUpperCase().startsWith(pattern.toUpperCase());
		}

		private JComboBox comboBox;
		private ComboBoxModel model;
		private JTextComponent editor;
		/**
		 * True only inside setSelectedItem.
		 */
		private boolean selecting = false;
	}

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Builds the "map" card: a toolbar row of buttons and a message label at the top, the
        // floor map added later by the constructor in the centre, and the table combo at the
        // bottom. Button visibility is set later, from permissions and from activate.
        m_jPanelMap = new JPanel();
        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        m_jbtnApporders = new JButton();
        m_jbtnReservations = new JButton();
        m_jbtnRefresh = new JButton();
        m_jbtnUnlock = new JButton();
        m_jbtnAddTable = new JButton();
        m_jbtnSave = new JButton();
        m_jbtnCancel = new JButton();
        m_jbtnTicketHistory = new javax.swing.JButton();
        m_jbtnDelivery = new JButton();
        m_jbtnOnline = new JButton();
        m_jbtnStandard = new JButton();
        m_jText = new JLabel();
        jPanel3 = new JPanel();
        jTablesCombo = new JComboBox<Object>();

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new CardLayout());

        m_jPanelMap.setBackground(LAFColors.COLOR_PANEL);
        m_jPanelMap.setLayout(new BorderLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL);
        jPanel1.setLayout(new BorderLayout());

        jPanel2.setBackground(LAFColors.COLOR_PANEL);
        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        m_jbtnApporders.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnApporders.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnApporders.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/app.png")));
        m_jbtnApporders.setText(AppLocal.getIntString("button.apporders"));
        m_jbtnApporders.setFocusPainted(false);
        m_jbtnApporders.setFocusable(false);
        m_jbtnApporders.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnApporders.setRequestFocusEnabled(false);
        m_jbtnApporders.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnAppordersActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnApporders);

        m_jbtnReservations.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnReservations.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnReservations.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/date.png")));
        m_jbtnReservations.setText(AppLocal.getIntString("button.reservations"));
        m_jbtnReservations.setFocusPainted(false);
        m_jbtnReservations.setFocusable(false);
        m_jbtnReservations.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnReservations.setRequestFocusEnabled(false);
        m_jbtnReservations.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnReservationsActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnReservations);

        m_jbtnRefresh.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnRefresh.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnRefresh.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/reload.png")));
        m_jbtnRefresh.setText(AppLocal.getIntString("button.reloadticket"));
        m_jbtnRefresh.setFocusPainted(false);
        m_jbtnRefresh.setFocusable(false);
        m_jbtnRefresh.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnRefresh.setRequestFocusEnabled(false);
        m_jbtnRefresh.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnRefreshActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnRefresh);

        m_jbtnUnlock.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnUnlock.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnUnlock.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/unlock.png")));
        m_jbtnUnlock.setText(AppLocal.getIntString("button.unlockticket"));
        m_jbtnUnlock.setFocusPainted(false);
        m_jbtnUnlock.setFocusable(false);
        m_jbtnUnlock.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnUnlock.setRequestFocusEnabled(false);
        m_jbtnUnlock.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnUnlockActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnUnlock);

        m_jbtnAddTable.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnAddTable.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnAddTable.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/editnew.png")));
        m_jbtnAddTable.setText(AppLocal.getIntString("Button.Add"));
        m_jbtnAddTable.setFocusPainted(false);
        m_jbtnAddTable.setFocusable(false);
        m_jbtnAddTable.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnAddTable.setRequestFocusEnabled(false);
        m_jbtnAddTable.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnAddTableActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnAddTable);

        m_jbtnSave.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnSave.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnSave.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/filesave.png")));
        m_jbtnSave.setText(AppLocal.getIntString("Button.Save"));
        m_jbtnSave.setFocusPainted(false);
        m_jbtnSave.setFocusable(false);
        m_jbtnSave.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnSave.setRequestFocusEnabled(false);
        m_jbtnSave.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnSaveActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnSave);

        m_jbtnCancel.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnCancel.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnCancel.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/editdelete.png")));
        m_jbtnCancel.setText(AppLocal.getIntString("Button.Cancel"));
        m_jbtnCancel.setFocusPainted(false);
        m_jbtnCancel.setFocusable(false);
        m_jbtnCancel.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnCancel.setRequestFocusEnabled(false);
        m_jbtnCancel.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnCancelActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnCancel);

        m_jbtnTicketHistory.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnTicketHistory.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnTicketHistory.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/orderhistory.png")));
        m_jbtnTicketHistory.setText(AppLocal.getIntString("button.tickethistory"));
        m_jbtnTicketHistory.setFocusPainted(false);
        m_jbtnTicketHistory.setFocusable(false);
        m_jbtnTicketHistory.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnTicketHistory.setRequestFocusEnabled(false);
        m_jbtnTicketHistory.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnTicketHistoryActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnTicketHistory);

        m_jbtnDelivery.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnDelivery.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnDelivery.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/delivery16.png")));
        m_jbtnDelivery.setText(AppLocal.getIntString("Menu.Delivery"));
        m_jbtnDelivery.setFocusPainted(false);
        m_jbtnDelivery.setFocusable(false);
        m_jbtnDelivery.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnDelivery.setRequestFocusEnabled(false);
        m_jbtnDelivery.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnDeliveryActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnDelivery);

        m_jbtnOnline.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnOnline.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnOnline.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/online22.png")));
        m_jbtnOnline.setText(AppLocal.getIntString("Menu.Online"));
        m_jbtnOnline.setFocusPainted(false);
        m_jbtnOnline.setFocusable(false);
        m_jbtnOnline.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnOnline.setRequestFocusEnabled(false);
        m_jbtnOnline.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnOnlineActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnOnline);

        m_jbtnStandard.setBackground(LAFColors.COLOR_BUTTON);
        m_jbtnStandard.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jbtnStandard.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/sales16.png")));
        m_jbtnStandard.setText(AppLocal.getIntString("Menu.Standard"));
        m_jbtnStandard.setFocusPainted(false);
        m_jbtnStandard.setFocusable(false);
        m_jbtnStandard.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jbtnStandard.setRequestFocusEnabled(false);
        m_jbtnStandard.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jbtnStandardActionPerformed(evt);
            }
        });
        jPanel2.add(m_jbtnStandard);

        m_jText.setForeground(LAFColors.COLOR_LABEL);
        jPanel2.add(m_jText);

        jPanel1.add(jPanel2, java.awt.BorderLayout.LINE_START);

        m_jPanelMap.add(jPanel1, java.awt.BorderLayout.NORTH);

        jPanel3.setBackground(LAFColors.COLOR_PANEL);
        jPanel3.setPreferredSize(new java.awt.Dimension(472, 25));

        jTablesCombo.setEditable(true);
        jTablesCombo.setPreferredSize(new java.awt.Dimension(150, 25));

        // The combo is fixed at 300 pixels wide, and the trailing gap takes up the rest of the
        // row.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .add(jTablesCombo, GroupLayout.PREFERRED_SIZE, 300, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(736, Short.MAX_VALUE))
        );

        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.LEADING)
            .add(jPanel3Layout.createSequentialGroup()
                .add(jTablesCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        m_jPanelMap.add(jPanel3, java.awt.BorderLayout.PAGE_END);

        // The first card added becomes the one shown at first.
        add(m_jPanelMap, "map");
    }

    /**
     * Leaves move and seat modes, reloads occupancy and redraws the map.
     */
    private void m_jbtnRefreshActionPerformed(java.awt.event.ActionEvent evt) {
        m_PlaceClipboard = null;  
        customer = null;
        loadTickets();
        printState();
        jTablesCombo.requestFocus();

    }

    /**
     * Switches card before activating, so the reservations panel is already visible when it loads.
     */
    private void m_jbtnReservationsActionPerformed(java.awt.event.ActionEvent evt) {
        showView("res");
        m_jreservations.activate();


    }

    private void m_jbtnUnlockActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            // Open table tickets and login-session entries are offered in one list. The chosen id
            // is checked with isLoginSessionResourceName to decide whether to clear a login
            // session or unlock a table.
            List lockedtables = dlReceipts.getOpenTickets(2);
            lockedtables.addAll(dlSystem.getLoginSessionUnlockList());

            SelectTable dialog = SelectTable.getSelectTable(this, lockedtables);

            dialog.setVisible(true);

            if (dialog.isOK() && dialog.getTable() != null) {
                if (dlSystem.isLoginSessionResourceName(dialog.getTable().getId())) {
                    dlSystem.clearLoginSession(dialog.getTable().getId());
                } else {
                    // desbloqueo la mesa indicada.
                    dlReceipts.unlockTable(dialog.getTable().getId());
                }
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }

    private void m_jbtnSaveActionPerformed(ActionEvent e) {
    	try {
    		// Every stored place is removed and then all of m_aplaces is written again with the
    		// edited positions. The map is then reloaded from the database and the user returns to
    		// the places task.
    		dlSystem.removePlaces();
			for (Place place: m_aplaces) {
			    dlSystem.addPlaces(place.getId(), place.getName(), place.getX(), place.getY(), place.getFloor());
			}
			loadFloorsandTables();
			loadTables();
    	} catch (BasicException eb) {
		    new MessageInf(eb).show(this);
		}

		StringUtils.m_blTableLayoutRunning  = false;
		m_App.getAppUserView().showTask("com.peltalia.pos.mant.JPanelPlaces");

    	
	}
	/**
	 * Reloading from the database throws away unsaved layout edits before leaving the layout
	 * editor.
	 */
	private void m_jbtnCancelActionPerformed(ActionEvent e) {
		loadFloorsandTables();		
		loadTables();
		StringUtils.m_blTableLayoutRunning = false;
		m_App.getAppUserView().showTask("com.peltalia.pos.mant.JPanelPlaces");
	}
	/**
	 * Names are compared ignoring case, so "Patio" is refused when "patio" exists. A new table
	 * goes onto the floor of the selected tab (or the only floor) at position 50,50, and it exists
	 * only in memory until Save.
	 */
	private void m_jbtnAddTableActionPerformed(ActionEvent e) {
		String name = JTextDialog.showEditText(this, "Input", "Table Name", new ImageIcon(getClass().getResource("/com/peltalia/images/scale2.png")));
		boolean founded = false;

		for (Place place: m_aplaces) {
		    if (place.getName().toLowerCase().equals(name.toLowerCase())) {
		    	founded = true;		    	
		    }
		}
		
		if(!founded) {
			Place place = new Place();
			
			if (m_afloors.size() > 1) {
				place.setFloor(m_afloors.get(jTabFloors.getSelectedIndex()).getID());
				place.setFloorName (m_afloors.get(jTabFloors.getSelectedIndex()).getName());
			} else {
				place.setFloor(m_afloors.get(0).getID());
		    	place.setFloorName (m_afloors.get(0).getName());
			}
			
			place.setId();
			place.setName(name);
			
			place.addButton();
			place.setLabel(name);
			
			place.setX(50);
			place.setY(50);
		    place.setPeople(false);
		    m_aplaces.add(place);			
			loadTables();

		} else {
		    new MessageInf(-33554432, AppLocal.getIntString("message.tablenamerepeated")).show2(this);
		}
	}
    private void m_jbtnAppordersActionPerformed(java.awt.event.ActionEvent evt) {
        try {
            List aporders = dlReceipts.getAppOrders();

            if (aporders == null || aporders.isEmpty()) {
                new MessageInf(-33554432, "No app orders found.", "").show(this);
                return;
            }

            SelectAppOrder dialog = SelectAppOrder.getSelectOrder(this, aporders);
            dialog.setVisible(true);

            if (!dialog.isOK()) {
                return;
            }

            // Bill All closes every listed order through the ticket panel, paying in cash, and
            // counts each as paid or failed. The summary message uses a different kind when
            // anything failed or was skipped.
            if (dialog.isBillAll()) {
                JPanelTicket panelTicket = (JPanelTicket) m_panelticket;
                int paid = 0;
                int skipped = 0;
                int failed = 0;
                StringBuilder errors = new StringBuilder();

                for (AppOrderInfo order : dialog.getAllOrders()) {
                    try {
                        TicketInfo ticket = getAppOrderTicket(order);
                        ticket.setProperty("AppOrder", order.getId());
                        ticket.setProperty("AppOrderTableId", order.getTableId());
                        ticket.setProperty("AppOrderTableName", order.getTableName());

                        boolean closed = panelTicket.closeWithPanelContext(ticket, order.getTableName(), true, "cash");
                        if (closed) {
                            paid++;
                        } else {
                            failed++;
                            errors.append("Payment failed/canceled for ").append(order.getTableName()).append(".\n");
                        }
                    } catch (Exception ex) {
                        failed++;
                        errors.append("Error for ").append(order.getTableName()).append(": ").append(ex.getMessage()).append("\n");
                    }
                }

                loadTickets();
                printState();

                new MessageInf(
                    failed > 0 || skipped > 0 ? -33554432 : -83886080,
                    "Fast-pay (Bill All): paid=" + paid + ", skipped=" + skipped + ", failed=" + failed,
                    errors.toString()
                ).show(this);

				// newTicket saves any open table and clears the editor after the batch.
				newTicket();

                return;
            }

            AppOrderInfo order = dialog.getOrder();
            if (order == null) {
                return;
            }

            // A single order is imported only when its table has no shared ticket, so existing
            // tickets are never overwritten.
            TicketInfo sharedTicket = dlReceipts.getSharedTicket(order.getTableId());

            if (sharedTicket != null) {
                new MessageInf(-33554432, "Table is not empty.", "").show(this);
                return;
            }

            TicketInfo ticket = getAppOrderTicket(dialog.getOrder());
            // The Place is built only for this order and is not added to m_aplaces. Marked as an
            // app order, it skips table locking and kitchen checkpoints.
            Place place = new Place();
            place.setId(order.getTableId());
            place.setName(order.getTableName());
            place.addButton();
            place.setLabel(order.getTableName());
            place.setPeople(true);
            place.setAppOrder();

            try {
                if (m_App.getReceiptHost().equals("")) {
                    dlReceipts.insertSharedTicket(place.getId(), ticket, 2, m_App.getAppUserView().getUser().getName());
                } else {
                    dlReceipts.insertSharedTicket(place.getId(), ticket, 2, m_App.getAppUserView().getUser().getName(), m_App.getReceiptHost());
                }
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }

            setActivePlace(place, ticket);
            loadTickets();
            printState();

        } catch (Exception ex) {
            new MessageInf(ex).show(this);
        }
    }

	private void m_jbtnTicketHistoryActionPerformed(ActionEvent event) {
        try {
            // Lists ticket history for the active cash index, with the same value 2 used for this
            // panel's tickets.
            java.util.List ticketHistory = dlReceipts.getTicketHistory(2, m_App.getActiveCashIndex());
            SelectTicketHistory dlg = SelectTicketHistory.getSelectTicketHistory(this, m_App, dlSystem, ticketHistory);
            dlg.setVisible(true);				
		}
        catch (Exception e) {
        	e.printStackTrace();
            new MessageInf(e).show(this);
        }
    }

    /**
     * These three handlers hand control to another sales task. Their buttons are only visible with
     * the matching permission.
     */
    private void m_jbtnDeliveryActionPerformed(java.awt.event.ActionEvent evt) {
        m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketDelivery"); 
    }
    
    private void m_jbtnOnlineActionPerformed(java.awt.event.ActionEvent evt) {
        m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketOnline"); 
    }

    private void m_jbtnStandardActionPerformed(java.awt.event.ActionEvent evt) {
        m_App.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketStandard"); 
    }

    
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JComboBox jTablesCombo;
    private JPanel m_jPanelMap;
    private JLabel m_jText;
    private JButton m_jbtnAddTable;
    private JButton m_jbtnApporders;
    private JButton m_jbtnCancel;
    private JButton m_jbtnDelivery;
    private JButton m_jbtnOnline;
    private JButton m_jbtnRefresh;
    private JButton m_jbtnReservations;
    private JButton m_jbtnSave;
    private JButton m_jbtnStandard;
	private javax.swing.JButton m_jbtnTicketHistory;
    private JButton m_jbtnUnlock;
}
