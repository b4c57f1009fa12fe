/*
 * Turns printer-template XML into device calls as a SAX handler. printTicket parses the string
 * with this object receiving the events; startElement opens a ticket, display or label and records
 * it in m_iOutput, and nested elements such as line, text, barcode, image and hex act only when
 * that output accepts them. Character data is used when its element ends, and the end of ticket,
 * display or label finishes the device work and resets the output. In format mode no device is
 * touched: ticket lines, barcodes and textimages become text lines in a buffer that each
 * printTicket call resets.
 */
package com.peltalia.pos.printer;

import com.peltalia.pos.forms.DataLogicSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Prints the XML that a printer template gives after Velocity. Inside {@code <output>}:
 * {@code <ticket printer="1">} with {@code <line size="0..3">}, {@code <text align="left|right|center"
 * length="n" bold="true" underline="true">}, {@code <image>RESOURCE</image>},
 * {@code <barcode type="EAN13|CODE128" position="bottom|none" width="n">},
 * {@code <font name="" size=""/>}, {@code <estimate product="" units=""/>}, {@code <hex>1B70</hex>},
 * {@code <textimage font="" size="" bold="" width="dots" align="">} (text the printer cannot print,
 * such as Arabic, sent as an image);
 * {@code <display>} with two {@code <line>}s; {@code <label copies="n">} with {@code <text>} and
 * {@code <barcode>}; {@code <opendrawer printer="1"/>} and {@code <buzzer printer="1"/>}.
 * Built with format true it prints nothing and keeps the tickets' text instead.
 */
public class TicketParser extends DefaultHandler {

    /**
     * Values of m_iOutput: which top-level block is open, so nested elements know where their
     * output goes.
     */
    private static final int OUT_NONE = 0;
    private static final int OUT_TICKET = 1;
    private static final int OUT_DISPLAY = 2;
    private static final int OUT_LABEL = 3;

    private final DeviceTicket m_device;
    private final DataLogicSystem m_system;
    private final boolean m_bFormat;

    private int m_iOutput;
    private DevicePrinter m_printer;
    private LabelPrinter m_label;
    private int m_iCopies;
    /**
     * Character data since the last element start or end; both clear it, so only text directly
     * inside a leaf element such as text or hex reaches endElement.
     */
    private final StringBuilder m_sChars = new StringBuilder();
    /**
     * Created per line element and null between lines, which is how text outside a line is
     * dropped.
     */
    private StringBuilder m_sLine;
    private String m_sVisor1;
    private String m_sVisor2;
    private String m_sAlign;
    private int m_iLength;
    private int m_iStyle;
    /**
     * A copy of the latest start tag's attributes, read by endElement for barcode; the copy is
     * needed because SAX may reuse the Attributes object after startElement returns.
     */
    private Attributes m_attrs;
    private TicketTextImageContext m_textimage;
    /**
     * Format-mode output; printTicket replaces it on each call, so the getters return only the
     * last call's text.
     */
    private StringBuilder m_sFormatted = new StringBuilder();

    public TicketParser(DeviceTicket device, DataLogicSystem system, boolean format) {
        m_device = device;
        m_system = system;
        m_bFormat = format;
    }

    public TicketParser(DeviceTicket device, DataLogicSystem system) {
        this(device, system, false);
    }

