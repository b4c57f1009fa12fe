/*
 * Shows a modal Swing window that lists sales items with their portion counts and availability for
 * the view's inventory location, lets permitted staff change an item's availability or count, and
 * builds a production and waste report. show creates an instance and calls showDialog, which
 * builds the content and loads items through reload. Typing in the search box filters the cached
 * item list through refreshList. Each action button goes through applyChange, which asks for
 * portions and a reason where needed, calls ItemAvailability.change and then reloads. The report
 * folds history rows into a running balance per item and fills two read-only tables.
 */
package com.peltalia.pos.sales;

import com.peltalia.basic.BasicException;
import com.peltalia.beans.JNumberDialog;
import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppUser;
import com.peltalia.pos.forms.AppView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * Has a private constructor, so show is the only way in; each call gets a fresh instance and fresh
 * cached state.
 */
public final class ItemAvailabilityDialog {

    /**
     * Built from the view's session; it supplies the item list, the changes, the history and the
     * opening quantities.
     */
    private final ItemAvailability itemAvailability;
    /**
     * Captured once at construction and passed to every load, change and report call for the life
     * of the window.
     */
    private final String inventoryLocation;
    private final AppUser user;
    private final Component parent;

    private final JTextField searchField = new JTextField(16);
    private final DefaultListModel<ItemAvailability.Item> listModel = new DefaultListModel<>();
    private final JList<ItemAvailability.Item> itemList = new JList<>(listModel);
    /**
     * Null until the first reload succeeds; refreshList returns early while it is null, so early
     * document events do nothing.
     */
    private List<ItemAvailability.Item> items;
    /**
     * Reports how many cached items the search leaves visible, or why the list is empty.
     */
    private final JLabel statusLabel = createLabel("");

    /**
     * Reads the session, location and user from the view once; later actions use these stored
     * values rather than asking the view again.
     */
    private ItemAvailabilityDialog(Component parent, AppView view) {
        this.parent = parent;
        itemAvailability = new ItemAvailability(view.getSession());
        inventoryLocation = view.getInventoryLocation();
        user = view.getAppUserView().getUser();
    }

    /**
     * If building the window or loading the items fails with a BasicException, a warning is shown
     * and the window never opens.
     */
    public static void show(Component parent, AppView view) {
        ItemAvailabilityDialog dialog = new ItemAvailabilityDialog(parent, view);
        try {
            dialog.showDialog();
        } catch (BasicException ex) {
            dialog.showError(ex.getMessage());
        }
    }

    /**
     * setVisible blocks until the modal window closes. The finally block disposes it even when
     * building the content throws, so a window whose first load failed does not linger. The size
     * is at least 640 wide and at most the screen width minus 40; the height is at most the screen
     * height minus 80. Example: on a 1024x768 screen a packed size of 500x900 becomes 640x688.
     */
    private void showDialog() throws BasicException {
        JDialog dialog = new JDialog(
                SwingUtilities.getWindowAncestor(parent),
                "Item Availability",
                Dialog.ModalityType.APPLICATION_MODAL);
        try {
            // createContentPanel runs the first reload, so a load failure is thrown here, before
            // the window is sized or shown.
            dialog.setContentPane(createContentPanel(dialog::dispose));
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // Escape closes the window in the same way as the Close button.
            dialog.getRootPane().registerKeyboardAction(
                    e -> dialog.dispose(),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                    JComponent.WHEN_IN_FOCUSED_WINDOW);
            Dimension parentSize = parent.getGraphicsConfiguration().getBounds().getSize();
            dialog.pack();
            dialog.setSize(
                    Math.min(Math.max(640, dialog.getWidth()), parentSize.width - 40),
                    Math.min(dialog.getHeight(), parentSize.height - 80));
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
        } finally {
            dialog.dispose();
        }
    }

