/*
 * Swing settlement panel that lists the signed-in user's unpaid tickets as buttons and lets the
 * operator select some to see their totals, edit their properties or open their receipts. AppView
 * calls init once to fetch the data-logic beans, then activate each time the panel is shown;
 * activate calls loadData, which rebuilds the button tab and both ticket lists. A ticket is
 * selected either by clicking its button (TicketToggleListener) or by typing its number on the
 * keypad (readTicket). Either way it is added to or removed from unpaidticketsSelected and its
 * button turns orange or back. updateTotals recomputes both total labels after every change.
 */
package com.peltalia.pos.sales;

import com.peltalia.basic.BasicException;
import com.peltalia.beans.JFlowPanel;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.format.Formats;
import com.peltalia.pos.catalog.JCatalogTab;
import com.peltalia.pos.config.BusinessProfile;
import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.BeanFactoryApp;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.forms.JPanelView;
import com.peltalia.pos.printer.DeviceTicket;
import com.peltalia.pos.printer.TicketParser;
import com.peltalia.pos.printer.TicketPrinterException;
import com.peltalia.pos.sales.delivery.JOrderHistory;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.pos.util.ThumbNailBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.UIManager;

public class JPanelMyTicketTracking extends javax.swing.JPanel implements BeanFactoryApp, JPanelView {


    /**
     * Loads full TicketInfo objects by ticket number for the properties editor and the receipt
     * viewer.
     */
    private DataLogicSales m_dlSales = null;
    private DataLogicSystem m_dlSystem = null;
    protected DataLogicCustomers dlCustomers = null;
    /**
     * Supplies the list of unpaid tickets and stores edited receipt attributes.
     */
    private DataLogicReceipts dlReceipts = null;
    /**
     * Printer device whose printer "1" is reset before printTicket renders a preview.
     */
    private DeviceTicket m_TP;
    /**
     * Parser bound to the application's ticket device; printTicket sends the evaluated template
     * text to it.
     */
    private TicketParser m_TTP;
    private TicketParser m_TTP2;
    private AppView m_App;
    protected JPanelButtons m_jbtnconfig;
    /**
     * Button tab rebuilt by each loadData; readTicket and TicketToggleListener walk its children
     * to reach the ticket buttons.
     */
    private JCatalogTab jcurrTab;
    private ThumbNailBuilder tnbbutton;
    /**
     * Tickets currently shown as buttons, one button per entry in the same order; replaced on
     * every load and summed into the grand total.
     */
    List<UnPaidTicketInfo> unpaidtickets = new ArrayList<UnPaidTicketInfo>();
    /**
     * Tickets the operator has picked, in picking order. It must stay in step with the orange
     * button backgrounds, because both toggle paths decide whether to add or remove by reading the
     * background colour.
     */
    List<UnPaidTicketInfo> unpaidticketsSelected = new ArrayList<UnPaidTicketInfo>();
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.JButton jButton1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JRadioButton jradioAll;
    private javax.swing.JRadioButton jradioCurrent;
    private javax.swing.JPanel m_jButtons;
    private com.peltalia.editor.JEditorKeys m_jKeys;
    private javax.swing.JLabel m_jLblTotalEuros1;
    private javax.swing.JLabel m_jLblTotalEuros3;
    private javax.swing.JPanel m_jOptions;
    private javax.swing.JPanel m_jPanTotals;
    private javax.swing.JPanel m_jPanelTicket;
    private javax.swing.JButton m_jSearch;
    private javax.swing.JLabel m_jSelected;
    private javax.swing.JButton m_jSettlePayment1;
    private javax.swing.JButton m_jShowReceipt;
    private com.peltalia.editor.JEditorIntegerPositive m_jTicketEditor;
    private javax.swing.JLabel m_jTotal;





    /**
     * Creates new form JPanelMyTicketTracking
     */
    public JPanelMyTicketTracking() {
        initComponents();
        // Links the on-screen keypad to the number field so keypad presses type into it.
        m_jTicketEditor.addEditorKeys(m_jKeys);
    }

