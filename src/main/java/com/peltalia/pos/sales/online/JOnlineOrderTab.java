/*
 * Builds a scrollable tab of order buttons: the constructor wraps a flow panel in a scroll pane
 * that scrolls only vertically, and each addButton call appends one fixed-size button. The
 * button's background shows the order's status and can carry an optional waiting-time label. The
 * alert threshold given to the constructor is kept in a field, and every later addButton call
 * reads it to decide whether a waiting order turns red. getButtons hands back what has been added,
 * so callers can inspect or match buttons, for example by the name set on each.
 */
package com.peltalia.pos.sales.online;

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
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

public class JOnlineOrderTab extends javax.swing.JPanel {

    /**
     * Holds every button added by addButton; it sits inside the scroll pane, so buttons wrap into
     * rows that scroll vertically.
     */
    private JFlowPanel m_jPanel;

    private Date m_dTimer;

    /**
     * Threshold compared with waitMinutes in addButton; a wait strictly greater than this value
     * colours the button red, and 0 means any positive wait does.
     */
    private int m_iAlertAfter = 0;
    
    /**
     * Creates new form JOnlineOrderTab
     */
    public JOnlineOrderTab(int seconds) {
		m_iAlertAfter = seconds;
		
        // Must run first, because it installs the BorderLayout that the scroll pane is added to
        // with the CENTER constraint at the end of the constructor.
        initComponents();
        m_jPanel = new JFlowPanel();
        JScrollPane jTableScroll = new JScrollPane(m_jPanel);
        jTableScroll.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        // Horizontal scrolling is switched off so the flow panel wraps to the visible width
        // instead of growing sideways.
        jTableScroll.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        jTableScroll.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        jTableScroll.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));
        jTableScroll.setBackground(LAFColors.COLOR_PANEL);
        

		jTableScroll.setBackground(LAFColors.COLOR_PANEL);
		jTableScroll.getVerticalScrollBar().setBackground(LAFColors.COLOR_PANEL);
    	
        // Replaces the scroll bar's look so that only a light thumb on a panel-coloured track is
        // drawn; both arrow buttons get zero size and take no space.
        jTableScroll.getVerticalScrollBar().setUI(new BasicScrollBarUI()
        {
        	@Override
			protected void configureScrollBarColors() {
				 this.thumbColor =  LAFColors.COLOR_PANEL_LIGHT;
				 this.trackColor =  LAFColors.COLOR_PANEL;
    		}
             @Override
             protected JButton createDecreaseButton(int orientation)
             {
                 return createZeroSizeButton();
             }
 
             @Override
             protected JButton createIncreaseButton(int orientation)
             {
                 return createZeroSizeButton();
             }
 
             private JButton createZeroSizeButton()
             {
                 JButton btn = new JButton();
                 btn.setPreferredSize(new Dimension(0, 0));
                 btn.setMinimumSize(new Dimension(0, 0));
                 btn.setMaximumSize(new Dimension(0, 0));
                 return btn;
             }

        });
        

        m_jPanel.setBackground(LAFColors.COLOR_PANEL);
        this.add(jTableScroll, BorderLayout.CENTER);

    }

    @Override
    public void setEnabled(boolean yes) {
        // Swing does not pass setEnabled on to child components, so the inner panel is set
        // explicitly as well.
        m_jPanel.setEnabled(yes);
        super.setEnabled(yes);
    }

    /**
     * Appends one 170 by 60 button to the panel: status picks the colour, style becomes the
     * tooltip and name becomes the component name. When waitTimer is set, the wait is shown in the
     * top right corner as hours and minutes.
     */
    public void addButton(String title, ActionListener action, String name, String style, Integer status, long waitMinutes, boolean waitTimer) {

        JButton jButton = new JButton();
        JLabel jCategoryDescription = new JLabel();
        
        jButton.applyComponentOrientation(getComponentOrientation());
        jButton.setHorizontalTextPosition(SwingConstants.CENTER);
        jButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButton.setText(title);

        jButton.setFocusPainted(false);
        jButton.setFocusable(false);
        jButton.setRequestFocusEnabled(false);
        jButton.setPreferredSize(new Dimension(170, 60));
        jButton.setMaximumSize(new Dimension(170, 60));

        jButton.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        jButton.addActionListener(action);
        jButton.setToolTipText(style);
        jButton.setName(name);

        // set color based on status 
        switch (status) {
        	case 1:
        		jButton.setBackground(LAFColors.COLOR_BUTTON_CALL);
        		break;
        	case 3:
        		jButton.setBackground(LAFColors.COLOR_BUTTON_CALL_PENDING);
        		break;
        	case 4:
        		jButton.setBackground(LAFColors.COLOR_BUTTON_CALL_ASSIGNED);
        		break;
        	case 5:
        		jButton.setBackground(LAFColors.COLOR_BUTTON_CALL_READY);
        		break;	
       		case 6:
       			jButton.setBackground(LAFColors.COLOR_BUTTON_CALL_PICKED);
       			break;
       		case 7:
       			jButton.setBackground(LAFColors.COLOR_BUTTON_CALL_DELIVERED);
       			break;       	
       		case 9:
       			jButton.setBackground(LAFColors.COLOR_BUTTON_CALL_REJECTED);
       			break;       	
        	case 8: 
        	default: 
        		jButton.setBackground(LAFColors.COLOR_BUTTON_CALL_DELIVERED);
        		break;
        }
                
        // timer label in the top right corner of the button
        jCategoryDescription.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1)); // create transparent border
        // The label copies the button's sizes so it covers the whole face, and its right and top
        // alignment place the text in the corner.
        jCategoryDescription.setMinimumSize(jButton.getMinimumSize());
        jCategoryDescription.setPreferredSize(jButton.getPreferredSize());
        jCategoryDescription.setMaximumSize(jButton.getMaximumSize());
        jCategoryDescription.setHorizontalAlignment(SwingConstants.RIGHT);
        jCategoryDescription.setVerticalAlignment(SwingConstants.TOP);
        jCategoryDescription.setForeground(Color.white);
		// The red alert overrides the status colour; e.g. with a threshold of 30, waitMinutes 125
		// turns the button red and shows 125 / 60 = 2 hours and 125 % 60 = 5 minutes as "2:05".
		if (waitTimer) {
			if (waitMinutes > m_iAlertAfter) {
				jButton.setBackground(LAFColors.COLOR_BUTTON_TABLE_RED);
			}
			long hours   = waitMinutes / 60;
			long minutes = waitMinutes % 60;
			// The HTML puts a black background behind the white text; when waitTimer is false the
			// label stays empty but is still added.
			jCategoryDescription.setText("<html><font bgcolor=black>" + String.format("%d:%02d", hours, minutes));
		}
		jButton.add(jCategoryDescription, BorderLayout.CENTER);

        // Add the button now.
        m_jPanel.add(jButton);
        
    }

    /**
     * Returns the panel's components, which are the buttons added through addButton in the order
     * they were added.
     */
    public Component[] getButtons() {
        return m_jPanel.getComponents();
    }
	
	
    private void initComponents() {

        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new java.awt.BorderLayout());
    }

}
