/*
 * Shows a scrollable grid of call buttons, one per entry added through addButton, each coloured by
 * its status and optionally stamped with an elapsed time in m:ss form. The constructor fixes the
 * layout and wraps a flow panel in a vertical-only scroll pane; addButton appends buttons to that
 * panel, and getButtons hands them back in the order they were added. The time limit given at
 * construction is the threshold above which a timed button turns red.
 */
package com.peltalia.pos.sales.delivery;

import com.peltalia.beans.JFlowPanel;
import com.peltalia.pos.config.LAFColors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class JCallTab extends JPanel {

	private JFlowPanel buttonPanel;
	private Date lastCallTime;
	/**
	 * Compared with the time passed to addButton, so it must use the same unit; a time equal to
	 * the limit does not yet count as over it.
	 */
	private int timeLimit = 0;

	public JCallTab(int timeLimit) {
		this.timeLimit = timeLimit;
		// Must run before the final add with BorderLayout.CENTER, since that constraint only has
		// meaning once this panel has a BorderLayout.
		initLayout();
		buttonPanel = new JFlowPanel();
		JScrollPane jScrollPaneItems = new JScrollPane(buttonPanel);
		jScrollPaneItems.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		// With horizontal scrolling off, the flow panel wraps buttons into rows; the vertical bar
		// is always shown at 35 pixels wide, so the usable width stays the same whether or not the
		// list overflows.
		jScrollPaneItems
				.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPaneItems
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		jScrollPaneItems.getVerticalScrollBar()
				.setPreferredSize(new Dimension(35, 35));
		jScrollPaneItems.setBackground(LAFColors.COLOR_PANEL);
		jScrollPaneItems.setBackground(LAFColors.COLOR_PANEL);
		jScrollPaneItems.getVerticalScrollBar().setBackground(
				LAFColors.COLOR_PANEL);
		// The thumb and track take the panel colours, and both arrow buttons are replaced by
		// zero-size buttons so only the track and thumb are visible.
		jScrollPaneItems.getVerticalScrollBar().setUI(
				new BasicScrollBarUI() {
					@Override
					protected void configureScrollBarColors() {
						this.thumbColor = LAFColors.COLOR_PANEL_LIGHT;
						this.trackColor = LAFColors.COLOR_PANEL;
					}

					@Override
					protected JButton createDecreaseButton(int orientation) {
						return createEmptyButton();
					}

					@Override
					protected JButton createIncreaseButton(int orientation) {
						return createEmptyButton();
					}

					private JButton createEmptyButton() {
						JButton jbutton = new JButton();
						jbutton.setPreferredSize(new Dimension(0, 0));
						jbutton.setMinimumSize(new Dimension(0, 0));
						jbutton.setMaximumSize(new Dimension(0, 0));
						return jbutton;
					}
				});
		buttonPanel.setBackground(LAFColors.COLOR_PANEL);
		add(jScrollPaneItems, BorderLayout.CENTER);
	}

	@Override
	public void setEnabled(boolean enabled) {

		// Passes the flag to the inner button panel as well as to this panel.
		buttonPanel.setEnabled(enabled);
		super.setEnabled(enabled);
	}

	public void addButton(String text, ActionListener al, String id,
			String name, Integer status, long time, boolean showTime) {
		final JButton button = new JButton();
		JLabel timeLabel = new JLabel();
		button.applyComponentOrientation(getComponentOrientation());
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setText(text);
		button.setFocusPainted(false);
		button.setFocusable(false);
		button.setRequestFocusEnabled(false);
		button.setPreferredSize(new Dimension(170, 60));
		button.setMaximumSize(new Dimension(170, 60));
		button.setForeground(LAFColors.COLOR_BUTTON_TEXT);
		button.addActionListener(al);
		button.setToolTipText(name);
		button.setName(id);
		// Status 0, 1 and 2 pick the call, pending and ready colours; any other value counts as
		// delivered. A null status fails when the switch unboxes it.
		switch (status) {
		case 0:
			button.setBackground(LAFColors.COLOR_BUTTON_CALL);
			break;
		case 1:
			button.setBackground(LAFColors.COLOR_BUTTON_CALL_PENDING);
			break;
		case 2:
			button.setBackground(LAFColors.COLOR_BUTTON_CALL_READY);
			break;
		default:
			button.setBackground(LAFColors.COLOR_BUTTON_CALL_DELIVERED);
			break;
		}
		timeLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		// The label copies the button's sizes and aligns right and top, so the time sits in the
		// button's top-right corner on a black background.
		timeLabel.setMinimumSize(button.getMinimumSize());
		timeLabel.setPreferredSize(button.getPreferredSize());
		timeLabel.setMaximumSize(button.getMaximumSize());
		timeLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		timeLabel.setVerticalAlignment(SwingConstants.TOP);
		timeLabel.setForeground(Color.white);
		if (showTime) {
			// Being over the limit overrides the status colour. Example: time 125 with limit 120
			// turns red and shows "2:05", since 125 / 60 = 2 and 125 % 60 = 5, padded to two
			// digits.
			if (time > timeLimit) {
				button.setBackground(LAFColors.COLOR_BUTTON_TABLE_RED);
			}
			long minutes = time / 60;
			long seconds = time % (60);

			timeLabel.setText("<html><font bgcolor=black>"
					+ String.format("%d:%02d", minutes, seconds));
		}
		button.add(timeLabel, BorderLayout.CENTER);
		buttonPanel.add(button);
	}

	public Component[] getButtons() {

		// The buttons come back in insertion order, each named with the id given to addButton.
		return (Component[])buttonPanel.getComponents();
	}

	private void initLayout() {
		setBackground(LAFColors.COLOR_PANEL);
		this.setLayout(new BorderLayout());
	}

}