    public void printTicket(String sIn) throws TicketPrinterException {
        // The reset comes before the blank check, so empty or blank input leaves empty text rather
        // than the previous ticket's.
        m_sFormatted = new StringBuilder();
        if (sIn == null || sIn.trim().isEmpty()) {
            return;
        }
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(sIn)), this);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new TicketPrinterException(e.getMessage(), e);
        } catch (RuntimeException e) {
            throw new TicketPrinterException(String.valueOf(e.getMessage()), e);
        }
    }

    /** The text of the tickets of the last printTicket (format mode), lines ending in "\n". */
    public String getFormattedTicket() {
        return m_sFormatted.toString();
    }

    /** The same text with "\r\n" line ends, for a file or mail attachment. */
    public String getFormattedFile() {
        return m_sFormatted.toString().replace("\n", "\r\n");
    }

    private static String attr(Attributes a, String name, String def) {
        String v = a.getValue(name);
        return v == null ? def : v;
    }

    /**
     * Gives def when the attribute is missing or not an integer after trimming, e.g. size="2x"
     * yields def.
     */
    private static int intAttr(Attributes a, String name, int def) {
        try {
            return Integer.parseInt(attr(a, name, Integer.toString(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Pads or cuts the text to length columns; a length of 0 leaves it as it is.
     */
    private static String align(String s, String align, int length) {
        if (length <= 0) {
            return s;
        }
        // Longer text is cut from the right whatever the align, so "Total amount" with length 5
        // becomes "Total".
        if (s.length() >= length) {
            return s.substring(0, length);
        }
        // With length 10, "abc" leaves 7 spaces: right puts all 7 before, center puts 3 before and
        // 4 after, and any other align puts all 7 after.
        int pad = length - s.length();
        int before = "right".equals(align) ? pad : "center".equals(align) ? pad / 2 : 0;
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < before; i++) {
            sb.append(' ');
        }
        sb.append(s);
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Draws the text in black on white, one line high and width dots wide.
     */
    private static BufferedImage textImage(TicketTextImageContext ctx, String text) {
        // The 1x1 image exists only to get font metrics, because the final image's height depends
        // on them.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.getGraphics().getFontMetrics(ctx.font);
        BufferedImage img = new BufferedImage(ctx.width, fm.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, ctx.width, fm.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(ctx.font);
        // With width 576 and text 476 dots wide, free is 100: right draws at x 100 and center at
        // 50; wider text gives a negative x and is cut off at the image edges.
        int free = ctx.width - fm.stringWidth(text);
        g.drawString(text, "right".equals(ctx.align) ? free : "center".equals(ctx.align) ? free / 2 : 0, fm.getAscent());
        g.dispose();
        return img;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        m_sChars.setLength(0);
        m_attrs = new AttributesImpl(attributes);
        switch (qName) {
            case "ticket":
                m_iOutput = OUT_TICKET;
                if (!m_bFormat) {
                    m_printer = m_device.getDevicePrinter(attr(attributes, "printer", "1"));
                    // beginReceipt runs at the start tag, before any line; the printer name
                    // defaults to "1", and an unknown name gets DeviceTicket's output-dropping
                    // printer.
                    m_printer.beginReceipt();
                    // The codepage is set only when the attribute is present; a non-number gives
                    // 0.
                    if (attributes.getValue("codepage") != null) {
                        m_printer.setCodepage(intAttr(attributes, "codepage", 0));
                    }
                }
                break;
            case "display":
                m_iOutput = OUT_DISPLAY;
                m_sVisor1 = null;
                m_sVisor2 = null;
                break;
            case "label":
                // In format mode, or with no label printer configured, m_iOutput becomes OUT_NONE,
                // so the label's texts and barcodes are skipped.
                m_label = m_bFormat ? null : m_device.getDeviceLabelPrinter();
                m_iOutput = m_label == null ? OUT_NONE : OUT_LABEL;
                m_iCopies = intAttr(attributes, "copies", 1);
                if (m_label != null) {
                    m_label.beginLabel();
                }
                break;
            case "line":
                m_sLine = new StringBuilder();
                if (m_iOutput == OUT_TICKET && !m_bFormat) {
                    // The size is sent at the start so the printer has it before the line's texts;
                    // a missing or bad size means SIZE_0.
                    m_printer.beginLine(intAttr(attributes, "size", DevicePrinter.SIZE_0));
                }
                break;
            case "text":
                m_sAlign = attr(attributes, "align", "left");
                m_iLength = intAttr(attributes, "length", 0);
                m_iStyle = ("true".equals(attributes.getValue("bold")) ? DevicePrinter.STYLE_BOLD : 0)
                        | ("true".equals(attributes.getValue("underline")) ? DevicePrinter.STYLE_UNDERLINE : 0);
                break;
            case "textimage":
                m_textimage = new TicketTextImageContext();
                // Defaults are sans-serif, plain, size 24, 576 dots wide, left aligned; the
                // context lasts until the next textimage start.
                m_textimage.font = new Font(attr(attributes, "font", Font.SANS_SERIF),
                        "true".equals(attributes.getValue("bold")) ? Font.BOLD : Font.PLAIN, intAttr(attributes, "size", 24));
                m_textimage.width = intAttr(attributes, "width", 576);
                m_textimage.align = attr(attributes, "align", "left");
                break;
            case "font":
                if (m_iOutput == OUT_TICKET && !m_bFormat) {
                    m_printer.setTextFont(attr(attributes, "name", "Monospaced"), intAttr(attributes, "size", 12));
                }
                break;
            case "estimate":
                if (m_iOutput == OUT_TICKET && !m_bFormat) {
                    // units is parsed with no fallback, so a non-number ends the parse with a
                    // TicketPrinterException.
                    m_printer.estimateLine(attr(attributes, "product", ""),
                            Double.parseDouble(attr(attributes, "units", "1")));
                }
                break;
            case "opendrawer":
                if (!m_bFormat) {
                    // Drawer and buzzer act at once on the named printer, inside or outside a
                    // ticket.
                    m_device.getDevicePrinter(attr(attributes, "printer", "1")).openDrawer();
                }
                break;
            case "buzzer":
                if (!m_bFormat) {
                    m_device.getDevicePrinter(attr(attributes, "printer", "1")).playBuzzer();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        m_sChars.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String chars = m_sChars.toString();
        m_sChars.setLength(0);
        switch (qName) {
            case "ticket":
                if (!m_bFormat) {
                    m_printer.endReceipt();
                    m_printer = null;
                }
                m_iOutput = OUT_NONE;
                break;
            case "display":
                if (!m_bFormat) {
                    // Missing display lines are sent as empty strings, so writeVisor always gets
                    // two non-null values.
                    m_device.getDeviceDisplay().writeVisor(m_sVisor1 == null ? "" : m_sVisor1,
                            m_sVisor2 == null ? "" : m_sVisor2);
                }
                m_iOutput = OUT_NONE;
                break;
            case "label":
                if (m_label != null) {
                    m_label.endLabel();
                    // endLabel comes before printLabel, which gets the copies value read at the
                    // start tag (default 1).
                    m_label.printLabel(m_iCopies);
                    m_label = null;
                }
                m_iOutput = OUT_NONE;
                break;
            case "line":
                if (m_iOutput == OUT_TICKET) {
                    if (m_bFormat) {
                        // Each ticket line becomes one text line of its joined texts, e.g. two
                        // texts of length 10 make a 20-character line.
                        m_sFormatted.append(m_sLine).append('\n');
                    } else {
                        m_printer.endLine();
                    }
                } else if (m_iOutput == OUT_DISPLAY) {
                    if (m_sVisor1 == null) {
                        m_sVisor1 = m_sLine.toString();
                    } else {
                        m_sVisor2 = m_sLine.toString();
                    }
                }
                m_sLine = null;
                break;
            case "text":
                String text = align(chars, m_sAlign, m_iLength);
                if (m_iOutput == OUT_LABEL) {
                    m_label.setText(text);
                } else if (m_sLine != null) {
                    m_sLine.append(text);
                    if (m_iOutput == OUT_TICKET && !m_bFormat) {
                        // Each text is sent as soon as it ends, in document order, with the style
                        // from its own start tag.
                        m_printer.printText(m_iStyle, text);
                    }
                }
                break;
            case "image":
                if (m_iOutput == OUT_TICKET && !m_bFormat) {
                    // The trimmed element text names a resource; a null image is skipped.
                    BufferedImage img = m_system.getResourceAsImage(chars.trim());
                    if (img != null) {
                        m_printer.printImage(img);
                    }
                }
                break;
            case "barcode":
                String type = attr(m_attrs, "type", "EAN13");
                if (m_iOutput == OUT_LABEL) {
                    // Only the type reaches the label printer; the position and width attributes
                    // are not passed on.
                    m_label.setBarcodeStyle(null, null, type, null, null, null, null, null);
                    m_label.setBarcode(chars.trim());
                } else if (m_iOutput == OUT_TICKET) {
                    if (m_bFormat) {
                        m_sFormatted.append(chars.trim()).append('\n');
                    } else {
                        m_printer.printBarCode(type, attr(m_attrs, "position", "bottom"),
                                attr(m_attrs, "width", "2"), chars.trim());
                    }
                }
                break;
            case "textimage":
                if (m_iOutput == OUT_TICKET) {
                    if (m_bFormat) {
                        m_sFormatted.append(chars.trim()).append('\n');
                    } else {
                        m_printer.printImage(textImage(m_textimage, chars.trim()));
                    }
                }
                break;
            case "hex":
                if (m_iOutput == OUT_TICKET && !m_bFormat) {
                    // Whitespace is removed, so "1B 70 00" and "1B7000" give the same 3 bytes; an
                    // odd trailing digit is dropped because the length is halved.
                    String hex = chars.replaceAll("\\s", "");
                    byte[] data = new byte[hex.length() / 2];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    }
                    m_printer.sendHex(data);
                }
                break;
            default:
                break;
        }
    }
}
