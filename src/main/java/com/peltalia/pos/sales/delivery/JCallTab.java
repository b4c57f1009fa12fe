/*
 * Shows a vertically scrolling flow of fixed-size call buttons. Each button is added through
 * addButton with a listener, an id stored as the component name, a tooltip, and a state code that
 * picks its background color. When time display is on, a white elapsed figure is drawn in the
 * button's top right corner, and the button turns red once that figure passes the alert threshold
 * given to the constructor. getButtons returns the buttons so callers can find one by name.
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
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Scrollable panel of call buttons, each colored by its state and
 * optionally showing the elapsed time.
 */
public class JCallTab extends JPanel {

    private JFlowPanel flowpanel;        
    private Date m_dTimer;
    /**
     * Threshold compared against addButton's min argument. A button turns red only when min is
     * strictly greater than it.
     */
    private int m_iAlertAfter = 0;

    /** Creates new form  */
    public JCallTab(int AlertAfter) {

        m_iAlertAfter = AlertAfter;

        initComponents();

        flowpanel = new JFlowPanel();

        final JScrollPane scroller = new JScrollPane(flowpanel);

        scroller.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        scroller.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Scrolling is vertical only, because the flow panel wraps buttons into rows. The bar
        // stays visible and is 35 pixels wide.
        scroller.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scroller.getVerticalScrollBar().setPreferredSize(new Dimension(35, 35));

        scroller.setBackground(LAFColors.COLOR_PANEL);

        scroller.setBackground(LAFColors.COLOR_PANEL);
        scroller.getVerticalScrollBar().setBackground(LAFColors.COLOR_PANEL);
        // The custom bar UI recolors the thumb and track and replaces both arrow buttons with
        // zero-size ones, so only the thumb remains.
        scroller.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
            @Override
            protected void configureScrollBarColors() {
                this.thumbColor = LAFColors.COLOR_PANEL_LIGHT;
                this.trackColor = LAFColors.COLOR_PANEL;
            }
            @Override
            protected JButton createDecreaseButton(int orientation) {
                return createHiddenButton();
            }     
            @Override
            protected JButton createIncreaseButton(int orientation) {
                return createHiddenButton();
            }    
            private JButton createHiddenButton() {
                JButton jbtn = new JButton();
                jbtn.setPreferredSize(new Dimension(0, 0));
                jbtn.setMinimumSize(new Dimension(0, 0));
                jbtn.setMaximumSize(new Dimension(0, 0));
                return jbtn;
            }
        });        

        flowpanel.setBackground(LAFColors.COLOR_PANEL);

        add(scroller, BorderLayout.CENTER);
    }

    @Override
    public void setEnabled(boolean value) {  
        // The value is passed on to the flow panel so the buttons inside follow the tab's enabled
        // state.
        flowpanel.setEnabled(value);
        super.setEnabled(value);
    }    

    public void addButton(String text, ActionListener listener, String id, String ss, Integer state, long min , boolean showtime) {
        final JButton btn = new JButton();
        final JLabel lbl = new JLabel();

        btn.applyComponentOrientation(this.getComponentOrientation());
        btn.setHorizontalTextPosition(SwingConstants.CENTER);
        btn.setVerticalTextPosition(SwingConstants.BOTTOM);

        btn.setText(text);

        btn.setFocusPainted(false);
        btn.setFocusable(false);
        btn.setRequestFocusEnabled(false);
        btn.setPreferredSize(new java.awt.Dimension(170,60));
        btn.setMaximumSize(new java.awt.Dimension(170,60));
        btn.setForeground(LAFColors.COLOR_BUTTON_TEXT);

        btn.addActionListener(listener);
        btn.setToolTipText(ss);
        btn.setName(id);

        // Codes 0, 1 and 2 pick the call, pending and ready colors. Any other value, such as 3 or
        // -1, shows as delivered. Because state is unboxed here, a null throws
        // NullPointerException.
        switch(state){
            case 0:
                btn.setBackground(LAFColors.COLOR_BUTTON_CALL);
                break;
            case 1:
                btn.setBackground(LAFColors.COLOR_BUTTON_CALL_PENDING);
                break;
            case 2:
                btn.setBackground(LAFColors.COLOR_BUTTON_CALL_READY);
                break;    
            default:
                btn.setBackground(LAFColors.COLOR_BUTTON_CALL_DELIVERED);
                break;               
        }

        lbl.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1)); 
        // The label takes the button's sizes so it covers the whole face, which puts its text in
        // the top right corner.
        lbl.setMinimumSize(btn.getMinimumSize());
        lbl.setPreferredSize(btn.getPreferredSize());
        lbl.setMaximumSize(btn.getMaximumSize());
        lbl.setHorizontalAlignment(SwingConstants.RIGHT);
        lbl.setVerticalAlignment(SwingConstants.NORTH);
        lbl.setForeground(Color.white);

        if(showtime) {

            // When showtime is set, the alert color replaces whatever color the state chose.
            if(min > m_iAlertAfter) {
                btn.setBackground(LAFColors.COLOR_BUTTON_TABLE_RED);
            }   

            // min is split by 60 for an m:ss display. For example, 125 gives 2 and 5, shown as
            // 2:05, and 59 shows as 0:59.
            long m = min / 60;
            long s = min % 60;

            lbl.setText("<html><font bgcolor=black>" + String.format("%d:%02d", m, s));  

        }  

        btn.add(lbl, BorderLayout.CENTER);         
        // Buttons stay in the order they were added, which is the order getButtons returns.
        flowpanel.add(btn);        
    }

    public Component[] getButtons(){
        return flowpanel.getComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        setBackground(LAFColors.COLOR_PANEL);
        setLayout(new java.awt.BorderLayout());

    }

}