    /**
     * Lays out the header, the list and the lower controls. Permission checks decide which buttons
     * exist. The items are loaded last, after every listener is attached. The close Runnable is
     * only run by the Close button.
     */
    private JPanel createContentPanel(Runnable close) throws BasicException {
        JPanel content = createPanel(new BorderLayout(0, 8));
        content.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

        JPanel header = createPanel(new BorderLayout(0, 8));
        header.add(createLabel("Item Availability"), BorderLayout.NORTH);
        JPanel search = createPanel(new BorderLayout(8, 0));
        JLabel findLabel = createLabel("Find item");
        findLabel.setLabelFor(searchField);
        search.add(findLabel, BorderLayout.WEST);
        search.add(searchField, BorderLayout.CENTER);
        // Clearing the text fires the document listener, which refreshes the list.
        search.add(createButton("Clear search", () -> searchField.setText("")), BorderLayout.EAST);
        header.add(search, BorderLayout.CENTER);
        header.add(statusLabel, BorderLayout.SOUTH);
        content.add(header, BorderLayout.NORTH);

        itemList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        itemList.setVisibleRowCount(10);
        itemList.setBackground(LAFColors.COLOR_PANEL_LIGHT);
        itemList.setCellRenderer(new ItemRow());
        itemList.getAccessibleContext().setAccessibleName("Item availability list");
        // Each edit re-filters the cached items at once, without going back to the database.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                refreshList();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                refreshList();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                refreshList();
            }
        });
        content.add(new JScrollPane(itemList), BorderLayout.CENTER);

        JPanel lower = createPanel(new BorderLayout(0, 8));
        // Without this permission there is no action panel at all, so none of its selection
        // listener or button state applies.
        if (user.hasPermission("sales.ManageItemAvailability")) {
            // The content panel is passed as the parent for the prompts that the actions open.
            lower.add(createActionPanel(content), BorderLayout.CENTER);
        }
        JPanel bottom = createPanel(new BorderLayout(8, 0));
        bottom.add(createButton("Refresh", () -> {
            try {
                reload();
            } catch (BasicException ex) {
                showError(ex.getMessage());
            }
        }), BorderLayout.WEST);
        if (user.hasPermission("sales.ViewProductionWaste")) {
            bottom.add(createButton("Production and Waste", () -> showProductionReport(content)), BorderLayout.CENTER);
        }
        bottom.add(createButton("Close", close), BorderLayout.EAST);
        lower.add(bottom, BorderLayout.SOUTH);
        content.add(lower, BorderLayout.SOUTH);

        // The first load selects row 0, which fires the action panel's selection listener, so the
        // button states match the first item.
        reload();
        return content;
    }

    /**
     * updateState addresses the buttons by array index, so reordering the array changes which
     * button each rule enables. Start batch needs a selected item with no portions left. Add
     * portions and Adjust count need a tracked item. Record waste needs a tracked item with
     * portions left. Stop tracking needs a tracked item with none left. Example: a tracked item
     * with 3 portions enables Add portions, Record waste and Adjust count, and disables Start
     * batch and Stop tracking.
     */
    private JPanel createActionPanel(Component parent) {
        JPanel panel = createPanel(new GridLayout(2, 3, 5, 5));
        // Toggles the state: it sends "Available" when the item is marked sold out, otherwise
        // "Sold out". applyChange asks for no number for either of these.
        JButton soldOut = createButton("Mark sold out", () -> {
            ItemAvailability.Item selected = itemList.getSelectedValue();
            if (selected != null) {
                applyChange(parent, selected, selected.soldOut ? "Available" : "Sold out");
            }
        });
        JButton[] actionButtons = {
                soldOut,
                createButton("Start batch", () -> performAction(parent, "Start batch")),
                createButton("Add portions", () -> performAction(parent, "Add portions")),
                createButton("Record waste", () -> performAction(parent, "Waste")),
                createButton("Adjust count", () -> performAction(parent, "Adjust count")),
                createButton("Stop tracking", () -> performAction(parent, "Stop tracking"))
        };
        for (JButton button : actionButtons) {
            panel.add(button);
        }
        Runnable updateState = () -> {
            ItemAvailability.Item selected = itemList.getSelectedValue();
            boolean selectedTracked = selected != null && selected.tracked;
            boolean hasRemaining = selected != null && selected.portions > 0;
            soldOut.setEnabled(selected != null);
            soldOut.setText(selected != null && selected.soldOut ? "Mark available" : "Mark sold out");
            actionButtons[1].setEnabled(selected != null && !hasRemaining);
            actionButtons[2].setEnabled(selectedTracked);
            actionButtons[3].setEnabled(selectedTracked && hasRemaining);
            actionButtons[4].setEnabled(selectedTracked);
            actionButtons[5].setEnabled(selectedTracked && !hasRemaining);
        };
        // Also fires when refreshList rebuilds the list and restores the selection, so the buttons
        // follow each reload.
        itemList.addListSelectionListener(e -> updateState.run());
        updateState.run();
        return panel;
    }

    /**
     * If items throws, the cached list and the view keep their earlier contents.
     */
    private void reload() throws BasicException {
        items = itemAvailability.items(inventoryLocation);
        refreshList();
    }

    /**
     * Filters by a case-insensitive substring match on the name; an empty filter matches every
     * item. Example: 12 items and a filter that keeps 3 give "3 of 12 items".
     */
    private void refreshList() {
        if (items == null) {
            return;
        }
        // Taken before clear, because clearing the model drops the selection.
        ItemAvailability.Item selected = itemList.getSelectedValue();
        String filter = searchField.getText().trim().toLowerCase(Locale.ROOT);
        listModel.clear();
        for (ItemAvailability.Item item : items) {
            if (item.name.toLowerCase(Locale.ROOT).contains(filter)) {
                listModel.addElement(item);
                // Matches by id rather than by object, because a reload returns new Item objects
                // for the same items.
                if (selected != null && item.id.equals(selected.id)) {
                    itemList.setSelectedValue(item, true);
                }
            }
        }
        // Falls back to the first row when the earlier selection was filtered out or there was
        // none.
        if (itemList.isSelectionEmpty() && !listModel.isEmpty()) {
            itemList.setSelectedIndex(0);
        }
        statusLabel.setText(items.isEmpty()
                ? "No items in the sales catalog"
                : listModel.isEmpty()
                ? "No items match your search"
                : listModel.size() + " of " + items.size() + " items");
    }

    /**
     * Does nothing when no item is selected.
     */
    private void performAction(Component parent, String action) {
        ItemAvailability.Item selected = itemList.getSelectedValue();
        if (selected != null) {
            applyChange(parent, selected, action);
        }
    }

    /**
     * Asks for a number only for Adjust count, Waste, Start batch and Add portions; other actions
     * send 0.0 portions and an empty reason. Cancelling any prompt returns without a change.
     * Adjust count starts the prompt at the current portions, and the others start empty. After a
     * change succeeds, the reload keeps the same item selected by its id.
     */
    private void applyChange(Component parent, ItemAvailability.Item item, String action) {
        try {
            boolean adjustment = "Adjust count".equals(action);
            boolean waste = "Waste".equals(action);
            double portions = 0.0;
            String reason = "";
            if (adjustment || waste || "Start batch".equals(action) || "Add portions".equals(action)) {
                Double entered = JNumberDialog.showEditNumber(parent,
                        waste ? "Record waste" : action,
                        "Enter portions",
                        adjustment ? item.portions : null);
                if (entered == null) {
                    return;
                }
                portions = entered;
                // Only waste and adjustment need a reason, and both are asked for after the
                // number.
                if (waste || adjustment) {
                    reason = askReason(parent, waste);
                    if (reason == null) {
                        return;
                    }
                }
            }
            // A failure here skips the reload, so the list keeps showing the state from before the
            // change.
            itemAvailability.change(user, inventoryLocation, item.id, action, portions, reason);
            reload();
        } catch (BasicException ex) {
            showError(ex.getMessage());
        }
    }

    /**
     * Returns null on Cancel or on closing the prompt. Otherwise it joins the chosen reason and
     * the trimmed note with " - ". Example: Spoilage with the note "dropped tray" gives "Spoilage
     * - dropped tray"; an empty note gives just "Spoilage".
     */
    private String askReason(Component parent, boolean waste) {
        JComboBox<String> reasons = new JComboBox<>(waste
                ? new String[]{"Spoilage", "Overproduction", "Damaged", "Other"}
                : new String[]{"Count correction", "Opening count correction", "Other"});
        JTextField note = new JTextField(18);
        int answer = JOptionPane.showConfirmDialog(parent,
                new Object[]{"Reason", reasons, "Additional note (optional)", note},
                waste ? "Record waste" : "Adjust count",
                JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.OK_OPTION) {
            return null;
        }
        String extra = note.getText().trim();
        return reasons.getSelectedItem() + (extra.isEmpty() ? "" : " - " + extra);
    }

    private static JPanel createPanel(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setBackground(LAFColors.COLOR_PANEL);
        return panel;
    }

    /**
     * Turning off HTML makes text such as an item name that starts with an html tag show as typed
     * rather than be rendered.
     */
    private static JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.putClientProperty("html.disable", Boolean.TRUE);
        label.setForeground(LAFColors.COLOR_LABEL);
        return label;
    }

    /**
     * Wraps a Runnable so the callers need not deal with the ActionEvent.
     */
    private static JButton createButton(String text, Runnable action) {
        JButton button = new JButton(text);
        button.setBackground(LAFColors.COLOR_BUTTON);
        button.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        button.addActionListener(e -> action.run());
        return button;
    }

    /**
     * One panel is stamped for every row. Each call sets all the text and colours and returns the
     * same panel, so nothing from an earlier row can carry over.
     */
    private static final class ItemRow extends JPanel implements ListCellRenderer<ItemAvailability.Item> {

        private final JLabel name = createLabel("");
        private final JLabel quantity = createLabel("");
        private final JLabel status = createLabel("");

        ItemRow() {
            super(new BorderLayout(12, 0));
            setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
            status.setHorizontalAlignment(SwingConstants.CENTER);
            status.setOpaque(true);
            status.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
            JPanel details = new JPanel(new BorderLayout(12, 0));
            details.setOpaque(false);
            details.add(quantity, BorderLayout.CENTER);
            details.add(status, BorderLayout.EAST);
            add(name, BorderLayout.CENTER);
            add(details, BorderLayout.EAST);
        }

        @Override
        public Component getListCellRendererComponent(
                JList<? extends ItemAvailability.Item> list,
                ItemAvailability.Item value,
                int index,
                boolean selected,
                boolean focused) {
            setBackground(selected ? LAFColors.COLOR_BUTTON : LAFColors.COLOR_PANEL_LIGHT);
            Color foreground = selected ? LAFColors.COLOR_BUTTON_TEXT : LAFColors.COLOR_LABEL;
            name.setForeground(foreground);
            quantity.setForeground(foreground);
            name.setText(value.name);
            // Untracked items show a note instead of a count.
            quantity.setText(value.tracked ? formatQuantity(value.portions) + " left" : "Quantity tracking off");
            // The text tells a staff-set sold out apart from unavailable(); the red or green
            // background follows unavailable() alone.
            status.setText(value.soldOut ? "Sold out (staff)" : value.unavailable() ? "Sold out" : "Available");
            status.setBackground(value.unavailable() ? new Color(138, 43, 40) : new Color(30, 99, 61));
            status.setForeground(Color.WHITE);
            return this;
        }
    }

    /**
     * The combo box shows the label through toString. startOf and endOf give the first and last
     * day of the bucket that holds a date.
     */
    private enum ReportGrouping {
        DAY("Day"),
        WEEK("Week (Monday to Sunday)"),
        MONTH("Month");

        private final String label;

        ReportGrouping(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        /**
         * Example: a Thursday maps back to the Monday three days before; under MONTH any day maps
         * to the 1st.
         */
        LocalDate startOf(LocalDate date) {
            switch (this) {
                case WEEK:
                    return date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
                case MONTH:
                    return date.withDayOfMonth(1);
                default:
                    return date;
            }
        }

        /**
         * Expects a value from startOf. WEEK adds 6 days to reach Sunday, and MONTH runs to the
         * last day, 28 to 31 days in.
         */
        LocalDate endOf(LocalDate start) {
            switch (this) {
                case WEEK:
                    return start.plusDays(6);
                case MONTH:
                    return start.with(TemporalAdjusters.lastDayOfMonth());
                default:
                    return start;
            }
        }
    }

    /**
     * By default the range covers the 28 days before today up to today. Hidden rows still move the
     * running balance, so each period's Opening and Remaining reflect all activity, not just the
     * rows that match the filters.
     */
    private void showProductionReport(Component parent) {
        LocalDate today = LocalDate.now();
        JTextField from = new JTextField(today.minusDays(28).toString(), 10);
        JTextField through = new JTextField(today.toString(), 10);
        JComboBox<ReportGrouping> grouping = new JComboBox<>(ReportGrouping.values());
        JComboBox<String> weekday = new JComboBox<>();
        weekday.addItem("All days");
        for (DayOfWeek day : DayOfWeek.values()) {
            // The model indexes follow DayOfWeek order, so index 1 is Monday and index 7 is
            // Sunday, the same as getValue; index 0 means every day.
            weekday.addItem(day.getDisplayName(TextStyle.FULL, Locale.getDefault()));
        }
        // DAY is the first grouping and starts selected, so the weekday box starts enabled.
        grouping.addActionListener(e -> weekday.setEnabled(grouping.getSelectedItem() == ReportGrouping.DAY));
        JTextField itemFilter = new JTextField(12);
        int answer = JOptionPane.showConfirmDialog(parent,
                new Object[]{
                    new JLabel("From (YYYY-MM-DD)"), from,
                    new JLabel("Through (YYYY-MM-DD)"), through,
                    new JLabel("Item name (optional)"), itemFilter,
                    new JLabel("Group by"), grouping,
                    new JLabel("Weekday (daily totals)"), weekday
                },
                "Production and Waste",
                JOptionPane.OK_CANCEL_OPTION);
        if (answer != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            LocalDate startDate = LocalDate.parse(from.getText().trim());
            LocalDate endDate = LocalDate.parse(through.getText().trim());
            // This goes to the same catch as a parse error, so both show the one message about the
            // date format.
            if (endDate.isBefore(startDate)) {
                throw new IllegalArgumentException();
            }
            // The columns, as the activity table shows them, are time, item id, name, action,
            // portions, stock change, staff and note. The inventory map starts at the opening
            // quantities on startDate and is updated row by row, in the order history returns.
            List<Object[]> rows = itemAvailability.history(user, inventoryLocation, startDate, endDate);
            Map<String, Double> inventory = itemAvailability.openingQuantities(user, inventoryLocation, startDate);
            String filter = itemFilter.getText().trim().toLowerCase(Locale.ROOT);
            ReportGrouping group = (ReportGrouping) grouping.getSelectedItem();
            // For Week or Month grouping the weekday choice is ignored.
            int selectedWeekday = group == ReportGrouping.DAY ? weekday.getSelectedIndex() : 0;

            DefaultTableModel periodModel = createTableModel("Period", "Item", "Opening",
                    "Prepared", "KOT", "Direct", "Billed", "Waste", "Adjustment", "Remaining");
            DefaultTableModel activityModel = createTableModel("Time", "Item", "Action",
                    "Portions", "Stock change", "Staff", "Note");
            // Keys are the bucket start date, then the item id. ISO dates sort as strings in date
            // order, so the rows come out by period and then by item id.
            Map<String, Object[]> periods = new TreeMap<>();

            for (Object[] row : rows) {
                LocalDate eventDate = ((Timestamp) row[0]).toLocalDateTime().toLocalDate();
                String itemId = (String) row[1];
                String itemName = (String) row[2];
                // The running balance is kept for every row, including those hidden by the filters.
                double opening = inventory.getOrDefault(itemId, 0.0);
                double remaining = opening + (Double) row[5];
                inventory.put(itemId, remaining);

                if (!itemName.toLowerCase(Locale.ROOT).contains(filter)
                        || selectedWeekday > 0 && eventDate.getDayOfWeek().getValue() != selectedWeekday) {
                    continue;
                }
                String action = (String) row[3];
                int column;
                // Actions outside this list, such as Sold out or Stop tracking, are not added to
                // any total but still appear on the Activity tab.
                switch (action) {
                    case "Start batch":
                    case "Add portions":
                        column = 3;
                        break;
                    case "KOT":
                        column = 4;
                        break;
                    case "Direct sale":
                        column = 5;
                        break;
                    case "Billed":
                        column = 6;
                        break;
                    case "Waste":
                        column = 7;
                        break;
                    case "Adjust count":
                        column = 8;
                        break;
                    default:
                        column = -1;
                }
                if (column >= 0) {
                    LocalDate bucketStart = group.startOf(eventDate);
                    LocalDate bucketEnd = group.endOf(bucketStart);
                    // The label is clipped to the report range, but the key is not. Example: Month
                    // grouping with a range that starts mid-month labels that bucket from the
                    // range's first day.
                    LocalDate visibleStart = bucketStart.isBefore(startDate) ? startDate : bucketStart;
                    LocalDate visibleEnd = bucketEnd.isAfter(endDate) ? endDate : bucketEnd;
                    String period = visibleStart.equals(visibleEnd)
                            ? visibleStart.toString()
                            : visibleStart + " to " + visibleEnd;
                    // The first row in a bucket fixes its label, its name and its Opening, which
                    // is the balance before that row. Later rows only add to the totals.
                    Object[] summary = periods.computeIfAbsent(bucketStart + "/" + itemId, key -> new Object[]{
                        period, itemName, opening, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, remaining});
                    // Adjustments are totalled by stock change, all other actions by portions.
                    summary[column] = (Double) summary[column] + (Double) row[column == 8 ? 5 : 4];
                    // Remaining becomes the balance after the latest row in the bucket.
                    summary[9] = remaining;
                }
                // Added for every row that passes the filters, whether or not it counts toward a
                // period total.
                activityModel.addRow(new Object[]{row[0], row[2], action, row[4], row[5], row[6], row[7]});
            }
            periods.values().forEach(periodModel::addRow);

            JTabbedPane content = new JTabbedPane();
            content.add("Period totals", createTable(periodModel));
            content.add("Activity", createTable(activityModel));
            // Uses the dialog's parent width, not the report's parent argument: that width minus
            // 90, kept between 300 and 740.
            content.setPreferredSize(new Dimension(
                    Math.min(740, Math.max(300, this.parent.getWidth() - 90)), 350));
            JOptionPane.showMessageDialog(parent, content,
                    "Production and Waste", JOptionPane.PLAIN_MESSAGE);
        } catch (DateTimeException | IllegalArgumentException ex) {
            // Covers parse failures and an end date earlier than the start date.
            showError("Enter a valid date range in YYYY-MM-DD format.");
        } catch (BasicException ex) {
            showError(ex.getMessage());
        }
    }

    /**
     * Makes every cell read-only, so the report is for viewing only.
     */
    private static DefaultTableModel createTableModel(String... columns) {
        return new DefaultTableModel(columns, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    /**
     * Rows are at least the font height plus 4. Auto-resize is off, so columns keep their widths
     * and scroll sideways. Tables whose first column is Period get a wider first column for "from
     * to through" labels.
     */
    private static JScrollPane createTable(DefaultTableModel model) {
        JTable table = new JTable(model);
        table.setRowHeight(Math.max(table.getRowHeight(),
                table.getFontMetrics(table.getFont()).getHeight() + 4));
        table.setAutoCreateRowSorter(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        if ("Period".equals(model.getColumnName(0))) {
            table.getColumnModel().getColumn(0).setPreferredWidth(185);
        }
        return new JScrollPane(table);
    }

    /**
     * toPlainString avoids exponent form after stripping zeros. Examples: 2.50 gives "2.5", 3.0
     * gives "3", and 10.0 gives "10" rather than "1E+1".
     */
    private static String formatQuantity(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Always uses the window's original parent, whichever prompt was open when the error happened.
     */
    private void showError(String message) {
        JOptionPane.showMessageDialog(parent, message, "Item Availability", JOptionPane.WARNING_MESSAGE);
    }
}
