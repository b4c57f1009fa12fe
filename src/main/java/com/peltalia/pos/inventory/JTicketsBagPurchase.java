/*
 * Keeps one ticket open in the TicketsEditor and parks the others as shared tickets stored through
 * DataLogicReceipts, always under list argument 6. When a ticket is opened from storage it is
 * deleted there, and saveCurrentTicket writes it back under the same id. m_sCurrentTicket is the
 * shared state: null means there is nothing to write back. Each switch (new ticket, pick from the
 * list, deactivate) saves the open ticket before replacing it. activate opens the first stored
 * ticket belonging to the logged-in user, or starts a new one. Deletion either just drops the open
 * ticket or first runs the event.delete script, depending on the Ticket.Buttons resource.
 */
package com.peltalia.pos.inventory;

import com.peltalia.basic.BasicException;
import com.peltalia.data.gui.MessageInf;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.sales.DataLogicReceipts;
import com.peltalia.pos.sales.JPanelButtons;
import com.peltalia.pos.sales.JTicketsBag;
import com.peltalia.pos.sales.SharedTicketInfo;
import com.peltalia.pos.sales.TicketsEditor;
import com.peltalia.pos.scripting.ScriptEngine;
import com.peltalia.pos.scripting.ScriptException;
import com.peltalia.pos.scripting.ScriptFactory;
import com.peltalia.pos.ticket.TicketInfo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.UUID;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JTicketsBagPurchase extends JTicketsBag {

    /**
     * Id under which the open ticket is saved back. While it is null, saveCurrentTicket writes
     * nothing, which is how a ticket gets discarded.
     */
    private String m_sCurrentTicket = null;
    private DataLogicReceipts dlReceipts = null;

    protected JPanelButtons m_jbtnconfig;
    protected DataLogicSystem dlSystem;

    AppView m_App;

    public JTicketsBagPurchase(AppView app, TicketsEditor panelticket) {
        super(app, panelticket);

        m_App = app;

        dlReceipts = (DataLogicReceipts) m_App.getBean("com.peltalia.pos.sales.DataLogicReceipts");
        dlSystem = (DataLogicSystem) m_App.getBean("com.peltalia.pos.forms.DataLogicSystem");

        initComponents();
    }

    @Override
    public int getBillingMode() {
        return 0;
    }

    @Override
    public void activate() {
        // Cleared first so that, if selectValidTicket falls through to newTicket, its save does
        // not write back whatever ticket was open before.
        m_sCurrentTicket = null;
        selectValidTicket();

        // The delete button is enabled only for users holding this permission key.
        m_jDelTicket.setEnabled(m_App.getAppUserView().getUser().hasPermission("com.peltalia.pos.sales.JPanelTicketEdits"));
    }

    @Override
    public boolean deactivate() {
        // Guardo ticket actual...
        saveCurrentTicket();
        // Clearing the id after saving stops a later save from writing the same ticket a second
        // time.
        m_sCurrentTicket = null;
        m_panelticket.setActiveTicket(null, null);

        return true;
    }

    @Override
    public void deleteTicket() {

        String sScript = dlSystem.getResourceAsXML("Ticket.Buttons");
        // The non-greedy pattern with (?s) removes XML comments across lines, so a commented-out
        // delete button is not detected.
        sScript = sScript.replaceAll("(?s)<!--.*?-->", ""); // quitar comentarios

        // With no delete button configured, the open ticket is dropped. Its id is cleared, so the
        // save inside selectValidTicket writes nothing. A ticket opened from storage was already
        // deleted there by setActiveTicket, so it is gone.
        if (!sScript.contains("key=\"ticket.delete\"")) {
            m_sCurrentTicket = null;
            selectValidTicket();
        } else {

            String sresource = dlSystem.getResourceAsXML("event.delete");
            String id = m_panelticket.getActiveTicket().getId();

            try {
                ScriptObject scr = new ScriptObject(
                        m_panelticket.getActiveTicket(),
                        id
                );

                // A null script result drops the ticket in the same way; any other result leaves
                // the ticket open.
                if (scr.evalScript(sresource) == null) {
                    // Si es el script de eliminar el ticket de turno
                    m_sCurrentTicket = null;
                    selectValidTicket();
                }
            } catch (Exception e) {
                MessageInf msg = new MessageInf(-33554432, AppLocal.getIntString("message.cannotprintticket"), e);
                msg.show(this);
            }

        }

    }

    @Override
    protected JComponent getBagComponent() {
        return this;
    }

    @Override
    protected javax.swing.JComponent getNullComponent() {
        return new JPanel();
    }

    private void saveCurrentTicket() {
        // The receipt host is passed only when it is not empty.
        if (m_sCurrentTicket != null) {
            try {
                if (m_App.getReceiptHost().equals("")) {
                    dlReceipts.insertSharedTicket(m_sCurrentTicket, m_panelticket.getActiveTicket(), 6, m_App.getAppUserView().getUser().getName());
                } else {
                    dlReceipts.insertSharedTicket(m_sCurrentTicket, m_panelticket.getActiveTicket(), 6, m_App.getAppUserView().getUser().getName(), m_App.getReceiptHost());
                }

                // The ticket is read back and deleted if it has zero lines, so an empty ticket
                // does not stay in storage.
                if (dlReceipts.getSharedTicket(m_sCurrentTicket).getLinesCount() == 0) {
                    dlReceipts.deleteSharedTicket(m_sCurrentTicket);
                }

            } catch (BasicException ex) {
                // On failure the error is shown and m_sCurrentTicket keeps its value.
                new MessageInf(ex).show(this);
            }
        }
    }

    /**
     * Opens a stored ticket and deletes it from storage while it is being edited. If the id is not
     * found it throws, and the open ticket and m_sCurrentTicket stay unchanged.
     */
    private void setActiveTicket(String id) throws BasicException {

        TicketInfo ticket = dlReceipts.getSharedTicket(id);

        if (ticket == null) {
            throw new BasicException(AppLocal.getIntString("message.noticket"));
        } else {
            dlReceipts.deleteSharedTicket(id);
            m_sCurrentTicket = id;
            m_panelticket.setActiveTicket(ticket, null);
        }
    }

    /**
     * Opens the first stored ticket whose user name equals the logged-in user's name, otherwise
     * starts a new ticket. A read error is shown and also leads to a new ticket. setActiveTicket
     * does not save the ticket it replaces, so callers clear m_sCurrentTicket before calling this.
     */
    private void selectValidTicket() {
        try {
            List ticketList = dlReceipts.getSharedTicketList(6);
            boolean existe = false;
            if (!ticketList.isEmpty()) {
                for (int i = 0; i < ticketList.size(); i++) {
                    if (((SharedTicketInfo) ticketList.get(i)).getUser().equals(m_App.getAppUserView().getUser().getName())) {
                        setActiveTicket(((SharedTicketInfo) ticketList.get(i)).getId());
                        existe = true;
                        break;
                    }
                }
                if (existe == false) {
                    newTicket();
                }
            } else {
                newTicket();
            }
        } catch (BasicException e) {
            new MessageInf(e).show(this);
            newTicket();
        }
    }

    private void newTicket() {
        // The open ticket is saved before it is replaced. The new ticket gets a fresh UUID but is
        // not stored until a later save.
        saveCurrentTicket();

        TicketInfo ticket = new TicketInfo();
        m_sCurrentTicket = UUID.randomUUID().toString();
        m_panelticket.setActiveTicket(ticket, null);
    }

    /**
     * Gives a beanshell script the open ticket as "ticket", the current user as "user" and this
     * object as "sales".
     */
    public class ScriptObject {

        private TicketInfo ticket;
        private Object ticketId;

        private ScriptObject(TicketInfo oTicket, Object id) {
            ticket = oTicket;
            ticketId = id;
        }

        public Object evalScript(String sScript) throws ScriptException {

            ScriptEngine script = ScriptFactory.getScriptEngine("beanshell");
            script.put("ticket", ticket);
            script.put("user", m_App.getAppUserView().getUser());
            script.put("sales", this);
            return script.eval(sScript);
        }
    }

    private JPanel jPanel1;
    private JButton m_jDelTicket;
    private JButton m_jListTickets;
    private JButton m_jNewTicket;

    /**
     * Builds three 48x36 icon buttons (new, delete, list) in a panel placed on the west edge.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        m_jNewTicket = new JButton();
        m_jDelTicket = new JButton();
        m_jListTickets = new JButton();

        setBackground(LAFColors.COLOR_PANEL);
        setOpaque(false);
        setLayout(new BorderLayout());

        jPanel1.setBackground(LAFColors.COLOR_PANEL);
        jPanel1.setOpaque(false);

        m_jNewTicket.setBackground(LAFColors.COLOR_BUTTON);
        m_jNewTicket.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jNewTicket.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/editnew24.png")));
        m_jNewTicket.setToolTipText("New Bill (F3)");
        m_jNewTicket.setFocusPainted(false);
        m_jNewTicket.setFocusable(false);
        m_jNewTicket.setMargin(new Insets(0, 0, 0, 0));
        m_jNewTicket.setMaximumSize(new Dimension(48, 36));
        m_jNewTicket.setMinimumSize(new Dimension(48, 36));
        m_jNewTicket.setPreferredSize(new Dimension(48, 36));
        m_jNewTicket.setRequestFocusEnabled(false);
        m_jNewTicket.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_jNewTicketActionPerformed(evt);
            }
        });
        jPanel1.add(m_jNewTicket);

        m_jDelTicket.setBackground(LAFColors.COLOR_BUTTON);
        m_jDelTicket.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jDelTicket.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/editdelete24.png")));
        m_jDelTicket.setToolTipText("Delete Bill (F4)");
        m_jDelTicket.setFocusPainted(false);
        m_jDelTicket.setFocusable(false);
        m_jDelTicket.setMargin(new Insets(0, 0, 0, 0));
        m_jDelTicket.setMaximumSize(new Dimension(48, 36));
        m_jDelTicket.setMinimumSize(new Dimension(48, 36));
        m_jDelTicket.setPreferredSize(new Dimension(48, 36));
        m_jDelTicket.setRequestFocusEnabled(false);
        m_jDelTicket.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_jDelTicketActionPerformed(evt);
            }
        });
        jPanel1.add(m_jDelTicket);

        m_jListTickets.setBackground(LAFColors.COLOR_BUTTON);
        m_jListTickets.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        m_jListTickets.setIcon(new ImageIcon(getClass().getResource("/com/peltalia/images/ticketqueue.png")));
        m_jListTickets.setToolTipText("Bill Queue (F5)");
        m_jListTickets.setFocusPainted(false);
        m_jListTickets.setFocusable(false);
        m_jListTickets.setMargin(new Insets(0, 0, 0, 0));
        m_jListTickets.setMaximumSize(new Dimension(48, 36));
        m_jListTickets.setMinimumSize(new Dimension(48, 36));
        m_jListTickets.setPreferredSize(new Dimension(48, 36));
        m_jListTickets.setRequestFocusEnabled(false);
        m_jListTickets.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                m_jListTicketsActionPerformed(evt);
            }
        });
        jPanel1.add(m_jListTickets);

        add(jPanel1, BorderLayout.WEST);
    }

    private void m_jListTicketsActionPerformed(ActionEvent evt) {
        // The work is posted with invokeLater so the dialog opens after the current click event
        // has finished.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    List l;
                    // The list is filtered by receipt host only when one is set.
                    if (m_App.getReceiptHost().equals("")) {
                        l = dlReceipts.getSharedTicketList(6);
                    } else {
                        l = dlReceipts.getSharedTicketList(6, m_App.getReceiptHost());
                    }
                    String ticket = JTicketsBagPurchaseList.newJDialog(JTicketsBagPurchase.this).showTicketsList(l);
                    if (ticket != null) {
                        // The picked ticket replaces the open one only after the open one has been
                        // saved. On an error a new ticket is started.
                        saveCurrentTicket();
                        setActiveTicket(ticket);
                    }
                } catch (BasicException e) {
                    new MessageInf(e).show(JTicketsBagPurchase.this);
                    newTicket();
                }
            }
        });
    }

    private void m_jDelTicketActionPerformed(ActionEvent evt) {

        // Asks for confirmation; deleteTicket runs only on a yes answer.
        int res = javax.swing.JOptionPane.showConfirmDialog(this, AppLocal.getIntString("message.wannadelete"),
                AppLocal.getIntString("title.editor"),
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.QUESTION_MESSAGE);

        if (res == JOptionPane.YES_OPTION) {
            deleteTicket();
        }
    }

    private void m_jNewTicketActionPerformed(ActionEvent evt) {

        // newTicket saves the open ticket before starting the new one.
        newTicket();

    }

}
