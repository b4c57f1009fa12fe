/*
 * Shows two tickets side by side in a modal dialog and lets the user move lines between them with
 * four arrow buttons, plus a ">>|" button that empties the left ticket into the right one once
 * showTableButton has been called. open() stores both tickets, builds a fresh JTicketLines view
 * for each and blocks in setVisible until OK or Cancel disposes the dialog, then returns whether
 * OK was pressed. Every move edits the TicketInfo objects directly. refresh() then redraws both
 * views and recomputes both totals through the TaxesLogic passed in.
 */
package com.peltalia.pos.sales;

import com.peltalia.pos.customers.DataLogicCustomers;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Moves lines, or single units of them, between two tickets: to split a bill, or to move items
 * to another table.
 */
public class ReceiptSplit extends JDialog {

    /**
     * Line-renderer configuration handed to every JTicketLines that open() creates.
     */
    private final String ticketline;
    private final TaxesLogic taxeslogic;
    private final JButton allButton = new JButton(">>|");
    private final JPanel center = new JPanel(new GridLayout(1, 2, 5, 5));
    private final JLabel label1 = new JLabel();
    private final JLabel label2 = new JLabel();
    /**
     * Replaced on each open(). The button listeners read these fields at click time, so they
     * always act on the current pair of tickets.
     */
    private JTicketLines lines1;
    private JTicketLines lines2;
    private TicketInfo ticket1;
    private TicketInfo ticket2;
    /**
     * Set only by the OK button. open() clears it before showing and returns it afterwards.
     */
    private boolean ok;

    private ReceiptSplit(java.awt.Window parent, String ticketline, TaxesLogic taxeslogic) {
        super(parent, AppLocal.getIntString("label.split"), ModalityType.APPLICATION_MODAL);
        this.ticketline = ticketline;
        this.taxeslogic = taxeslogic;
        // Zero rows lets the grid grow one row per added button, so the move buttons stack in a
        // single column.
        JPanel moves = new JPanel(new GridLayout(0, 1, 5, 5));
        JButton one = new JButton(">");
        // ">" and "<" move one unit of the selected line, ">>" and "<<" the whole line. The first
        // pair moves left to right, the second right to left.
        one.addActionListener(e -> move(lines1, ticket1, ticket2, false));
        JButton line = new JButton(">>");
        line.addActionListener(e -> move(lines1, ticket1, ticket2, true));
        JButton back = new JButton("<");
        back.addActionListener(e -> move(lines2, ticket2, ticket1, false));
        JButton backLine = new JButton("<<");
        backLine.addActionListener(e -> move(lines2, ticket2, ticket1, true));
        allButton.setVisible(false);
        allButton.addActionListener(e -> {
            // Always takes index 0, because removeLine shifts the remaining lines down; a ticket
            // of three lines is emptied in three passes, keeping their order in ticket2.
            while (ticket1.getLinesCount() > 0) {
                ticket2.addLine(ticket1.getLine(0));
                ticket1.removeLine(0);
            }
            refresh();
        });
        for (JButton b : new JButton[]{one, line, back, backLine, allButton}) {
            moves.add(b);
        }
        JPanel buttons = new JPanel();
        JButton bok = new JButton(AppLocal.getIntString("Button.OK"));
        bok.addActionListener(e -> {
            ok = true;
            dispose();
        });
        JButton cancel = new JButton(AppLocal.getIntString("Button.Cancel"));
        // Cancel only closes the dialog. Moves already made stay in both tickets, and open()
        // returns false.
        cancel.addActionListener(e -> dispose());
        buttons.add(bok);
        buttons.add(cancel);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(moves, BorderLayout.LINE_END);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(760, 480);
        setLocationRelativeTo(parent);
    }

    public static ReceiptSplit getDialog(javax.swing.JPanel parent, String ticketline, DataLogicSales dlSales,
            DataLogicCustomers dlCustomers, TaxesLogic taxeslogic) {
        // The dialog's owner is the window that contains parent, so the dialog centres on that
        // window.
        return new ReceiptSplit(SwingUtilities.getWindowAncestor(parent), ticketline, taxeslogic);
    }