    @Override
    public void init(AppView app) {
        m_App = app;
        // Each data-logic object is looked up from the application's bean registry by class name;
        // the casts assume those beans are registered under exactly these names.
        m_dlSales = (DataLogicSales) m_App.getBean("com.peltalia.pos.forms.DataLogicSales");
        dlReceipts = (DataLogicReceipts) m_App.getBean(DataLogicReceipts.class.getName());
        m_dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");
        dlCustomers = (DataLogicCustomers) m_App.getBean("com.peltalia.pos.customers.DataLogicCustomers");

        m_TP = new DeviceTicket();
        // The final false argument is passed as shown to the parser constructor.
        m_TTP = new TicketParser(m_App.getDeviceTicket(), m_dlSystem, false);

        // Users without the settlement.ShowTotal permission never see the totals panel, although
        // the totals are still computed.
        if (m_App.getAppUserView().getUser().hasPermission("settlement.ShowTotal")) {
            m_jPanTotals.setVisible(true);
        } else {
            m_jPanTotals.setVisible(false);
        }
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
        return AppLocal.getIntString("Menu.Settlement");
    }

    @Override
    public boolean deactivate() {
        return true;
    }

    /**
     * Runs each time the panel is shown: clears the number field, reloads the tickets, then groups
     * the radio buttons.
     */
    @Override
    public void activate() {
        // lo ponemos en vacio.
        m_jTicketEditor.reset();
        m_jTicketEditor.activate();
        loadData();
        // Grouping the two radio buttons makes choosing one clear the other, so loadData sees at
        // most one of them selected.
        ButtonGroup bg = new ButtonGroup();
        bg.add(jradioCurrent);
        bg.add(jradioAll);
    }

