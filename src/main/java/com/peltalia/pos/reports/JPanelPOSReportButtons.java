/*
 * Builds a three-column grid of report buttons from an XML resource parsed with SAX, and each
 * button prints its report through the reports panel when pressed. The button's component name
 * carries its permission key, and setPermissions later reads it to hide the buttons the user
 * lacks. A missing resource leaves the panel empty. A parse failure is only logged, and the
 * buttons added before it stay.
 */
package com.peltalia.pos.reports;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppUser;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSystem;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.StringReader;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The report buttons of the POS reports screen, read from an XML resource (normally "POS.Reports"):
 * each {@code <button key="permission" name="label key" code="report resource"/>} prints the
 * report resource through {@link JPanelPOSReports#printPOSReport(String)}.
 */
public class JPanelPOSReportButtons extends JPanel {

    public JPanelPOSReportButtons(String sConfigKey, AppView app, DataLogicSystem dlSystem, final JPanelPOSReports reports) {
        // Zero rows fixes three columns and adds rows as needed, so seven buttons fill three rows.
        setLayout(new GridLayout(0, 3, 5, 5));
        setOpaque(false);
        String xml = dlSystem.getResourceAsXML(sConfigKey);
        if (xml == null) {
            return;
        }
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Both external entity kinds are turned off, so the parsed resource cannot pull in
            // outside content.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes a) {
                    // Elements other than button, and buttons with no code, add nothing.
                    if ("button".equals(qName) && a.getValue("code") != null) {
                        final String code = a.getValue("code");
                        // The label key falls back to the code when name is absent.
                        JButton b = new JButton(AppLocal.getIntString(a.getValue("name") == null ? code : a.getValue("name")));
                        b.setName(a.getValue("key"));
                        b.setFocusPainted(false);
                        b.setBackground(LAFColors.COLOR_BUTTON);
                        b.setForeground(LAFColors.COLOR_BUTTON_TEXT);
                        b.addActionListener(e -> reports.printPOSReport(code));
                        add(b);
                    }
                }
            });
        } catch (Exception e) {
            System.err.println(sConfigKey + ": " + e.getMessage());
        }
    }

    /** Shows only the buttons whose key the user is allowed. */
    public void setPermissions(AppUser user) {
        for (Component c : getComponents()) {
            String key = c.getName();
            // A button with no key or an empty key stays visible for every user.
            c.setVisible(key == null || key.isEmpty() || user.hasPermission(key));
        }
    }
}