    /** Offers a button that moves every line at once (whole table). */
    public void showTableButton() {
        // Hidden by the constructor. Once shown, it stays visible for later open() calls on this
        // dialog.
        allButton.setVisible(true);
    }

    /** Split: ticket2 receives what is paid now. True when confirmed with lines in ticket2. */
    public boolean showDialog(TicketInfo ticket1, TicketInfo ticket2, Object ticketext) {
        // False when cancelled, and also when OK was pressed but nothing ended up in ticket2.
        return open(ticket1, null, ticket2, null) && ticket2.getLinesCount() > 0;
    }

    /** Moves items from source to target; true when confirmed. */
    public boolean showMoveItemsDialog(TicketInfo source, String sourceName, TicketInfo target, String targetName) {
        return open(source, sourceName, target, targetName);
    }

    private boolean open(TicketInfo t1, String name1, TicketInfo t2, String name2) {
        ticket1 = t1;
        ticket2 = t2;
        // New views each time, so no lines from an earlier open() remain on screen.
        lines1 = new JTicketLines(ticketline);
        lines2 = new JTicketLines(ticketline);
        // Drops the previous pair of side panels before adding the new ones.
        center.removeAll();
        center.add(side(lines1, label1, name1));
        center.add(side(lines2, label2, name2));
        // Fills both views and totals before the dialog appears.
        refresh();
        ok = false;
        // The dialog is application modal, so this call blocks until dispose() runs from OK or
        // Cancel, and ok then holds the outcome.
        setVisible(true);
        return ok;
    }

    private JPanel side(JTicketLines lines, JLabel total, String name) {
        JPanel p = new JPanel(new BorderLayout());
        // The name header appears only when a name is given. showDialog passes null, so a bill
        // split shows no headers.
        if (name != null) {
            p.add(new JLabel(name), BorderLayout.NORTH);
        }
        p.add(lines, BorderLayout.CENTER);
        p.add(total, BorderLayout.SOUTH);
        return p;
    }

    /** Moves the selected line, or one unit of it, from one ticket to the other. */
    private void move(JTicketLines from, TicketInfo source, TicketInfo target, boolean wholeLine) {
        int i = from.getSelectedIndex();
        // With nothing selected the index is -1 and no move happens.
        if (i < 0) {
            return;
        }
        TicketLineInfo line = source.getLine(i);
        // A quantity of 1 or less in size always moves whole; for example 0.5 moves as one line. A
        // whole-line press moves any quantity.
        if (wholeLine || Math.abs(line.getMultiply()) <= 1.0) {
            target.addLine(line);
            source.removeLine(i);
        } else {
            // Signum keeps the sign: a quantity of 3 sends 1 and keeps 2, -3 sends -1 and keeps
            // -2, and 2.5 sends 1 and keeps 1.5.
            double unit = Math.signum(line.getMultiply());
            TicketLineInfo part = new TicketLineInfo(line);
            part.setMultiply(unit);
            TicketLineInfo rest = new TicketLineInfo(line);
            rest.setMultiply(line.getMultiply() - unit);
            // The remaining quantity keeps the line's position in the source, and the moved unit
            // goes to the end of the target.
            source.setLine(i, rest);
            target.addLine(part);
        }
        refresh();
    }

    private void refresh() {
        // Both sides are refilled after every move, so each total stays in step with its lines.
        fill(lines1, ticket1, label1);
        fill(lines2, ticket2, label2);
    }

    private void fill(JTicketLines lines, TicketInfo ticket, JLabel total) {
        // The view is rebuilt from scratch from the ticket's current lines.
        lines.clearTicketLines();
        for (int i = 0; i < ticket.getLinesCount(); i++) {
            lines.addTicketLine(ticket.getLine(i));
        }
        try {
            // Taxes are recomputed before printTotal, so the total reflects the lines the ticket
            // holds now.
            taxeslogic.calculateTaxes(ticket);
            total.setText(ticket.printTotal());
        } catch (Exception e) {
            // Any exception from the tax calculation or the total leaves the label blank instead
            // of showing an old figure.
            total.setText(null);
        }
    }
}
