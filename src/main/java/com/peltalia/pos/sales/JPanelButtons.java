/*
 * Parses an XML configuration resource with SAX once, at construction, and routes each element
 * through ConfigHandler to a button, an event script entry or a setting. Each button runs its
 * script through the owning JPanelTicket's evalScriptAndRefresh. Events and settings are kept here
 * and also copied into static maps on StringUtils, so other code sees the last configuration
 * parsed. setPermissions only has an effect once parsing has added the buttons.
 */
package com.peltalia.pos.sales;

import com.peltalia.pos.config.LAFColors;
import com.peltalia.pos.forms.AppLocal;
import com.peltalia.pos.forms.AppUser;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.forms.DataLogicSystem;
import com.peltalia.pos.util.StringUtils;

import java.awt.FlowLayout;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The configurable part of the sales screen, read from an XML resource (normally
 * "Ticket.Buttons"): {@code <button key="perm" name="label" image="resource" mnemonic="F9"
 * code="script resource"/>} adds a button that runs the script, {@code <event key="ticket.x"
 * code="script resource"/>} names the script of an event, and any other {@code <name value="v"/>}
 * is a setting.
 */
public class JPanelButtons extends JPanel {

    /**
     * Settings from elements that carry a value attribute; a repeated element name keeps the last
     * value.
     */
    private final Properties props = new Properties();
    /**
     * Event key to script resource name; a repeated key keeps the last entry.
     */
    private final Map<String, String> events = new HashMap<>();
    private final JPanelTicket panelticket;
    private final DataLogicSystem dlSystem;

    public JPanelButtons(String sConfigKey, JPanelTicket panelticket, AppView app) {
        this.panelticket = panelticket;
        dlSystem = (DataLogicSystem) app.getBean("com.peltalia.pos.forms.DataLogicSystem");
        setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
        setBackground(LAFColors.COLOR_PANEL);
        // Null when the resource is absent, which leaves the panel with no buttons, settings or
        // events.
        String xml = dlSystem.getResourceAsXML(sConfigKey);
        if (xml != null) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // External entity references in the configuration are not loaded by the parser.
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.newSAXParser().parse(new InputSource(new StringReader(xml)), new ConfigHandler());
            } catch (Exception e) {
                // A parse error is only printed. Buttons, events and settings from elements before
                // the error stay in place.
                System.err.println(sConfigKey + ": " + e.getMessage());
            }
        }
    }

    public String getProperty(String key) {
        return props.getProperty(key);
    }

    /**
     * Returns defaultvalue only when the key is absent.
     */
    public String getProperty(String key, String defaultvalue) {
        return props.getProperty(key, defaultvalue);
    }

    /** The script resource configured for the event, or null. */
    public String getEvent(String key) {
        return events.get(key);
    }

    /** Shows only the buttons whose key the user is allowed. */
    public void setPermissions(AppUser user) {
        for (java.awt.Component c : getComponents()) {
            // Every child comes from addButton, so the cast holds. A button with no key stays
            // visible to every user.
            String key = ((JButton) c).getName();
            c.setVisible(key == null || key.isEmpty() || user.hasPermission(key));
        }
    }

    private void addButton(Attributes a) {
        // A missing code attribute still creates the button; evalScriptAndRefresh then shows a
        // warning instead of running anything.
        final String code = a.getValue("code");
        JButton b = new JButton();
        // The permission key is stored as the component name, where setPermissions reads it.
        b.setName(a.getValue("key"));
        b.setFocusPainted(false);
        // Clicking does not take keyboard focus away from the ticket panel.
        b.setFocusable(false);
        b.setRequestFocusEnabled(false);
        b.setBackground(LAFColors.COLOR_BUTTON);
        b.setForeground(LAFColors.COLOR_BUTTON_TEXT);
        if (a.getValue("name") != null) {
            // The name attribute is a localisation key, not the literal label.
            b.setText(AppLocal.getIntString(a.getValue("name")));
        }
        String image = a.getValue("image");
        if (image != null) {
            // A database image resource is tried first, then a classpath resource; if neither
            // exists, the button has no icon.
            BufferedImage img = dlSystem.getResourceAsImage(image);
            if (img != null) {
                b.setIcon(new ImageIcon(img));
            } else if (getClass().getResource(image) != null) {
                b.setIcon(new ImageIcon(getClass().getResource(image)));
            }
        }
        if (a.getValue("mnemonic") != null) {
            // An unparseable mnemonic gives null and no mnemonic is set. The ticket panel's F9-F12
            // keys click the first button whose mnemonic matches.
            KeyStroke ks = KeyStroke.getKeyStroke(a.getValue("mnemonic"));
            if (ks != null) {
                b.setMnemonic(ks.getKeyCode());
            }
        }
        b.addActionListener(e -> panelticket.evalScriptAndRefresh(code));
        // Buttons are added in document order.
        add(b);
    }

    private class ConfigHandler extends DefaultHandler {

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            if ("button".equals(qName)) {
                addButton(attributes);
            } else if ("event".equals(qName)) {
                // An event without both key and code is ignored.
                if (attributes.getValue("key") != null && attributes.getValue("code") != null) {
                    events.put(attributes.getValue("key"), attributes.getValue("code"));
                    // The online-order board runs its events from the same configuration.
                    StringUtils.ticketEvents.put(attributes.getValue("key"), attributes.getValue("code"));
                }
            } else if (attributes.getValue("value") != null) {
                props.setProperty(qName, attributes.getValue("value"));
                // The order parsers read settings such as taxcategoryid from here.
                StringUtils.props.setProperty(qName, attributes.getValue("value"));
            }
        }
    }
}
