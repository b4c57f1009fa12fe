/*
 * Shows the restaurant floor plans as panels of table buttons and runs the shared ticket of each
 * table through DataLogicReceipts. Clicking a table creates, opens, moves or merges that ticket
 * and hands it to the ticket editor. Three fields hold the state of the map: activePlace is the
 * table whose ticket is open, movingPlace is a table being moved, and pendingCustomer is a
 * customer waiting to be seated. refreshButtons shows that state in the buttons and label. While
 * StringUtils.m_blTableLayoutRunning is set, the same map works as a layout editor where tables
 * are added and saved instead of served. The static pendingPlaceId lets other code ask for a table
 * to be opened on the next activate.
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
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.pos.util.AsyncHttpGet;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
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

/**
 * Card-layout panel with a "map" card built in initComponents and a "res" card holding the
 * reservations bag. Its billing mode is 2, the same type value it passes to every shared-ticket
 * query, insert, open-ticket list and history call.
 */
public class JTicketsBagRestaurantMap extends JTicketsBag{
    
    /**
     * Set by requestOpenPlace and cleared by restorePendingPlace on the next normal activate, so
     * each request opens at most once. Being static, it is shared by every instance of the map.
     */
    private static String pendingPlaceId = null;
    
    /**
     * Built from the PLACES query and ordered by floor name, then place name; loadPlaces replaces
     * it and addTableAction appends to it in layout mode.
     */
    private List<Place> places; 
    private List<Floor> floors;
    private JTicketsBagRestaurant restaurantBag;
    private JTicketsBagRestaurantRes reservationsBag;
    /**
     * The table whose ticket is in the editor; it is set only by seatPlace and cleared once the
     * ticket is saved, moved or discarded.
     */
    private Place activePlace;
    /**
     * Origin table of a move started by moveTicket; while it is non-null, the next table click
     * goes through the move branch of TableClickListener.
     */
    private Place movingPlace;
    /**
     * Customer passed in from the reservations card; while it is set and no move is in progress,
     * only free tables stay clickable.
     */
    private CustomerInfo pendingCustomer;
    private DataLogicReceipts receiptsLogic = null;
    private DataLogicSales salesLogic = null;
    private DataLogicCustomers customersLogic = null;
    protected DataLogicSystem dlSystem;
    private ComboBoxValModel tableComboModel;
    /**
     * True only if Table.Timer is "true" (any case, trimmed) and the layout editor was not running
     * when the map was built; it decides whether places show their elapsed-time counter and
     * whether the refresh timer exists.
     */
    private boolean timerEnabled = false;
    /**
     * Minutes passed to Place.showCounter; it comes from Table.AlertAfter and falls back to 20
     * when that value is missing or not an integer.
     */
    private int alertAfterMinutes = 0;
    /**
     * Fixed table button size from Table.Width and Table.Height; a button uses it only when both
     * are above zero, otherwise it keeps its preferred size.
     */
    private int tableWidth = 0;
    private int tableHeight = 0;
    /**
     * One minute in milliseconds; the refresh timer reloads ticket occupancy at this interval.
     */
    private static final int TIMER_DELAY = 60000;
    private Timer refreshTimer;
    /**
     * BeanShell source from the Table.Label resource, used to build table labels; the empty string
     * switches label scripting off in every method that checks it.
     */
    private String counterLabelScript;
    
    private SentenceList taxesList;
    private SentenceList taxCategoriesList;
    /**
     * Tax lookups filled at the end of the constructor and handed to scripts and dialogs; if
     * loading fails they stay null.
     */
    private ListKeyed taxCategoriesKeyed;
    private ListKeyed taxesKeyed;
    private TaxesLogic taxesLogic ;
    
    /**
     * Created only when there is more than one floor; with one or no floor it stays null, which is
     * why addTableAction reads the selected tab only when floors.size() > 1.
     */
    JTabbedPane floorTabs;
    
    /**
     * Scratch reference that the constructor and redrawTables use while placing buttons; activate
     * resets it before a layout redraw.
     */
    Floor currentFloor = null;
    
    AppView appView;

    private JPanel northPanel;
    private JPanel buttonsPanel;
    private JPanel searchPanel;
    private JComboBox tableSearchCombo;
    private JPanel mapPanel;
    private JLabel customerLabel;
    private JButton addTableButton;
    private JButton appOrdersButton;
    private JButton cancelButton;
    private JButton deliveryButton;
    private JButton onlineButton;
    private JButton reloadButton;
    private JButton reservationsButton;
    private JButton saveButton;
    private JButton standardButton;
    private JButton historyButton;
    private JButton unlockButton;    