    /**
     * Rebuilds the whole ticket view from the database. Any earlier selection is dropped, because
     * both lists are replaced before the query.
     */
    private void loadData() {
        try {
            // Button images are built at sizes 170 and 70 with the settlement image behind the
            // ticket name text.
            tnbbutton = new ThumbNailBuilder(170, 70, "com/peltalia/images/settlement.png");
            m_jPanelTicket.removeAll();
            jcurrTab = new JCatalogTab();
            jcurrTab.applyComponentOrientation(getComponentOrientation());
            m_jPanelTicket.add(jcurrTab, BorderLayout.CENTER);

            // Both lists are reset before the query. If the query throws, the panel shows no
            // tickets and blank totals instead of stale ones.
            unpaidtickets = new ArrayList<UnPaidTicketInfo>();
            unpaidticketsSelected = new ArrayList<UnPaidTicketInfo>();
            // The "current" radio limits the list to the active cash session; passing null for the
            // cash index returns the user's unpaid tickets from every session.
            if (jradioCurrent.isSelected()) {
                unpaidtickets = dlReceipts.getMyUnPaidTicketList(m_App.getActiveCashIndex(), m_App.getAppUserView().getUser().getId());
            } else {
                unpaidtickets = dlReceipts.getMyUnPaidTicketList(null, m_App.getAppUserView().getUser().getId());
            }

            // With no unpaid tickets the tab stays empty and the number field is left as activate
            // set it.
            if (!unpaidtickets.isEmpty()) {
                for (int i = 0; i < unpaidtickets.size(); i++) {
                    // Each button gets its own listener that holds the matching ticket, so a click
                    // toggles that exact entry. The ticket name is used both as the image text and
                    // as the button text argument.
                    jcurrTab.addButton(new ImageIcon(tnbbutton.getThumbNailText(null, unpaidtickets.get(i).getName())), new TicketToggleListener(unpaidtickets.get(i)), unpaidtickets.get(i).getName(), null);
                    updateTotals();
                }
                m_jPanelTicket.add(jcurrTab);
                m_jPanelTicket.revalidate();
                m_jTicketEditor.reset();
                m_jTicketEditor.activate();
            }

        } catch (BasicException eData) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), eData).show(this);
        }

        // Runs even after a load error or an empty result, so the labels are always cleared or
        // refreshed.
        updateTotals();

    }

    /**
     * Renders a ticket through the "Printer.TicketPreview" template with the Velocity engine,
     * exposing the current business profile as "business" and the ticket as "ticket". The
     * resulting text goes to the ticket parser. A null ticket only resets the printer, and script
     * or printer errors are shown as messages.
     */
    private void printTicket(TicketInfo ticket) {
        m_TP.getDevicePrinter("1").reset();
        if (ticket != null) {
            try {
                ScriptEngine script = ScriptFactory.getScriptEngine("velocity");
                script.put("business", BusinessProfile.current(m_dlSystem));                
                script.put("ticket", ticket);
                m_TTP.printTicket(script.eval(m_dlSystem.getResourceAsXML("Printer.TicketPreview")).toString());
            } catch (ScriptException e) {
                MessageInf msg = new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e);
                msg.show(this);
            } catch (TicketPrinterException e) {
                MessageInf msg = new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e);
                msg.show(this);
            }
        }
    }



    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the layout: an action bar with three buttons and two filter radios at the top,
        // the ticket tab in the centre, and on the right a keypad, a number field with an OK
        // button, and the two total labels.
        buttonGroup1 = new javax.swing.ButtonGroup();
        m_jOptions = new javax.swing.JPanel();
        m_jButtons = new javax.swing.JPanel();
        m_jSettlePayment1 = new javax.swing.JButton();
        m_jShowReceipt = new javax.swing.JButton();
        m_jSearch = new javax.swing.JButton();
        jradioCurrent = new javax.swing.JRadioButton();
        jradioAll = new javax.swing.JRadioButton();
        jPanel2 = new javax.swing.JPanel();
        m_jPanelTicket = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        m_jKeys = new com.peltalia.editor.JEditorKeys();
        jPanel5 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        m_jTicketEditor = new com.peltalia.editor.JEditorIntegerPositive();
        jPanel1 = new javax.swing.JPanel();
        m_jPanTotals = new javax.swing.JPanel();
        m_jSelected = new javax.swing.JLabel();
        m_jLblTotalEuros1 = new javax.swing.JLabel();
        m_jTotal = new javax.swing.JLabel();
        m_jLblTotalEuros3 = new javax.swing.JLabel();

        setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        setLayout(new java.awt.BorderLayout());

        m_jOptions.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jOptions.setLayout(new java.awt.BorderLayout());

        m_jButtons.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        m_jSettlePayment1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jSettlePayment1.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jSettlePayment1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/properties16.png"))); // NOI18N
        m_jSettlePayment1.setText(AppLocal.getIntString("label.prodproperties"));
        m_jSettlePayment1.setFocusPainted(false);
        m_jSettlePayment1.setFocusable(false);
        m_jSettlePayment1.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jSettlePayment1.setRequestFocusEnabled(false);
        // This button, labelled as product properties, opens the attribute editor for each
        // selected ticket.
        m_jSettlePayment1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jSettlePayment1ActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jSettlePayment1);

        m_jShowReceipt.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jShowReceipt.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jShowReceipt.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/orderhistory.png"))); // NOI18N
        m_jShowReceipt.setText(AppLocal.getIntString("label.showreceipt"));
        m_jShowReceipt.setFocusPainted(false);
        m_jShowReceipt.setFocusable(false);
        m_jShowReceipt.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jShowReceipt.setRequestFocusEnabled(false);
        m_jShowReceipt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jShowReceiptActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jShowReceipt);

        m_jSearch.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jSearch.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        m_jSearch.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/reload.png"))); // NOI18N
        m_jSearch.setText(AppLocal.getIntString("button.reloadticket"));
        m_jSearch.setFocusPainted(false);
        m_jSearch.setFocusable(false);
        m_jSearch.setMargin(new java.awt.Insets(8, 14, 8, 14));
        m_jSearch.setRequestFocusEnabled(false);
        m_jSearch.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jSearchActionPerformed(evt);
            }
        });
        m_jButtons.add(m_jSearch);

        jradioCurrent.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        // The current-session filter is preselected, so the first load shows only tickets from the
        // active cash session.
        jradioCurrent.setSelected(true);
        jradioCurrent.setText(AppLocal.getIntString("radio.currentsequence"));
        jradioCurrent.setOpaque(false);
        m_jButtons.add(jradioCurrent);

        jradioAll.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jradioAll.setText(AppLocal.getIntString("radio.allsequence"));
        jradioAll.setOpaque(false);
        m_jButtons.add(jradioAll);

        m_jOptions.add(m_jButtons, java.awt.BorderLayout.WEST);

        jPanel2.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));
        m_jOptions.add(jPanel2, java.awt.BorderLayout.CENTER);

        add(m_jOptions, java.awt.BorderLayout.NORTH);

        m_jPanelTicket.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanelTicket.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        m_jPanelTicket.setLayout(new java.awt.BorderLayout());
        add(m_jPanelTicket, java.awt.BorderLayout.CENTER);

        jPanel3.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel3.setLayout(new java.awt.BorderLayout());

        jPanel4.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel4.setLayout(new javax.swing.BoxLayout(jPanel4, javax.swing.BoxLayout.Y_AXIS));

        // Actions fired by the keypad run the same lookup as the OK button, using the number typed
        // so far.
        m_jKeys.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                m_jKeysActionPerformed(evt);
            }
        });
        jPanel4.add(m_jKeys);

        jPanel5.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel5.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanel5.setLayout(new java.awt.GridBagLayout());

        jButton1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        jButton1.setForeground(com.peltalia.pos.config.LAFColors.COLOR_BUTTON);
        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/com/peltalia/images/button_ok.png"))); // NOI18N
        jButton1.setFocusPainted(false);
        jButton1.setFocusable(false);
        jButton1.setMargin(new java.awt.Insets(8, 14, 8, 14));
        jButton1.setRequestFocusEnabled(false);
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        // The OK button sits in column 1 and takes all spare space, while the number field keeps
        // its preferred size in column 0.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 5, 0, 0);
        jPanel5.add(jButton1, gridBagConstraints);

        m_jTicketEditor.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyTyped(java.awt.event.KeyEvent evt) {
                m_jTicketEditorKeyTyped(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanel5.add(m_jTicketEditor, gridBagConstraints);

        jPanel4.add(jPanel5);

        jPanel3.add(jPanel4, java.awt.BorderLayout.NORTH);

        jPanel1.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.LINE_AXIS));

        m_jPanTotals.setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        m_jPanTotals.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 10));
        m_jPanTotals.setPreferredSize(new java.awt.Dimension(200, 72));

        // Both amount labels share this style: white text on an opaque blue fill, five points
        // larger than the default font, right-aligned.
        m_jSelected.setBackground(new java.awt.Color(0, 57, 249));
        m_jSelected.setFont(m_jSelected.getFont().deriveFont(m_jSelected.getFont().getSize()+5f));
        m_jSelected.setForeground(new java.awt.Color(255, 255, 255));
        m_jSelected.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jSelected.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Button.darkShadow")),
        javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jSelected.setOpaque(true);
        m_jSelected.setPreferredSize(new java.awt.Dimension(125, 25));
        m_jSelected.setRequestFocusEnabled(false);

        m_jLblTotalEuros1.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros1.setText(AppLocal.getIntString("label.totalcash"));

        m_jTotal.setBackground(new java.awt.Color(0, 57, 249));
        m_jTotal.setFont(m_jTotal.getFont().deriveFont(m_jTotal.getFont().getSize()+5f));
        m_jTotal.setForeground(new java.awt.Color(255, 255, 255));
        m_jTotal.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        m_jTotal.setBorder(javax.swing.BorderFactory.createCompoundBorder(javax.swing.BorderFactory.createLineBorder(UIManager.getDefaults().getColor("Button.darkShadow")),
        javax.swing.BorderFactory.createEmptyBorder(1, 4, 1, 4)));
        m_jTotal.setOpaque(true);
        m_jTotal.setPreferredSize(new java.awt.Dimension(125, 25));
        m_jTotal.setRequestFocusEnabled(false);

        m_jLblTotalEuros3.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        m_jLblTotalEuros3.setText(AppLocal.getIntString("label.subtotalcash"));

        // Two rows, each a caption pushed left and an amount pushed right: the grand total on top,
        // the selected subtotal below.
        org.jdesktop.layout.GroupLayout m_jPanTotalsLayout = new org.jdesktop.layout.GroupLayout(m_jPanTotals);
        m_jPanTotals.setLayout(m_jPanTotalsLayout);
        m_jPanTotalsLayout.setHorizontalGroup(
            m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(m_jPanTotalsLayout.createSequentialGroup()
            .addContainerGap()
            .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(org.jdesktop.layout.GroupLayout.TRAILING, m_jPanTotalsLayout.createSequentialGroup()
            .add(m_jLblTotalEuros3)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(m_jSelected, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE))
            .add(org.jdesktop.layout.GroupLayout.TRAILING, m_jPanTotalsLayout.createSequentialGroup()
            .add(m_jLblTotalEuros1)
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .add(m_jTotal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)))
            .addContainerGap())
        );
        m_jPanTotalsLayout.setVerticalGroup(
            m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(m_jPanTotalsLayout.createSequentialGroup()
            .add(5, 5, 5)
            .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(m_jTotal, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(m_jLblTotalEuros1))
            .addPreferredGap(org.jdesktop.layout.LayoutStyle.RELATED)
            .add(m_jPanTotalsLayout.createParallelGroup(org.jdesktop.layout.GroupLayout.LEADING)
            .add(m_jSelected, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE, org.jdesktop.layout.GroupLayout.DEFAULT_SIZE, org.jdesktop.layout.GroupLayout.PREFERRED_SIZE)
            .add(m_jLblTotalEuros3))
            .addContainerGap())
        );

        jPanel1.add(m_jPanTotals);

        jPanel3.add(jPanel1, java.awt.BorderLayout.CENTER);

        add(jPanel3, java.awt.BorderLayout.EAST);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Looks up the number in the field and toggles that ticket's selection. If the field cannot
     * yield an integer, an error is shown and the field is cleared.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        try {
            readTicket(m_jTicketEditor.getValueInteger(), 0);
        } catch (BasicException eData) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), eData).show(this);
            m_jTicketEditor.reset();
            m_jTicketEditor.activate();
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Same handling as the OK button, so keypad actions and the button behave identically.
     */
    private void m_jKeysActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_m_jKeysActionPerformed
        try {
            readTicket(m_jTicketEditor.getValueInteger(), 0);
        } catch (BasicException eData) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), eData).show(this);
            m_jTicketEditor.reset();
            m_jTicketEditor.activate();
        }
    }//GEN-LAST:event_m_jKeysActionPerformed

    /**
     * Reload re-queries with the current radio choice and clears the selection.
     */
    private void m_jSearchActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_m_jSearchActionPerformed

        loadData();
    }//GEN-LAST:event_m_jSearchActionPerformed

    private void m_jTicketEditorKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_m_jTicketEditorKeyTyped
    }//GEN-LAST:event_m_jTicketEditorKeyTyped

    /**
     * Only runs when the ticket-properties option in StringUtils is on and at least one ticket is
     * selected. Each selected ticket is loaded by its ticket number and edited in turn.
     */
    private void m_jSettlePayment1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_m_jSettlePayment1ActionPerformed
        // Editar propiedades
        if (StringUtils.m_blTicketProperties && unpaidticketsSelected.size() > 0) {
            for (int i = 0; i < unpaidticketsSelected.size(); i++) {
                try {
                    TicketInfo ticket = m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, unpaidticketsSelected.get(i).getTicketId());
                    JProductAttEdit attedit = JProductAttEdit.getAttributesEditor(this, m_App.getSession());
                    // The editor is opened on the loaded ticket; its properties are changed in
                    // place and written back only if the user confirms.
                    attedit.editTicketAttributes("-1", ticket);
                    attedit.setVisible(true);
                    // Reading isOK straight after setVisible relies on setVisible returning only
                    // once the editor is closed.
                    if (attedit.isOK()) {
                        try {
                            ByteArrayOutputStream o = new ByteArrayOutputStream();
                            // The properties are serialised as UTF-8 XML, with the application
                            // name as the XML comment, and saved under the receipt id from getId
                            // rather than the ticket number. An IOException here is swallowed, so
                            // nothing is saved and no message appears.
                            ticket.getProperties().storeToXML(o, AppLocal.APP_NAME, "UTF-8");
                            dlReceipts.setReceiptAttributes(unpaidticketsSelected.get(i).getId(), o);
                        } catch (IOException ignored) {
                        }
                    }
                } catch (BasicException e) {
                    // A failed load or edit is reported for that ticket, and the loop then
                    // continues with the next selected ticket.
                    MessageInf msg = new MessageInf(-33554432, AppLocal.getIntString("message.cannotfindattributes"), e);
                    msg.show(JPanelMyTicketTracking.this);
                }

            }
        }


    }//GEN-LAST:event_m_jSettlePayment1ActionPerformed

    /**
     * Opens an order-history window for each selected ticket whose ticket number is positive,
     * previewed with the "Printer.TicketPreview" template. The catch sits outside the loop, so one
     * failure skips every remaining ticket.
     */
    private void m_jShowReceiptActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_m_jShowReceiptActionPerformed
        try {
            for (int i = 0; i < unpaidticketsSelected.size(); i++) {
                if (unpaidticketsSelected.get(i).getTicketId() > 0) {
                    JOrderHistory.getOrderHistory(this, m_App, m_dlSystem, m_dlSales.loadTicket(TicketInfo.RECEIPT_NORMAL, unpaidticketsSelected.get(i).getTicketId()), "Printer.TicketPreview").setVisible(true);
                }
            }
        } catch (Exception e) {
            new MessageInf(-33554432, "Error loading receipt.", e).show(this);
            System.err.println(e.getMessage());
        }
    }//GEN-LAST:event_m_jShowReceiptActionPerformed

    /**
     * Toggles the selection of the ticket with the given number, mirroring a click on its button,
     * then clears the number field. A number that matches no listed ticket shows a "cannot load"
     * message.
     */
    private void readTicket(int ticketId, int sequence) {
        Boolean encontrado = false;
        for (int i = 0; i < unpaidtickets.size(); i++) {
            if (unpaidtickets.get(i).getTicketId() == ticketId) {
                encontrado = true;
                // The casts assume the catalog tab's first child is a scroll pane whose viewport
                // holds a flow panel made only of JButtons. Any other structure throws
                // ClassCastException.
                JScrollPane scroll = (JScrollPane) jcurrTab.getComponent(0);
                JViewport ver = (JViewport) scroll.getComponent(0);
                JFlowPanel comp = (JFlowPanel) ver.getComponent(0);
                for (int j = 0; j < comp.getComponentCount(); j++) {
                    JButton btn = (JButton) comp.getComponent(j);
                    // The button is matched by its tooltip text holding the number inside this
                    // HTML fragment. For number 42 it looks for "<html><center>42<br>"; the
                    // trailing <br> stops ticket 4 from matching ticket 42.
                    if (btn.getToolTipText().contains("<html><center>" + ticketId + "<br>")) {
                        // Reference comparison works because selection always sets the
                        // Color.ORANGE constant itself, and deselection sets null.
                        if (btn.getBackground() != Color.ORANGE) {
                            unpaidticketsSelected.add(unpaidtickets.get(i));
                            btn.setBackground(Color.ORANGE);
                            btn.requestFocus();
                            btn.scrollRectToVisible(btn.getBounds());
                        } else {
                            unpaidticketsSelected.remove(unpaidtickets.get(i));
                            btn.setBackground(null);
                            btn.requestFocus();
                            btn.scrollRectToVisible(btn.getBounds());
                        }
                        // Totals are refreshed once for each toggled button, so the labels stay
                        // current even if several buttons match.
                        updateTotals();
                    }

                }

            }
        }
        if (!encontrado) {
            new MessageInf(-33554432, AppLocal.getIntString("message.cannotloadticket"), null).show(this);
        }
        m_jTicketEditor.reset();
        m_jTicketEditor.activate();

    }

    /**
     * Clears both labels, then sums amounts for the listed and the selected tickets separately. An
     * empty list leaves its label blank rather than showing zero. Example: listed amounts 10.50,
     * 4.25 and 3.00 with only the first two selected give a total of 17.75 and a selected subtotal
     * of 14.75, each formatted as currency.
     */
    private void updateTotals() {
        m_jTotal.setText("");
        m_jSelected.setText("");
        if (unpaidtickets != null && unpaidtickets.size() > 0) {
            Double total = 0.0;
            for (int i = 0; i < unpaidtickets.size(); i++) {
                total = total + unpaidtickets.get(i).getAmount();
            }
            m_jTotal.setText(Formats.CURRENCY.formatValue(total));
        }
        if (unpaidticketsSelected != null && unpaidticketsSelected.size() > 0) {
            Double totalSelected = 0.0;
            for (int i = 0; i < unpaidticketsSelected.size(); i++) {
                totalSelected = totalSelected + unpaidticketsSelected.get(i).getAmount();
            }
            m_jSelected.setText(Formats.CURRENCY.formatValue(totalSelected));
        }
    }

    /**
     * Listener bound to one ticket button. It flips that ticket in or out of the selection and
     * recolours the button, using the same orange-background rule as readTicket.
     */
    private class TicketToggleListener implements ActionListener {

        private UnPaidTicketInfo ticket;

        public TicketToggleListener(UnPaidTicketInfo ticket) {
            this.ticket = ticket;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            JButton btn = (JButton) e.getSource();
            // An unselected button is added to the selection and turned orange; a selected one is
            // removed, its background is reset, and it is scrolled back into view.
            if (btn.getBackground() != Color.ORANGE) {
                unpaidticketsSelected.add(ticket);
                JScrollPane scroll = (JScrollPane) jcurrTab.getComponent(0);
                JViewport ver = (JViewport) scroll.getComponent(0);
                JFlowPanel comp = (JFlowPanel) ver.getComponent(0);
                btn.setBackground(Color.ORANGE);
            } else {
                unpaidticketsSelected.remove(ticket);
                btn.setBackground(null);
                btn.requestFocus();
                btn.scrollRectToVisible(btn.getBounds());
            }
            // Totals are recomputed after every click, so the selected subtotal always matches
            // unpaidticketsSelected.
            updateTotals();
        }
    }
}
