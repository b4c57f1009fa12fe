/*
 * Chooses between a desktop and a compact sales screen and builds the compact one. isCompact reads
 * the "sales.orientation" setting. apply moves the given panels into one column, and DesktopLayout
 * records panels beforehand so restore() can return each child to its old panel, constraints,
 * preferred size and label alignment. The record has to be taken before apply, because apply takes
 * the panels out of their desktop parents.
 */
package com.peltalia.pos.sales;

import com.peltalia.pos.forms.ProductEdition;
import com.peltalia.pos.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

/**
 * The two arrangements of the sales screen: desktop (landscape) and compact (portrait, the
 * "sales.orientation" setting, by default on the PDA edition).
 */
public final class SalesScreenLayout {

    private SalesScreenLayout() {
    }

    public static boolean isCompact() {
        // With no configuration loaded the value is null, and the edition alone decides.
        String value = StringUtils.config == null ? null : StringUtils.config.getProperty("sales.orientation");
        // Matching ignores case: "Portrait" gives true, "landscape" gives false, and any other
        // value, or none, gives true only on the PDA edition.
        return "portrait".equalsIgnoreCase(value)
                || (!"landscape".equalsIgnoreCase(value) && ProductEdition.isPda());
    }

    public static JScrollPane scroll(JPanel panel) {
        // A vertical bar appears only when needed; a horizontal bar never appears.
        JScrollPane sp = new JScrollPane(panel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setBorder(null);
        return sp;
    }

    /**
     * Stacks the screen in one column: options and scripts on top, the ticket, then the keypad
     * and the catalogue below it.
     */
    public static void apply(JPanel container, JPanel ticket, JPanel catalog, JPanel entries, JPanel options, JPanel scripts) {
        // The container's earlier children and layout are dropped first. Adding each panel below
        // also takes it out of its previous parent.
        container.removeAll();
        container.setLayout(new BorderLayout());
        JPanel top = new JPanel(new BorderLayout());
        top.add(options, BorderLayout.CENTER);
        top.add(scroll(scripts), BorderLayout.SOUTH);
        container.add(top, BorderLayout.NORTH);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(entries, BorderLayout.NORTH);
        bottom.add(catalog, BorderLayout.CENTER);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, ticket, bottom);
        // Extra height is split evenly between the ticket and the keypad-plus-catalogue area.
        split.setResizeWeight(0.5);
        container.add(split, BorderLayout.CENTER);
    }

    /**
     * Records the desktop arrangement of some panels (layout, size, children and their
     * constraints) so that restore() can put it back after a compact arrangement.
     */
    public static class DesktopLayout {

        private final List<Saved> saved = new ArrayList<>();

        /**
         * Each panel is captured at construction time, in the order given, and restore() walks
         * them in that same order.
         */
        public DesktopLayout(JPanel... panels) {
            for (JPanel p : panels) {
                saved.add(new Saved(p));
            }
        }

        public void restore() {
            for (Saved s : saved) {
                s.restore();
            }
        }
    }

    private static class Saved {

        private final JPanel panel;
        private final LayoutManager layout;
        private final Dimension size;
        private final List<Component> children = new ArrayList<>();
        private final List<Object> constraints = new ArrayList<>();
        private final List<Dimension> sizes = new ArrayList<>();
        private final List<int[]> alignments = new ArrayList<>();

        Saved(JPanel panel) {
            this.panel = panel;
            layout = panel.getLayout();
            // A preferred size is kept only when it was set explicitly. Null later hands the size
            // back to the layout's own calculation.
            size = panel.isPreferredSizeSet() ? panel.getPreferredSize() : null;
            for (Component c : panel.getComponents()) {
                children.add(c);
                // Constraints are read back only for BorderLayout (the region name) and
                // GridBagLayout. Children of any other layout are re-added with null constraints.
                constraints.add(layout instanceof BorderLayout ? ((BorderLayout) layout).getConstraints(c)
                        : layout instanceof GridBagLayout ? ((GridBagLayout) layout).getConstraints(c) : null);
                sizes.add(c.isPreferredSizeSet() ? c.getPreferredSize() : null);
                // Alignments are kept only for JLabel children, as a horizontal and vertical pair.
                // Other children hold null.
                alignments.add(c instanceof JLabel
                        ? new int[]{((JLabel) c).getHorizontalAlignment(), ((JLabel) c).getVerticalAlignment()} : null);
            }
        }

        void restore() {
            Container parent = panel.getParent();
            // Children are re-added in their recorded order, which sets their order within the
            // panel again.
            panel.removeAll();
            panel.setLayout(layout);
            panel.setPreferredSize(size);
            for (int i = 0; i < children.size(); i++) {
                Component c = children.get(i);
                // After apply the child may sit in another container, so it is detached from there
                // first.
                if (c.getParent() != null) {
                    c.getParent().remove(c);
                }
                ((JComponent) c).setPreferredSize(sizes.get(i));
                if (alignments.get(i) != null) {
                    ((JLabel) c).setHorizontalAlignment(alignments.get(i)[0]);
                    ((JLabel) c).setVerticalAlignment(alignments.get(i)[1]);
                }
                panel.add(c, constraints.get(i));
            }
            if (parent != null) {
                // The former parent is laid out again so the restored panel takes its recorded
                // size.
                parent.revalidate();
            }
        }
    }
}