    /** Creates a new instance of JTicketsBagRestaurantMap */
    public JTicketsBagRestaurantMap(AppView app, TicketsEditor panelticket) {
        // Services are fetched by bean name from the AppView, and the bag is built before
        // initComponents so its fields are ready for later calls.
        super(app, panelticket);
        appView = app;
        receiptsLogic = (DataLogicReceipts) app.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        salesLogic = (DataLogicSales) appView.getBean("com.peltalia.pos.forms.DataLogicSales");
        customersLogic = (DataLogicCustomers) appView.getBean("com.peltalia.pos.customers.DataLogicCustomers");
        dlSystem = (DataLogicSystem) appView.getBean("com.peltalia.pos.forms.DataLogicSystem");
        restaurantBag = new JTicketsBagRestaurant(app, this);
        activePlace = null;
        movingPlace = null;
        pendingCustomer = null;
        

        // Must run before the floor setup below, because that code adds the floor views into
        // mapPanel, which initComponents creates.
        initComponents();
        
        // Cargamos los planos
        try {
            // Each Floor comes from SerializerReadClass and supplies its own container and icon;
            // on a query error the list is left empty, so no floor view is added.
            floors  = new StaticSentence(appView.getSession(), 
            	"SELECT ID, NAME, IMAGE FROM FLOORS ORDER BY NAME", 
            	null, new SerializerReadClass(Floor.class)).list();
        } catch (BasicException e) {
            System.err.println(e.getMessage());
            floors = new ArrayList<>();
	} 

        // Cargamos las mesas
        try {
            // The ordering by floor name groups places of one floor together, which lets the
            // placement loop below reuse currentFloor for consecutive places.
            places = new StaticSentence(appView.getSession(), 
        	"SELECT P.ID, P.NAME, P.X, P.Y, P.FLOOR, F.NAME AS FLOORNAME FROM PLACES P JOIN FLOORS F ON P.FLOOR = F.ID ORDER BY F.NAME, P.NAME", 
        	null, new SerializerReadClass(Place.class)).list();
        } catch (BasicException e) {
            System.err.println(e.getMessage());
            places = new ArrayList<>();
	} 
        
        // Si solo tenemos un piso, no ponemos tabs
        if (floors.size() > 1) {
            floorTabs = new JTabbedPane();
            floorTabs.applyComponentOrientation(getComponentOrientation());
            floorTabs.setBackground(LAFColors.COLOR_PANEL_LIGHT);
            floorTabs.setForeground(LAFColors.COLOR_LABEL);
            floorTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            floorTabs.setFocusable(false);
            floorTabs.setRequestFocusEnabled(false);
            mapPanel.add(floorTabs, BorderLayout.CENTER);
            mapPanel.setBackground(LAFColors.COLOR_PANEL);
            for (Floor fl : floors) {
                fl.getContainer().applyComponentOrientation(getComponentOrientation());
                JScrollPane tab = new JScrollPane();
                tab.applyComponentOrientation(getComponentOrientation());
                tab.setBackground(LAFColors.COLOR_PANEL);
                tab.applyComponentOrientation(getComponentOrientation());
                tab.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                tab.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                JPanel tabContainer = new JPanel();
                tabContainer.applyComponentOrientation(getComponentOrientation());
                tabContainer.setLayout(new BorderLayout());
                // The tab title and icon come from the Floor; tabs are added in floors order, so
                // tab index i matches floors.get(i), which addTableAction relies on.
                floorTabs.addTab(fl.getName(), fl.getIcon(), tab);
                tabContainer.setBackground(LAFColors.COLOR_PANEL);
                tabContainer.setBorder(new EmptyBorder(new Insets(-5,-5,-5,-5)));
                tab.setViewportView(tabContainer);
                tabContainer.add(fl.getContainer());
            }
        } else if (floors.size() == 1) { 
            // no ponemos tabs
            Floor fl = floors.get(0);
            fl.getContainer().applyComponentOrientation(getComponentOrientation());
            JPanel mapViewPanel = new JPanel();
            mapViewPanel.applyComponentOrientation(getComponentOrientation());
            mapViewPanel.setLayout(new BorderLayout());
            mapViewPanel.setBorder(BorderFactory.createEtchedBorder());
            JScrollPane scroller = new JScrollPane();
            scroller.applyComponentOrientation(getComponentOrientation());
            scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
            JPanel container = new JPanel();
            container.setLayout(new BorderLayout());
            container.applyComponentOrientation(getComponentOrientation());
            mapPanel.add(mapViewPanel, BorderLayout.CENTER);
            mapViewPanel.add(scroller,BorderLayout.CENTER);
            scroller.setViewportView(container);
            container.add(fl.getContainer());
            mapPanel.setBackground(LAFColors.COLOR_PANEL);
            container.setBackground(LAFColors.COLOR_PANEL);
            scroller.setBackground(LAFColors.COLOR_PANEL);
            mapViewPanel.setBackground(LAFColors.COLOR_PANEL);
        }

        // The timer stays off if the layout editor is running now, so an editing session never
        // gets a refresh timer even after it ends.
        String colenable = StringUtils.config.getProperty("Table.Timer");
        
        if(colenable != null && colenable.trim().toLowerCase().equals("true")){
            if(!StringUtils.m_blTableLayoutRunning){
                timerEnabled = true;
            }
        }

        String alertMinutesConf = StringUtils.config.getProperty("Table.AlertAfter");
        // parseInt throws NullPointerException-free NumberFormatException for null, and both are
        // caught; for example a missing key or "abc" gives the default of 20 minutes.
        try{
            alertAfterMinutes = Integer.parseInt(alertMinutesConf);
        }catch (NumberFormatException | NullPointerException e) {
            alertAfterMinutes = 20;
        }
        
        String tableWidthConf = StringUtils.config.getProperty("Table.Width");
        try{
            // Same parsing rule as above, but a bad value gives 0, which turns the fixed-size mode
            // off.
            tableWidth = Integer.parseInt(tableWidthConf);
        }catch (NumberFormatException | NullPointerException e) {
            tableWidth = 0;
        }
        
        String tableHeightConf = StringUtils.config.getProperty("Table.Height");
        try{
            tableHeight = Integer.parseInt(tableHeightConf);
        }catch (NumberFormatException | NullPointerException e) {
            tableHeight = 0;
        }
        
        
        counterLabelScript = dlSystem.getResourceAsXML("Table.Label");
        // A missing resource becomes "", so later code can call equals("") without a null check.
        if (counterLabelScript == null) counterLabelScript = "";
        
        tableComboModel = new ComboBoxValModel();
        // Y las metemos en su sitio       
        for (Place place : places) {
            // The floor search restarts at index 0 only when this place belongs to a different
            // floor than the previous one; consecutive places on the same floor skip the search.
            int i = 0;
            if (currentFloor == null || !currentFloor.getID().equals(place.getFloor())) {
                do {
                    currentFloor = floors.get(i++);
                } while (!(currentFloor.getID().equals(place.getFloor())));
            }
            
            // For example Table.Width=80 and Table.Height=0 fails this test, so the button keeps
            // its preferred size; only two positive values force a fixed size.
            if(tableWidth > 0 && tableHeight > 0){
                place.getButton().setBounds(place.getX(), place.getY(), tableWidth, tableHeight);
            }else{
                Dimension butDimen = place.getButton().getPreferredSize();
                place.getButton().setBounds(place.getX(), place.getY(), butDimen.width, butDimen.height);
            }
            // Each button gets a listener bound to its own Place, so a click knows which table was
            // hit without any lookup.
            place.getButton().addActionListener(new TableClickListener(place));

            // The search combo lists place labels in the same floor-then-name order as the query.
            tableComboModel.add(place.getLabel());

            currentFloor.getContainer().add(place.getButton());
            
        }
            
        // The Ticket.Buttons resource acts as configuration; XML comments are removed first, so a
        // commented-out setting is not matched by the contains tests below.
        String buttons = dlSystem.getResourceAsXML("Ticket.Buttons");
        buttons = buttons.replaceAll("(?s)<!--.*?-->",""); // regular expression which removes XML comments
  
        // Only the exact text showfloorscombo value="true" turns on the search combo; in that case
        // a CBDocument is installed as the editor document to give type-ahead matching.
        if (buttons.contains("showfloorscombo value=\"true\"")) {
            tableSearchCombo.setModel(tableComboModel);
            ((JTextComponent) tableSearchCombo.getEditor().getEditorComponent()).setDocument(new CBDocument(tableSearchCombo));     
        } else { 
            searchPanel.setVisible(false);
        }
       
        
        // Reservaciones
        reservationsBag = new JTicketsBagRestaurantRes(app, this);
        add(reservationsBag, "res");
   
        
        
        
        // Show the default panels
        unlockButton.setVisible(this.appView.getAppUserView().getUser().hasPermission("UnlockTable"));
        appOrdersButton.setVisible(this.appView.getAppUserView().getUser().hasPermission("AppOrders"));
        deliveryButton.setVisible(this.appView.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketDelivery"));
        onlineButton.setVisible(this.appView.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketOnline"));
        standardButton.setVisible(this.appView.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketStandard"));
        historyButton.setVisible(this.appView.getAppUserView().getUser().hasPermission("TicketHistory"));
        
        // Listeners para actualizar el tiempo ...
        if (timerEnabled) {
            // The timer only calls loadTickets; activate restarts it and deactivate stops it.
            refreshTimer = new Timer(TIMER_DELAY, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    loadTickets();
                }
            });        
            refreshTimer.start();
        }
        
        
        try {
            // The tax list feeds three things: the keyed lookup given to scripts, the TaxesLogic
            // used by scripts, ReceiptSplit and AppOrderTicketParser, and the category lookup.
            taxesList = salesLogic.getTaxList();
            taxCategoriesList = salesLogic.getTaxCategoriesList();
            List taxlist = taxesList.list();
            taxesKeyed = new ListKeyed(taxlist);
            List catlist = taxCategoriesList.list();
            taxCategoriesKeyed = new ListKeyed(catlist);
            taxesLogic = new TaxesLogic(taxlist);
        } catch (Exception ex) {
            new MessageInf(ex).show(this);
        }


        
    }
    
    
    /**
     * Reloads places from the database with the same query as the constructor; the new Place
     * objects have no buttons on the floors yet, so callers follow it with redrawTables.
     */
    private void loadPlaces(){
        try {
            places = new StaticSentence(appView.getSession(), 
        	"SELECT P.ID, P.NAME, P.X, P.Y, P.FLOOR, F.NAME AS FLOORNAME FROM PLACES P JOIN FLOORS F ON P.FLOOR = F.ID ORDER BY F.NAME, P.NAME", 
        	null, new SerializerReadClass(Place.class)).list();
        } catch (BasicException e) {
            System.err.println(e.getMessage());
            places = new ArrayList<>();
	}         
    }
    
    /**
     * Rebuilds the floor views from the current places list: it clears every floor container, then
     * adds each place's button to the floor whose ID matches, and installs a fresh combo model of
     * labels.
     */
    private void redrawTables(){
        // Graficamos las mesas nuevamente
        
        tableComboModel = new ComboBoxValModel();
        
        // Clears and repaints each container so buttons of removed or reloaded places disappear
        // before new ones are added.
        for (int i = 0; i < floors.size(); i++) {
            floors.get(i).getContainer().removeAll();
            floors.get(i).getContainer().revalidate();
            floors.get(i).getContainer().repaint();
        }
        
        for (int i = 0; i < floors.size(); i++) {
            currentFloor = floors.get(i++);
            currentFloor.getContainer().removeAll();
        }
        
        // For each place every floor is checked, so a place whose floor ID matches none gets no
        // button on the map but still appears in the combo model.
        for (Place place : places) {

            tableComboModel.add(place.getLabel());
            for (int i = 0; i < floors.size(); i++) {
                currentFloor = floors.get(i);
                if (currentFloor.getID().equals(place.getFloor())) {

                    if(tableWidth > 0 && tableHeight > 0){
                        place.getButton().setBounds(place.getX(), place.getY(), tableWidth, tableHeight);
                    }else{
                        Dimension butDimen = place.getButton().getPreferredSize();
                        place.getButton().setBounds(place.getX(), place.getY(), butDimen.width, butDimen.height);
                    }
                    
                    place.getButton().addActionListener(new TableClickListener(place));
                    currentFloor.getContainer().add(place.getButton());
                    currentFloor.getContainer().revalidate();
                    currentFloor.getContainer().repaint();
                }
            }
        }
        
        for (int i = 0; i < floors.size(); i++) {
            floors.get(i).getContainer().revalidate();
            floors.get(i).getContainer().repaint();
        }
        // The combo model is replaced even when the search panel is hidden; CBDocument re-reads
        // the model from the combo, so it follows this change.
        tableSearchCombo.setModel(tableComboModel);
        
    }
    
        @Override
    public void activate() {
        
        // Normal mode: the move and pending-customer state is dropped, occupancy is reloaded, the
        // editor is cleared and the map card is shown; restorePendingPlace runs last so it sees
        // the fresh places and ticket data.
        if(!StringUtils.m_blTableLayoutRunning){
            movingPlace = null;
            pendingCustomer = null;
            loadTickets();     
            refreshButtons();   
            if (refreshTimer != null) {
                refreshTimer.start();
            }
            // Passing null clears the editor, so no stale ticket from the previous session stays
            // visible under the map.
            m_panelticket.setActiveTicket(null, null);
            restaurantBag.activate();
            showCard("map");
            // Show the default panels
            reservationsButton.setVisible(true);
            reloadButton.setVisible(true);
            unlockButton.setVisible(appView.getAppUserView().getUser().hasPermission("UnlockTable"));
            saveButton.setVisible(false);
            cancelButton.setVisible(false);
            addTableButton.setVisible(false);
            // Opens the table asked for through requestOpenPlace, if any; it runs after
            // loadTickets so the place's occupancy is already current.
            restorePendingPlace();
            
        }else{
            // Layout mode: places are reloaded and redrawn from the database, and the serving
            // buttons are swapped for add, save and cancel.
            currentFloor = null;
            loadPlaces();
            redrawTables();
            
            // Show the default panels
            reservationsButton.setVisible(false);
            reloadButton.setVisible(false);
            unlockButton.setVisible(false);
            saveButton.setVisible(true);
            cancelButton.setVisible(true);
            addTableButton.setVisible(true);
            
        }

    }

    /**
     * Opens the ticket of the table whose id was set through requestOpenPlace; the static id is
     * cleared before the lookup, so a failure here does not retry on the next activate.
     */
    private void restorePendingPlace() {
        if (pendingPlaceId == null) {
            return;
        }

        String id = pendingPlaceId;
        pendingPlaceId = null;

        try {
            for (int i = 0; i < places.size(); i++) {
                Place p = places.get(i);
                // Places are matched by id; only the first match is handled, and if that table has
                // no ticket nothing is opened.
                if (id.equals(p.getId())) {
                    TicketInfo ticket = getPlaceTicket(p);
                    if (ticket != null) {
                        p.setPeople(true);
                        p.setTimer(ticket.getTimer());
                        if (!counterLabelScript.equals("")) {
                            p.setLabel(formatTableLabel(ticket, counterLabelScript, p));
                        }
                        if (timerEnabled) {
                            p.showCounter(alertAfterMinutes);
                        }
                        seatPlace(p, ticket);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }

    @Override
    public boolean deactivate() {

        // The layout flag is cleared before anything else, so a deactivate that is refused below
        // still leaves layout mode.
        StringUtils.m_blTableLayoutRunning = false;
       
        // Parar los timers...
        if (viewTables()) {
            movingPlace = null;
            pendingCustomer = null;
            if (refreshTimer != null) {
                refreshTimer.stop();
            }
            // Guardamos la mesa/ticket en el que estabamos
            if (activePlace != null) {                        
                try {
                    // The open ticket is written back to the shared store before activePlace is
                    // dropped, so edits made in the editor are kept for the next visit to the
                    // table.
                    receiptsLogic.updateSharedTicket(activePlace.getId(), m_panelticket.getActiveTicket());
                } catch (BasicException e) {
                    new MessageInf(e).show(this); 
                }
                if (!counterLabelScript.equals("")) {
                    activePlace.setLabel(formatTableLabel(m_panelticket.getActiveTicket(), counterLabelScript, activePlace));
                }
                activePlace = null;
            }

            refreshButtons();
            m_panelticket.setActiveTicket(null, null);            

             return true;
        } else {
            return false;
        }
    }


    /**
     * Overrides from JTicketsBag: the bag component is the JTicketsBagRestaurant built in the
     * constructor.
     */
    @Override
    protected JComponent getBagComponent() {
        return restaurantBag;
    }
    /**
     * The null component is this map panel itself.
     */
    @Override
    protected JComponent getNullComponent() {
        return this;
    }

    /**
     * Starts a move: the open ticket is saved under its table, and that table becomes movingPlace,
     * so the next click on a table goes through the move branch of TableClickListener.
     */
    public void moveTicket() {     
        if (activePlace != null) {
            try {
                receiptsLogic.updateSharedTicket(activePlace.getId(), m_panelticket.getActiveTicket());
            } catch (BasicException e) {
                new MessageInf(e).show(this); 
            }
            
            movingPlace = activePlace;
            pendingCustomer = null;
            activePlace = null;
        }    
        refreshButtons();

        m_panelticket.setActiveTicket(null, null);
    }

    /**
     * Moves chosen lines from the open ticket to another table. The user picks a target, then
     * splits on copies, so cancelling the split dialog leaves both stored tickets unchanged. After
     * a confirmed split the source is updated or, when emptied, deleted and its table freed; then
     * the target is inserted or updated and opened in the editor.
     */
    public void moveTicketItems() {
        // Beeps and returns when no table is open, the open ticket is empty, or no other table
        // exists.
        if (activePlace == null || m_panelticket.getActiveTicket() == null) {
            java.awt.Toolkit.getDefaultToolkit().beep();
            return;
        }

        TicketInfo sourceTicket = m_panelticket.getActiveTicket();
        if (sourceTicket.getLinesCount() == 0) {
            java.awt.Toolkit.getDefaultToolkit().beep();
            return;
        }

        List<Place> movablePlaces = new ArrayList<>();
        for (Place place : places) {
            // The open table is excluded by id, so lines cannot be moved onto their own ticket.
            if (!isActivePlace(place)) {
                movablePlaces.add(place);
            }
        }

        if (movablePlaces.isEmpty()) {
            java.awt.Toolkit.getDefaultToolkit().beep();
            return;
        }

        SelectTable dlTables = SelectTable.getSelectTable(this, movablePlaces);
        dlTables.setVisible(true);

        if (dlTables.isOK() && dlTables.getTable() != null) {
            Place targetPlace = dlTables.getTable();
            TicketInfo targetTicket = getPlaceTicket(targetPlace);
            TicketInfo sourceCopy = sourceTicket.copyTicket();
            TicketInfo targetCopy;
            
            // A new target ticket takes the source customer; an existing target keeps its own
            // customer and takes the source customer only when it has none.
            if (targetTicket == null) {
                targetCopy = new TicketInfo();
                targetCopy.setCustomer(sourceTicket.getCustomer());
            } else {
                targetCopy = targetTicket.copyTicket();
                if (targetCopy.getCustomer() == null) {
                    targetCopy.setCustomer(sourceTicket.getCustomer());
                }
            }

            ReceiptSplit splitDialog = ReceiptSplit.getDialog(
                this,
                dlSystem.getResourceAsXML("Ticket.Line"),
                salesLogic,
                customersLogic,
                taxesLogic
            );

            // A false return means the user cancelled, and nothing has been written at that point.
            if (!splitDialog.showMoveItemsDialog(sourceCopy, activePlace.getName(), targetCopy, targetPlace.getName())) {
                return;
            }

            try {
                // The source was fully emptied. If the target was empty and the source came from
                // an app order, the order's properties move with the lines and the app order is
                // pointed at the target table; if the target already had a ticket, the app order
                // is deleted.
                if (sourceCopy.getLinesCount() == 0) {
                    if (targetTicket == null && sourceTicket.getProperty("AppOrder") != null) {
                        targetCopy.getProperties().putAll(sourceTicket.getProperties());
                        salesLogic.updateAppOrderTable(sourceTicket.getProperty("AppOrder"), targetPlace.getId());
                    } else if (sourceTicket.getProperty("AppOrder") != null) {
                        salesLogic.deleteAppOrder(sourceTicket.getProperty("AppOrder"));
                    }

                    receiptsLogic.deleteSharedTicket(activePlace.getId());
                    activePlace.setPeople(false);
                    if (timerEnabled) {
                        activePlace.showCounter(alertAfterMinutes);
                    }
                    activePlace.setLabel(activePlace.getName());
                } else {
                    // Lines remain on the source, so its stored copy is replaced by the reduced
                    // sourceCopy and the label is rebuilt from it.
                    receiptsLogic.updateSharedTicket(activePlace.getId(), sourceCopy);
                    if (!counterLabelScript.equals("")) {
                        activePlace.setLabel(formatTableLabel(sourceCopy, counterLabelScript, activePlace));
                    }
                }

                // A target that had no ticket gets a new shared ticket of type 2 under the current
                // user's name; an existing one is overwritten with the merged copy.
                if (targetTicket == null) {
                    receiptsLogic.insertSharedTicket(targetPlace.getId(), targetCopy, 2, appView.getAppUserView().getUser().getName());
                } else {
                    receiptsLogic.updateSharedTicket(targetPlace.getId(), targetCopy);
                }

                targetPlace.setPeople(true);
                targetPlace.setTimer(targetCopy.getTimer());
                if (!counterLabelScript.equals("")) {
                    targetPlace.setLabel(formatTableLabel(targetCopy, counterLabelScript, targetPlace));
                }
                if (timerEnabled) {
                    targetPlace.showCounter(alertAfterMinutes);
                }

                movingPlace = null;
                pendingCustomer = null;
                refreshButtons();
                // The editor switches to the target table, which also takes the table lock in
                // seatPlace.
                seatPlace(targetPlace, targetCopy);
            } catch (BasicException e) {
                new MessageInf(e).show(this);
            }
        }
    }

    /**
     * Returns to the map only when the reservations card agrees to deactivate. A non-null customer
     * enters seating mode, where refreshButtons enables only free tables, and any move in progress
     * is cancelled.
     */
    public boolean viewTables(CustomerInfo customer) {
        
        if (reservationsBag.deactivate()) {
            showCard("map");
            movingPlace = null;
            pendingCustomer = customer;
            refreshButtons();
            return true;          
        } else{
            return false;
        } 
    }   
    
    /**
     * Same as above with no customer, so the map returns to normal selection mode.
     */
    public boolean viewTables() {
       return viewTables(null);
    }

    /**
     * Saves and closes the open table's ticket, refreshes its label, clears the editor and gives
     * focus to the search combo so the next table can be typed.
     */
    public void newTicket() {
        
        if (activePlace != null) {
            try {
                receiptsLogic.updateSharedTicket(activePlace.getId(), m_panelticket.getActiveTicket());
            } catch (BasicException e) {
                new MessageInf(e).show(this); 
            }
            if (!counterLabelScript.equals("")) {
                activePlace.setLabel(formatTableLabel(m_panelticket.getActiveTicket(), counterLabelScript, activePlace));
            }
            activePlace = null;
        }    
        refreshButtons();

        m_panelticket.setActiveTicket(null, null);
        tableSearchCombo.requestFocus();
    }    

    /**
     * Deletes the open table's shared ticket and marks the table free. An app-order table also has
     * its app ticket deleted. If a delete fails the error is shown and activePlace stays set, but
     * the editor is still cleared.
     */
    private void discardActiveTicket() {
        if (activePlace != null) {
            String id = activePlace.getId();
            try {
                receiptsLogic.deleteSharedTicket(id);
                activePlace.setPeople(false);
                if (timerEnabled) {
                    activePlace.showCounter(alertAfterMinutes);
                }
                activePlace.setLabel(activePlace.getName());
                if (activePlace.isAppOrder()){
                    receiptsLogic.deleteAppTicket(id);
                }
                activePlace = null;
            } catch (BasicException e) {
                new MessageInf(e).show(this); 
            }
        }
        refreshButtons();
        m_panelticket.setActiveTicket(null, null); 
    }
        
    /**
     * Value 2 is the same type argument passed to the shared-ticket, open-ticket and history calls
     * in this class.
     */
    @Override
    public int getBillingMode() {
        return 2;
    }
    @Override
    public void deleteTicket() {
        // The default delete only applies when Ticket.Buttons (with XML comments removed) has no
        // key="ticket.delete" entry.
        String buttons = dlSystem.getResourceAsXML("Ticket.Buttons");
        buttons = buttons.replaceAll("(?s)<!--.*?-->","");
        
        if (!buttons.contains("key=\"ticket.delete\"")) {
            // We haven't the ticket.delete event implemented 
            // then the current method will the one that implements
            // the default behavior for the delete button
            discardActiveTicket();
        }else{
            // The event.delete script decides: a null result lets the default discard run, while
            // any non-null result skips it. If the script throws, the error is shown and the
            // ticket is kept.
            String sresourcebtn = dlSystem.getResourceAsXML("event.delete");
            String ticketId = m_panelticket.getActiveTicket().getId();
            try {
                // Here the script's place binding receives the ticket id string rather than a
                // Place.
                ScriptObject scriptbtn = new ScriptObject(m_panelticket.getActiveTicket(), ticketId);
                if (scriptbtn.evalScript(sresourcebtn) == null) {
                    discardActiveTicket();
                }
            } catch (Exception ex) {
                new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), ex).show(this);
            }
            
        }
    }

    /**
     * Marks each place occupied or free from the list of stored shared tickets. With an empty
     * receipt host all type-2 tickets are listed, otherwise only those for that host. If the list
     * query fails, ids stays empty and every place is shown free.
     */
    public void loadTickets() {
        Set<String> ids = new HashSet<>();
        
        try {
            List<SharedTicketInfo> lstTickets;
            if(appView.getReceiptHost().equals("")){
                lstTickets = receiptsLogic.getSharedTicketList(2);
            }else{
                lstTickets = receiptsLogic.getSharedTicketList(2, appView.getReceiptHost());
            }
            for (SharedTicketInfo ticket : lstTickets) {
                ids.add(ticket.getId());
            }
        } catch (BasicException e) {
            new MessageInf(e).show(this); 
        }
        
        for (Place place : places) {
            if (ids.contains(place.getId())) {
                place.setPeople(true);
                // The full ticket is read only when a label script or the timer needs it, so
                // without either this loop costs no extra query per occupied table.
                if (!counterLabelScript.equals("") || timerEnabled) {                
                    try {
                        TicketInfo ticket = receiptsLogic.getSharedTicket(place.getId());
                        if (!counterLabelScript.equals("")) {
                            place.setLabel(formatTableLabel(ticket, counterLabelScript, place));
                        }
                        if (timerEnabled && ticket != null) {
                            place.setTimer(ticket.getTimer());
                            place.showCounter(alertAfterMinutes);
                        }  
                    } catch (BasicException e) {
                        new MessageInf(e).show(this); 
                    }
                }
            } else {
                // Free tables drop any script label and show their plain name.
                place.setPeople(false);
                place.setLabel(place.getName());
            }
        }
        
    }
    
    /**
     * Puts the buttons in one of three states. With no move and no pending customer, everything is
     * enabled and the label is empty. With a pending customer, only tables without people are
     * enabled and the side actions are off. In a move, every table is enabled, the side actions
     * are off, and the label names the table being moved. A move takes precedence over a pending
     * customer.
     */
    private void refreshButtons() {
        if (movingPlace == null) {
            if (pendingCustomer == null) {
                customerLabel.setText(null);
                for (Place place : places) {
                    place.getButton().setEnabled(true);
                }
                reservationsButton.setEnabled(true);
                appOrdersButton.setEnabled(true);
                reloadButton.setEnabled(true);
                unlockButton.setEnabled(true);   
                historyButton.setEnabled(true);
                deliveryButton.setEnabled(true);
                onlineButton.setEnabled(true);
            } else {
                customerLabel.setText(AppLocal.getIntString("label.restaurantcustomer", pendingCustomer.getName()));
                for (Place place : places) {
                    place.getButton().setEnabled(!place.hasPeople());
                }
                reservationsButton.setEnabled(false);
                appOrdersButton.setEnabled(false);
                reloadButton.setEnabled(false);
                unlockButton.setEnabled(false);
                historyButton.setEnabled(false);
                deliveryButton.setEnabled(false);
                onlineButton.setEnabled(false);
            }
        } else {
            customerLabel.setText(AppLocal.getIntString("label.restaurantmove", movingPlace.getName()));
            for (Place place : places) {
                place.getButton().setEnabled(true);
            }
            reservationsButton.setEnabled(false);
            appOrdersButton.setEnabled(false);
            reloadButton.setEnabled(false);
            unlockButton.setEnabled(false);
            historyButton.setEnabled(false);
            deliveryButton.setEnabled(false);
            onlineButton.setEnabled(false);
        }
    }
    
    /**
     * Reads the stored ticket of a table; it returns null both when none exists and after a read
     * error, which has already been shown to the user.
     */
    private TicketInfo loadPlaceTicket(Place place) {
        try {
            return receiptsLogic.getSharedTicket(place.getId());
        } catch (BasicException e) {
            new MessageInf(e).show(this); 
            return null;
        }         
    }

    /**
     * Can be called from anywhere before this map is activated; see restorePendingPlace.
     */
    public static void requestOpenPlace(String placeId) {
        pendingPlaceId = placeId;
    }

    /**
     * Compares by id, not by object, so a Place rebuilt by loadPlaces still counts as the open
     * table.
     */
    private boolean isActivePlace(Place place) {
        return activePlace != null && place != null && activePlace.getId().equals(place.getId());
    }

    /**
     * For the open table the editor's ticket is returned instead of the stored one, since the
     * stored copy may lack unsaved edits.
     */
    private TicketInfo getPlaceTicket(Place place) {
        if (isActivePlace(place) && m_panelticket.getActiveTicket() != null) {
            return m_panelticket.getActiveTicket();
        }
        return loadPlaceTicket(place);
    }

    /**
     * Builds a ticket from an app order's JSON, resolving products by code and taxes through the
     * default taxcategoryid property. The order date must match yyyy-MM-dd HH:mm:ss. Any failure,
     * including parse errors, comes back as IllegalArgumentException carrying the order id.
     */
    public TicketInfo getAppOrderTicket(AppOrderInfo oOrder) {
        try {
            TicketInfo ticket = AppOrderTicketParser.parse(
                oOrder.getOrderJSON(),
                locator -> salesLogic.getProductInfoByCode(locator),
                taxesLogic,
                StringUtils.props.getProperty("taxcategoryid")
            );

            ticket.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(oOrder.getDate()));
            // The AppOrder property links the ticket to its order; the move, split and merge code
            // reads it to update or delete that order.
            ticket.setProperty("AppOrder", oOrder.getId());
            ticket.setProperty("AppOrderWaiter", oOrder.getWaiter());
            return ticket;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot import app order " + oOrder.getId() + ": " + e.getMessage(), e);
        }
    }

    
    /**
     * Locks the table under the current user's name, except for app-order places, and then opens
     * the ticket in the editor. If the lock throws, neither activePlace nor the editor changes.
     */
    private void seatPlace(Place place, TicketInfo ticket) {
        try {
            if (!place.isAppOrder()){
                receiptsLogic.lockTable(place.getId(), appView.getAppUserView().getUser().getName());
            }
            activePlace = place;
            m_panelticket.setActiveTicket(ticket, activePlace.getName());               
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }
    
    /**
     * Object handed to BeanShell scripts as "sales". It carries the ticket and place the script
     * sees and offers asynchronous HTTP GET helpers. place is an Object because callers pass a
     * Place or, from deleteTicket, a ticket id string.
     */
    public class ScriptObject {

        private TicketInfo ticket;
        private Object place;

        private ScriptObject(TicketInfo ticket, Object place) {
            this.ticket = ticket;
            this.place = place;
        }

        /**
         * The four httpGetAsync overloads delegate directly to AsyncHttpGet.send, optionally with
         * a tag and connect/read timeouts.
         */
        public void httpGetAsync(String sUrl) {
            AsyncHttpGet.send(sUrl);
        }

        public void httpGetAsync(String sUrl, String tag) {
            AsyncHttpGet.send(sUrl, tag);
        }

        public void httpGetAsync(String sUrl, int nConnectTimeout, int nReadTimeout) {
            AsyncHttpGet.send(sUrl, nConnectTimeout, nReadTimeout);
        }

        public void httpGetAsync(String sUrl, String tag, int nConnectTimeout, int nReadTimeout) {
            AsyncHttpGet.send(sUrl, tag, nConnectTimeout, nReadTimeout);
        }

        /**
         * Delegates to AsyncHttpGet.appendParameter and returns the URL that method builds.
         */
        public String urlParam(String sUrl, String name, Object oValue) {
            return AsyncHttpGet.appendParameter(sUrl, name, oValue);
        }

        public String urlEncode(Object oText) {
            return AsyncHttpGet.encode(oText);
        }        
        
        /**
         * A new BeanShell engine is made on each call and given the ticket, place, keyed taxes,
         * tax logic, current user and this object as sales. The script's last value is returned;
         * callers treat non-null as handled and null as continue with the default.
         */
        public Object evalScript(String script) throws com.peltalia.pos.scripting.ScriptException {
         
            ScriptEngine script2 = ScriptFactory.getScriptEngine("beanshell");
            script2.put("ticket", ticket);
            script2.put("place", place);
            script2.put("taxes", taxesKeyed);
            script2.put("taxeslogic", taxesLogic);
            script2.put("user", appView.getAppUserView().getUser());
            script2.put("sales", this);

            return script2.eval(script);
        }
    }

    /**
     * Evaluates the named resource as a script. On a script error the MessageInf that was shown is
     * returned, so the result is non-null. dlSystem is fetched again from the AppView before the
     * resource is read.
     */
    private Object evalResourceScript(ScriptObject scriptObject, String scriptResource) {
        try {
            dlSystem = (DataLogicSystem) appView.getBean("com.peltalia.pos.forms.DataLogicSystem");
            return scriptObject.evalScript(dlSystem.getResourceAsXML(scriptResource));
        } catch (com.peltalia.pos.scripting.ScriptException e) {
            MessageInf msg = new MessageInf(-33554432, AppLocal.getIntString("message.cannotexecute"), e);
            msg.show(this);
            return msg;
        }
    }

    /**
     * Runs the label script for one table; a null result or any exception gives "" (an exception
     * also shows a message), so a broken script blanks the label rather than stopping the refresh.
     */
    private String formatTableLabel(TicketInfo ticket, String script, Object place) {
        try {
            Object formatted = new ScriptObject(ticket, place).evalScript(script);
            if (formatted == null) {
                return "";
            }
            return formatted.toString();
        } catch (Exception e) {
            new MessageInf(e).show(this);
            return "";
        }
    }

    /**
     * The cast holds because initComponents sets a CardLayout on this panel; the names used are
     * "map" and "res".
     */
    private void showCard(String card) {
        CardLayout cl = (CardLayout) (getLayout());
        cl.show(this, card);
    }
    
    
    /**
     * One instance is bound to each table button and decides what a click means from the table's
     * stored ticket, the hasPeople flag and the move and pending-customer state. In the layout
     * editor clicks are ignored here.
     */
    private class TableClickListener implements ActionListener {
        
        private Place place;
        public TableClickListener(Place place)  {
            this.place = place;
        }
        @Override
        public void actionPerformed(ActionEvent e) {
            if(!StringUtils.m_blTableLayoutRunning){
                // The ticket is fetched first so the tableselected script and every branch below
                // use the same value.
                TicketInfo ticket = getPlaceTicket(place);
                String sbuttons = dlSystem.getResourceAsXML("Ticket.Buttons");
                sbuttons = sbuttons.replaceAll("(?s)<!--.*?-->",""); // regular expression which removes XML comments
                
                // With a key="ticket.tableselected" entry, the event.tableselected script runs
                // first; a non-null result ends the click, while a script error is shown and
                // normal handling goes on.
                if (sbuttons.contains("key=\"ticket.tableselected\"")){
                    try {
                        String sresourcebtn = dlSystem.getResourceAsXML("event.tableselected");
                        ScriptObject scriptbtn = new ScriptObject(ticket, place);
                        if (scriptbtn.evalScript(sresourcebtn) != null) return;

                    } catch (Exception ex) {
                        new MessageInf(ex).show(JTicketsBagRestaurantMap.this);
                    }
                }

                try {
                    // A table locked by another user's name stops the click with a message; a lock
                    // held by this user, or no lock, goes on. If the lock query fails, the error
                    // is shown and the click still goes on.
                    String mTableLock = receiptsLogic.isTableLocked(place.getId());

                    if (mTableLock != null && !mTableLock.equals(appView.getAppUserView().getUser().getName())){
                        new MessageInf(-33554432, AppLocal.getIntString("message.tablelocked")+ mTableLock).show(JTicketsBagRestaurantMap.this);
                        return;
                    }
                } catch (Exception ticketsEx) {
                    new MessageInf(ticketsEx).show(JTicketsBagRestaurantMap.this);

                }

                // Seating without a customer covers four cases of stored ticket against the
                // hasPeople flag: neither means create and open a ticket; the flag alone means the
                // ticket is gone, so the table is freed; a ticket alone means another terminal
                // seated it, so the flag is set but nothing opens; both means open it.
                if (movingPlace == null) { // Estamos asentando clientes a una mesa
                        
                    if (pendingCustomer == null) {
                        
                        if (ticket == null && !place.hasPeople()) {
                            // Crear un nuevo ticket... 
                            ticket = new TicketInfo();
                            place.setTimer(ticket.getTimer());
                            try {
                                // The insert adds the receipt host only when one is configured,
                                // matching the host filter used by loadTickets.
                                if(appView.getReceiptHost().equals("")){
                                    receiptsLogic.insertSharedTicket(place.getId(), ticket, 2, appView.getAppUserView().getUser().getName());
                                }else{
                                    receiptsLogic.insertSharedTicket(place.getId(), ticket, 2, appView.getAppUserView().getUser().getName(), appView.getReceiptHost());
                                }
                            } catch (BasicException eData) {
                                new MessageInf(eData).show(JTicketsBagRestaurantMap.this); 
                            }

                            // The flag is set even if the insert failed, and the new ticket is
                            // still opened in the editor.
                            place.setPeople(true);
                            if (timerEnabled) {
                                place.showCounter(alertAfterMinutes);
                            }
                            seatPlace(place, ticket);
                        } else if (ticket == null && place.hasPeople()) {
                            new MessageInf(-33554432, AppLocal.getIntString("message.tableempty")).show(JTicketsBagRestaurantMap.this);
                            place.setPeople(false);
                            if (timerEnabled) {
                                place.showCounter(alertAfterMinutes);
                            }
                            place.setLabel(place.getName());
                        } else if (ticket != null && !place.hasPeople()) {
                            new MessageInf(-33554432, AppLocal.getIntString("message.tablefull")).show(JTicketsBagRestaurantMap.this);
                            place.setPeople(true);
                            place.setTimer(ticket.getTimer());
                            if (!counterLabelScript.equals("")) {
                                place.setLabel(formatTableLabel(ticket, counterLabelScript, place));
                            }
                            if (timerEnabled) {
                                place.showCounter(alertAfterMinutes);
                            }
                        } else {
                            seatPlace(place, ticket);
                        }                             
                    } else {
                        
                        // With a pending customer only a table without a stored ticket is seated;
                        // the customer is loaded in full, and a null customer id leaves the ticket
                        // with no customer.
                        if (ticket == null) {                                 
                             
                            // En este caso, asocia la mesa directamente con el cliente
                            // Crear un nuevo ticket... 
                            ticket = new TicketInfo();
                            place.setTimer(ticket.getTimer());
                            try {
                                ticket.setCustomer(pendingCustomer.getId() == null 
                                    ? null : salesLogic.loadCustomerExt(pendingCustomer.getId()));
                            } catch (BasicException ex) {
                                new MessageInf(-33554432, AppLocal.getIntString("message.cannotfindcustomer"), ex).show(JTicketsBagRestaurantMap.this);
                            }

                            try {
                                receiptsLogic.insertSharedTicket(place.getId(), ticket, 2, appView.getAppUserView().getUser().getName());
                            } catch (BasicException eData) {
                                new MessageInf(eData).show(JTicketsBagRestaurantMap.this); 
                            }

                            place.setPeople(true);
                            if (timerEnabled) {
                                place.showCounter(alertAfterMinutes);
                            }
                            // Seating ends the pending-customer mode; refreshButtons is not called
                            // here, so buttons keep their seating-mode state until the next
                            // refresh.
                            movingPlace = null;
                            pendingCustomer = null;
                            seatPlace(place, ticket);
                        } else {
                            // An occupied table is flagged and its button disabled, so it can no
                            // longer be picked during this seating.
                            new MessageInf(-33554432, AppLocal.getIntString("message.tablefull")).show(JTicketsBagRestaurantMap.this);
                            place.setPeople(true);
                            if (timerEnabled) {
                                place.showCounter(alertAfterMinutes);
                            }
                            place.getButton().setEnabled(false);
                        }
                    } 
                } else { // Estamos moviendo clientes de una mesa a otra...
                    // Moves read the origin from the store, where moveTicket saved it; if it has
                    // vanished the origin is freed and the move mode ends.
                    TicketInfo ticketmove = loadPlaceTicket(movingPlace);
                    if (ticketmove == null) {
                        new MessageInf(-33554432, AppLocal.getIntString("message.tableempty")).show(JTicketsBagRestaurantMap.this);
                        movingPlace.setPeople(false);
                        if (timerEnabled) {
                            movingPlace.showCounter(alertAfterMinutes);
                        }
                        movingPlace.setLabel(movingPlace.getName());
                        movingPlace = null;
                        pendingCustomer = null;
                        refreshButtons();
                    } else if (movingPlace == place) {
                        Place visitPlace = movingPlace;
                        movingPlace = null;
                        pendingCustomer = null;
                        refreshButtons();
                        seatPlace(visitPlace, ticketmove);
                    } else if (!place.hasPeople()) {
                        // The target is free. The ticket is inserted at the target before the
                        // origin is deleted, so a failed insert cannot lose it. seatAt starts at
                        // the origin and switches to the target only after the insert succeeds, so
                        // after an error the ticket reopens where it was.
                        if (ticket == null) {
                            Place seatAt = movingPlace;
                            try {
                                receiptsLogic.insertSharedTicket(place.getId(), ticketmove, 2, appView.getAppUserView().getUser().getName());
                                seatAt = place;
                                place.setPeople(true);
                                place.setTimer(ticketmove.getTimer());
                                if (timerEnabled) {
                                    place.showCounter(alertAfterMinutes);
                                }
                                receiptsLogic.deleteSharedTicket(movingPlace.getId());
                                
                                // An app order follows its ticket to the new table; a failure here
                                // is only logged and does not undo the move.
                                if ( ticketmove.getProperty("AppOrder") != null) {
                                    try {
                                        salesLogic.updateAppOrderTable(ticketmove.getProperty("AppOrder"), place.getId());
                                    } catch (BasicException ex) {
                                        Logger.getLogger(JTicketsBagRestaurantMap.class.getName()).log(Level.SEVERE, null, ex);
                                    }

                                } 
                                                                
                                movingPlace.setPeople(false);
                                if (timerEnabled) {
                                    movingPlace.showCounter(alertAfterMinutes);
                                }
                                movingPlace.setLabel(movingPlace.getName());
                            } catch (BasicException eData) {
                                new MessageInf(eData).show(JTicketsBagRestaurantMap.this); 
                            }
                            movingPlace = null;
                            pendingCustomer = null;
                            refreshButtons();       
                            seatPlace(seatAt, ticketmove);
                        } else {
                            new MessageInf(-33554432, AppLocal.getIntString("message.tablefull")).show(JTicketsBagRestaurantMap.this);
                            movingPlace.setPeople(true);
                            if (timerEnabled) {
                                movingPlace.showCounter(alertAfterMinutes);
                            }
                            refreshButtons();
                        }
                    } else if (ticket == null) {
                        new MessageInf(-33554432, AppLocal.getIntString("message.tableempty")).show(JTicketsBagRestaurantMap.this);
                        place.setPeople(false);
                        if (timerEnabled) {
                            place.showCounter(alertAfterMinutes);
                        }
                        place.setLabel(place.getName());
                    } else {                       
                        // Both tables hold tickets, so the user is asked whether to merge them. A
                        // no answer cancels the move and reopens the origin ticket.
                        if (JOptionPane.showConfirmDialog(
                            JTicketsBagRestaurantMap.this,
                            AppLocal.getIntString("message.mergetablequestion"),
                            AppLocal.getIntString("message.mergetable"),
                            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                            Place seatAt = movingPlace;
                            TicketInfo seatTicket = ticketmove;
                            try {
                                // The merged ticket keeps the target customer unless it has none.
                                // The moved lines are appended, and the target is saved before the
                                // origin is deleted. If that save fails, seatAt and seatTicket
                                // still point at the origin.
                                if (ticket.getCustomer() == null) {
                                    ticket.setCustomer(ticketmove.getCustomer());
                                }
                                for (TicketLineInfo line : ticketmove.getLines()){
                                    ticket.addLine(line);
                                }
                                receiptsLogic.updateSharedTicket(place.getId(), ticket);
                                seatAt = place;
                                seatTicket = ticket;
                                receiptsLogic.deleteSharedTicket(movingPlace.getId()); // Esto se puede hacer directamente
                                
                                // A merged app-order ticket loses its own order, which is deleted
                                // rather than re-pointed, since its lines now live on the target
                                // ticket.
                                if ( ticketmove.getProperty("AppOrder") != null) {
                                    try {
                                        salesLogic.deleteAppOrder(ticketmove.getProperty("AppOrder"));
                                    } catch (BasicException ex) {
                                        Logger.getLogger(JTicketsBagRestaurantMap.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                    
                                }                                
                                
                                movingPlace.setPeople(false);
                                if (timerEnabled) {
                                    movingPlace.showCounter(alertAfterMinutes);
                                }
                                movingPlace.setLabel(movingPlace.getName());
                            } catch (BasicException eData) {
                                new MessageInf(eData).show(JTicketsBagRestaurantMap.this); 
                            }
                            movingPlace = null;
                            pendingCustomer = null;
                            refreshButtons();  
                            seatPlace(seatAt, seatTicket);
                        } else {
                            Place visitPlace = movingPlace;
                            movingPlace = null;
                            pendingCustomer = null;
                            refreshButtons();  
                            seatPlace(visitPlace, ticketmove);
                        }
                    }           
                }
            }
        }
    }
    

    /**
     * Type-ahead document for the editable search combo: each typed character completes to the
     * first matching item and selects the completed tail, while Enter opens the matching table.
     * updating blocks the model's own text writes while a selection is made through
     * setSelectedItemQuietly.
     */
    public class CBDocument extends PlainDocument {

        private JComboBox combo;
        private ComboBoxModel model;
        private JTextComponent editor;
        // flag to indicate if setSelectedItem has been called
        // subsequent calls to remove/insertString should be ignored
        private boolean updating = false;

        private CBDocument(JComboBox combo) {
            this.combo = combo;
            this.model = combo.getModel();
            this.editor = (JTextComponent) combo.getEditor().getEditorComponent();
            // The key listener is added only when the editor has no key listeners yet. A key press
            // opens the popup when the combo is on screen, and Enter with a selected item opens
            // that table.
            if(editor.getKeyListeners().length ==0) {
                editor.addKeyListener(new KeyAdapter() {
                    public void keyPressed(KeyEvent e) {
                        if (combo.isDisplayable()) {
                            combo.setPopupVisible(true);
                        }
                        
                        if (e.getKeyCode() == KeyEvent.VK_ENTER && tableSearchCombo.getSelectedItem() != null) {
                            selectMatchingPlace();
                        }        
                    }
                });
            }
            
            
            
            // When an item is chosen outside this document's own updates, the whole editor text is
            // selected so the next keystroke replaces it.
            combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (!updating) {
                        selectTextFrom(0);
                    }
                }
            });  
        }



        /**
         * Ignored while updating, so the text the model writes back on selection does not erase
         * what was typed.
         */
        public void remove(int offs, int len) throws BadLocationException {
            if (updating) {
                return;
            }
            super.remove(offs, len);
        }

        /**
         * Example with items T1, T10 and Bar: typing t gives text t, which matches T1, so the text
         * becomes T1 with 1 selected. Typing x over that selection gives Tx with no match: offs
         * drops back by one, the beep sounds, T1 is restored and the selection starts at 1 again,
         * so the rejected key is dropped.
         */
        public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
            if (updating) {
                return;
            }
            super.insertString(offs, str, a);
            String text = getText(0, getLength());
            Object item = findMatchingItem(text);
            if (item != null) {
                setSelectedItemQuietly(item);
            } else {
                item = combo.getSelectedItem();
                offs -= str.length();
                combo.getToolkit().beep();
            }
            if (item != null) {
                replaceAllText(item.toString());
                selectTextFrom(offs + str.length());
            }
        }

        /**
         * Uses the superclass methods directly so the override above does not try to match the
         * completed text again.
         */
        private void replaceAllText(String item) throws BadLocationException {
            super.remove(0, getLength());
            super.insertString(0, item, null);
        }

        /**
         * Selects from offset to the end, so the completed tail is replaced by the next typed
         * character.
         */
        private void selectTextFrom(int offset) {
            editor.setSelectionStart(offset);
            editor.setSelectionEnd(getLength());
        }

        /**
         * The flag is raised only for the model call, because the combo writes the new item into
         * this document and those writes must be ignored.
         */
        private void setSelectedItemQuietly(Object item) {
            this.updating = true;
            model.setSelectedItem(item);
            this.updating = false;
        }

        /**
         * Clicks the button of the first place whose name equals the selected text, then clears
         * the selection. Any exception, such as a non-String item, is swallowed and nothing opens.
         */
        private void selectMatchingPlace() {
            try{
                String lastSelected = (String) tableSearchCombo.getSelectedItem();
                for (Place place : places) {
                    if (lastSelected.equals(place.getName())) {
                        place.getButton().doClick();
                        tableSearchCombo.setSelectedItem(null);
                        break;
                    }
                }               
            }catch(Exception ex){
                // Not in the items list, no nothing
            }
        }

        /**
         * The current selection wins while it still starts with the text; otherwise the first item
         * in model order that does is returned, or null. The model is read again from the combo
         * because redrawTables installs a new one.
         */
        private Object findMatchingItem(String text) {
            model = combo.getModel();
            Object selectedItem = model.getSelectedItem();
            if (selectedItem != null && startsWithIgnoreCase(selectedItem.toString(), text)) {
                return selectedItem;
            } else {
                for (int i = 0, n = model.getSize(); i < n; i++) {
                    Object item = model.getElementAt(i);
                    if (startsWithIgnoreCase(item.toString(), text)) {
                        return item;
                    }
                }
            }
            return null;
        }

        /**
         * Both strings are upper-cased before the prefix test, so t1 matches T10.
         */
        private boolean startsWithIgnoreCase(String str1, String str2) {
            return str1.toUpperCase().startsWith(str2.toUpperCase());
        }
    }
    
    /**
     * Builds the "map" card: a left-aligned row of action buttons followed by the customer/move
     * label at the top, the floor view added later by the constructor in the center, and the
     * search combo at the bottom. The card layout shows "map" first because it is added first.
     */
    private void initComponents() {
        mapPanel = new JPanel();
        northPanel = new JPanel();
        buttonsPanel = new JPanel();
        appOrdersButton = new JButton();
        reservationsButton = new JButton();
        reloadButton = new JButton();
        unlockButton = new JButton();
        addTableButton = new JButton();
        saveButton = new JButton();
        cancelButton = new JButton();
        historyButton = new JButton();
        deliveryButton = new JButton();
        onlineButton = new JButton();
        standardButton = new JButton();
        customerLabel = new JLabel();
        searchPanel = new JPanel();
        tableSearchCombo = new JComboBox<>();

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new CardLayout());

        mapPanel.setBackground(LAFColors.COLOR_PANEL);
        mapPanel.setLayout(new BorderLayout());

        northPanel.setBackground(LAFColors.COLOR_PANEL);
        northPanel.setLayout(new BorderLayout());

        buttonsPanel.setBackground(LAFColors.COLOR_PANEL);
        buttonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

        appOrdersButton.setBackground(LAFColors.COLOR_BUTTON);
        appOrdersButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        appOrdersButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/app.png")));
        appOrdersButton.setText(AppLocal.getIntString("button.apporders"));
        appOrdersButton.setFocusPainted(false);
        appOrdersButton.setFocusable(false);
        appOrdersButton.setMargin(new Insets(8, 14, 8, 14));
        appOrdersButton.setRequestFocusEnabled(false);
        appOrdersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                appOrdersAction(evt);
            }
        });
        buttonsPanel.add(appOrdersButton);

        reservationsButton.setBackground(LAFColors.COLOR_BUTTON);
        reservationsButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        reservationsButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/date.png")));
        reservationsButton.setText(AppLocal.getIntString("button.reservations"));
        reservationsButton.setFocusPainted(false);
        reservationsButton.setFocusable(false);
        reservationsButton.setMargin(new Insets(8, 14, 8, 14));
        reservationsButton.setRequestFocusEnabled(false);
        reservationsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                reservationsAction(evt);
            }
        });
        buttonsPanel.add(reservationsButton);

        reloadButton.setBackground(LAFColors.COLOR_BUTTON);
        reloadButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        reloadButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/reload.png")));
        reloadButton.setText(AppLocal.getIntString("button.reloadticket"));
        reloadButton.setFocusPainted(false);
        reloadButton.setFocusable(false);
        reloadButton.setMargin(new Insets(8, 14, 8, 14));
        reloadButton.setRequestFocusEnabled(false);
        reloadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                reloadTicketAction(evt);
            }
        });
        buttonsPanel.add(reloadButton);

        unlockButton.setBackground(LAFColors.COLOR_BUTTON);
        unlockButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        unlockButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/unlock.png")));
        unlockButton.setText(AppLocal.getIntString("button.unlockticket"));
        unlockButton.setFocusPainted(false);
        unlockButton.setFocusable(false);
        unlockButton.setMargin(new Insets(8, 14, 8, 14));
        unlockButton.setRequestFocusEnabled(false);
        unlockButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                unlockAction(evt);
            }
        });
        buttonsPanel.add(unlockButton);

        addTableButton.setBackground(LAFColors.COLOR_BUTTON);
        addTableButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        addTableButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/editnew.png")));
        addTableButton.setText(AppLocal.getIntString("Button.Add"));
        addTableButton.setFocusPainted(false);
        addTableButton.setFocusable(false);
        addTableButton.setMargin(new Insets(8, 14, 8, 14));
        addTableButton.setRequestFocusEnabled(false);
        addTableButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                addTableAction(evt);
            }
        });
        buttonsPanel.add(addTableButton);

        saveButton.setBackground(LAFColors.COLOR_BUTTON);
        saveButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        saveButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/filesave.png")));
        saveButton.setText(AppLocal.getIntString("Button.Save"));
        saveButton.setFocusPainted(false);
        saveButton.setFocusable(false);
        saveButton.setMargin(new Insets(8, 14, 8, 14));
        saveButton.setRequestFocusEnabled(false);
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                saveAction(evt);
            }
        });
        buttonsPanel.add(saveButton);

        cancelButton.setBackground(LAFColors.COLOR_BUTTON);
        cancelButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/editdelete.png")));
        cancelButton.setText(AppLocal.getIntString("Button.Cancel"));
        cancelButton.setFocusPainted(false);
        cancelButton.setFocusable(false);
        cancelButton.setMargin(new Insets(8, 14, 8, 14));
        cancelButton.setRequestFocusEnabled(false);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cancelAction(evt);
            }
        });
        buttonsPanel.add(cancelButton);

        historyButton.setBackground(LAFColors.COLOR_BUTTON);
        historyButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        historyButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/orderhistory.png")));
        historyButton.setText(AppLocal.getIntString("button.tickethistory"));
        historyButton.setFocusPainted(false);
        historyButton.setFocusable(false);
        historyButton.setMargin(new Insets(8, 14, 8, 14));
        historyButton.setRequestFocusEnabled(false);
        historyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                historyAction(evt);
            }
        });
        buttonsPanel.add(historyButton);

        deliveryButton.setBackground(LAFColors.COLOR_BUTTON);
        deliveryButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        deliveryButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/delivery16.png")));
        deliveryButton.setText(AppLocal.getIntString("Menu.Delivery"));
        deliveryButton.setFocusPainted(false);
        deliveryButton.setFocusable(false);
        deliveryButton.setMargin(new Insets(8, 14, 8, 14));
        deliveryButton.setRequestFocusEnabled(false);
        deliveryButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                deliveryAction(evt);
            }
        });
        buttonsPanel.add(deliveryButton);

        onlineButton.setBackground(LAFColors.COLOR_BUTTON);
        onlineButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        onlineButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/online22.png")));
        onlineButton.setText(AppLocal.getIntString("Menu.Online"));
        onlineButton.setFocusPainted(false);
        onlineButton.setFocusable(false);
        onlineButton.setMargin(new Insets(8, 14, 8, 14));
        onlineButton.setRequestFocusEnabled(false);
        onlineButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                onlineAction(evt);
            }
        });
        buttonsPanel.add(onlineButton);

        standardButton.setBackground(LAFColors.COLOR_BUTTON);
        standardButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        standardButton.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/sales16.png")));
        standardButton.setText(AppLocal.getIntString("Menu.Standard"));
        standardButton.setFocusPainted(false);
        standardButton.setFocusable(false);
        standardButton.setMargin(new Insets(8, 14, 8, 14));
        standardButton.setRequestFocusEnabled(false);
        standardButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                standardAction(evt);
            }
        });
        buttonsPanel.add(standardButton);

        customerLabel.setForeground(LAFColors.COLOR_LABEL);
        buttonsPanel.add(customerLabel);

        northPanel.add(buttonsPanel, BorderLayout.LINE_START);

        mapPanel.add(northPanel, BorderLayout.NORTH);

        searchPanel.setBackground(LAFColors.COLOR_PANEL);
        searchPanel.setPreferredSize(new Dimension(472, 25));

        // Editable so that CBDocument can take typed text.
        tableSearchCombo.setEditable(true);
        tableSearchCombo.setPreferredSize(new Dimension(150, 25));

        GroupLayout searchPanelLayout = new GroupLayout(searchPanel);
        searchPanel.setLayout(searchPanelLayout);
        searchPanelLayout.setHorizontalGroup(
            searchPanelLayout.createParallelGroup(1)
            .add(searchPanelLayout.createSequentialGroup()
                .addContainerGap().add(tableSearchCombo, -2, 300, -2)
                .addContainerGap(736, Short.MAX_VALUE))
        );
        searchPanelLayout.setVerticalGroup(
            searchPanelLayout.createParallelGroup(1)
            .add(searchPanelLayout.createSequentialGroup()
                .add(tableSearchCombo, -2, -1, -2)
                .addContainerGap(-1, Short.MAX_VALUE))
        );

        mapPanel.add(searchPanel, BorderLayout.PAGE_END);

        add(mapPanel, "map");
    }

    /**
     * Cancels any move or pending customer, reloads occupancy from the store and returns focus to
     * the search combo.
     */
    private void reloadTicketAction(ActionEvent evt) {                                    
        movingPlace = null;
        pendingCustomer = null;
        loadTickets();     
        refreshButtons();
        tableSearchCombo.requestFocus();
    }                                   

    /**
     * Switches to the reservations card; leaving it goes through viewTables, which asks the bag to
     * deactivate.
     */
    private void reservationsAction(ActionEvent evt) {                                    
        showCard("res");
        reservationsBag.activate();
    }                                   

    /**
     * Offers one list holding open tickets and login sessions. The chosen id decides the action: a
     * login-session resource name clears that session, any other id unlocks the table of that id.
     */
    private void unlockAction(ActionEvent evt) {                                      
        try {
            List tickets = receiptsLogic.getOpenTickets(2);
            tickets.addAll(dlSystem.getLoginSessionUnlockList());
            SelectTable dlTables = SelectTable.getSelectTable(this, tickets);
            dlTables.setVisible(true);

            if (dlTables.isOK() && dlTables.getTable() != null) {
                if (dlSystem.isLoginSessionResourceName(dlTables.getTable().getId())) {
                    dlSystem.clearLoginSession(dlTables.getTable().getId());
                }else{
                        receiptsLogic.unlockTable(dlTables.getTable().getId());
                 }
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }                                     

    /**
     * Saves the layout by removing every stored place and inserting the in-memory list again, then
     * reloads and redraws from the database. Layout mode ends and the places task is shown even if
     * saving failed, after the error is shown.
     */
    private void saveAction(ActionEvent evt) {                                            
        
        try {
            dlSystem.removePlaces();
            for (Place place : places) {
                dlSystem.addPlaces(place.getId(), place.getName(), place.getX(), place.getY(), place.getFloor());
            }
            loadPlaces(); //Cargamos las mesas desde la BD para tener sus ids y futuros cambios
            redrawTables();
        } catch (BasicException ex) {
            new MessageInf(ex).show(this);
        }       
        
        StringUtils.m_blTableLayoutRunning = false;    
        appView.getAppUserView().showTask("com.peltalia.pos.mant.JPanelPlaces");
    }                                           

    /**
     * Drops unsaved layout edits by reloading places from the database before leaving layout mode.
     */
    private void cancelAction(ActionEvent evt) {                                              
        loadPlaces();
        
        redrawTables();
        StringUtils.m_blTableLayoutRunning = false;
        appView.getAppUserView().showTask("com.peltalia.pos.mant.JPanelPlaces");
    }                                             

    /**
     * Adds a table in layout mode, rejecting a name that already exists in any letter case (for
     * example Bar 2 and bar 2 clash). The new table goes on the floor of the selected tab, or on
     * the only floor, at position 50, 50. It lives only in memory until saveAction stores it.
     */
    private void addTableAction(ActionEvent evt) {                                                
        String newTableName = JTextDialog.showEditText(this, "Input", "Table Name",
                            new ImageIcon(getClass().getResource("/com/peltalia/images/scale2.png")));
        boolean blnExits = false;
        for (Place p : places){
            if (p.getName().toLowerCase().equals(newTableName.toLowerCase())) {
                blnExits = true;
            }
        }
        if(!blnExits){
            Place newTable = new Place();
            if(floors.size() > 1){
                newTable.setFloor(floors.get(floorTabs.getSelectedIndex()).getID());
                newTable.setFloorName(floors.get(floorTabs.getSelectedIndex()).getName());              
            }else{
                newTable.setFloor(floors.get(0).getID());
                newTable.setFloorName(floors.get(0).getName());
            }
            newTable.setId();
            newTable.setName(newTableName);
            newTable.addButton();
            newTable.setLabel(newTableName);
            newTable.setX(50);
            newTable.setY(50);
            newTable.setPeople(false);       
            places.add(newTable);
            redrawTables();                
        }else{
            new MessageInf(-33554432, AppLocal.getIntString("message.tablenamerepeated")).show2(this);
   
        }
                                                                           
    }                                               

    /**
     * Opens the app order dialog. Bill All closes every order through the ticket panel as a cash
     * payment and reports the counts. A single order is opened on its table only when that table
     * has no stored ticket.
     */
    private void appOrdersAction(ActionEvent evt) {                                         
       
        try {
            List<AppOrderInfo> lst = receiptsLogic.getAppOrders();

            if (lst == null || lst.isEmpty()) {
                new MessageInf(-33554432, "No app orders found.", "").show(this);
                return;
            }

            SelectAppOrder dlOIF = SelectAppOrder.getSelectOrder(this, lst);
            dlOIF.setVisible(true);

            if (!dlOIF.isOK()) {
                return;
            }

            if (dlOIF.isBillAll()) {
                // Each order becomes a ticket tagged with its order id and table, then is closed
                // through closeWithPanelContext; a false return or any exception counts as failed
                // and adds a line to the report.
                JPanelTicket panelTicket = (JPanelTicket) m_panelticket;
                int nPaid = 0;
                int nSkipped = 0;
                int nFailed = 0;
                StringBuilder details = new StringBuilder();

                for (AppOrderInfo oOrder : dlOIF.getAllOrders()) {
                    try {
                        TicketInfo ticket = getAppOrderTicket(oOrder);
                        ticket.setProperty("AppOrder", oOrder.getId());
                        ticket.setProperty("AppOrderTableId", oOrder.getTableId());
                        ticket.setProperty("AppOrderTableName", oOrder.getTableName());

                        String paymentText = "cash";
                        if (panelTicket.closeWithPanelContext(ticket, oOrder.getTableName(), true, paymentText)) {
                            nPaid++;
                        } else {
                            nFailed++;
                            details.append("Payment failed/canceled for ").append(oOrder.getTableName()).append(".\n");
                        }
                    } catch (Exception ex) {
                        nFailed++;
                        details.append("Error for ").append(oOrder.getTableName()).append(": ").append(ex.getMessage()).append("\n");
                    }
                }

                // Occupancy is reloaded before the summary so tables closed by Bill All appear
                // free, and newTicket then clears the editor.
                loadTickets();
                refreshButtons();
                int nIconMsg = (nFailed > 0 || nSkipped > 0) ? -33554432 : -83886080;
                new MessageInf(nIconMsg, "Fast-pay (Bill All): paid=" + nPaid + ", skipped=" + nSkipped + ", failed=" + nFailed, details.toString()).show(this);
                newTicket();
                return;
            }

            AppOrderInfo selectedOrder = dlOIF.getOrder();

            if (selectedOrder != null) {

                TicketInfo oOpenTicket;
                oOpenTicket = receiptsLogic.getSharedTicket(selectedOrder.getTableId());

                // The order's table id is checked against the shared store, so an order never
                // overwrites a ticket already open there.
                if (oOpenTicket != null) {
                    new MessageInf(-33554432, "Table is not empty.", "").show(this);
                } else {

                    TicketInfo ticketInfo = getAppOrderTicket(dlOIF.getOrder());

                    // A temporary Place is built from the order's table id and name and marked as
                    // app order, so seatPlace skips the table lock; it is not added to places or
                    // to any floor.
                    Place newTable = new Place();
                    newTable.setId(selectedOrder.getTableId());
                    newTable.setName(selectedOrder.getTableName());
                    newTable.addButton();
                    newTable.setLabel(selectedOrder.getTableName());
                    newTable.setPeople(true);
                    newTable.setAppOrder();

                    try {
                        if(appView.getReceiptHost().equals("")){
                            receiptsLogic.insertSharedTicket(newTable.getId(), ticketInfo, 2, appView.getAppUserView().getUser().getName());
                        }else{
                            receiptsLogic.insertSharedTicket(newTable.getId(), ticketInfo, 2, appView.getAppUserView().getUser().getName(), appView.getReceiptHost());
                        }
                    } catch (BasicException eData) {
                        new MessageInf(eData).show(this);
                    }

                    // The ticket opens in the editor even if the insert above failed; loadTickets
                    // then refreshes the flags of the real table with that id.
                    seatPlace(newTable, ticketInfo);
                    loadTickets();
                    refreshButtons();
                }
            }
        } catch (Exception e) {
            new MessageInf(e).show(this);
        }
    }                                        

    /**
     * Shows ticket history of type 2 for the active cash session index.
     */
    private void historyAction(ActionEvent evt) {                                          
        try {
            List histtickets = receiptsLogic.getTicketHistory(2, appView.getActiveCashIndex());
            SelectTicketHistory dlHist = SelectTicketHistory.getSelectTicketHistory(this, appView, dlSystem, histtickets);
            dlHist.setVisible(true);
        } catch (Exception e) {
            e.printStackTrace();
            new MessageInf(e).show(this);
        }
    }                                         

    /**
     * The next three actions only switch the main view to another sales task by its class name.
     */
    private void deliveryAction(ActionEvent evt) {                                          
        appView.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketDelivery");
    }                                         

    private void onlineAction(ActionEvent evt) {                                          
        appView.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketOnline");
    }                                         

    private void standardAction(ActionEvent evt) {                                            
        appView.getAppUserView().showTask("com.peltalia.pos.sales.JPanelTicketStandard");
    }                                           


}
