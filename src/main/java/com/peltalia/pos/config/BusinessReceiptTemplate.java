/*
 * Supplies receipt template XML that pulls business details from a business object through
 * template expressions and #if and #foreach directives backed by BusinessProfile's print and has
 * methods. upgradeLegacyPreviewXml rewrites an older template whose header and footer hold fixed
 * sample text into one that uses those expressions, and returns any other input unchanged.
 * standardTicketXml loads the bundled ticket template from the classpath and returns a built-in
 * equivalent when that resource is missing or unreadable.
 */
package com.peltalia.pos.config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BusinessReceiptTemplate {

    /**
     * Only static members; the private constructor prevents instantiation.
     */
    private BusinessReceiptTemplate() {
    }

    /**
     * The header decides everything: replacements happen only when the exact legacy header block
     * is found, and the footer is then replaced if it is present too. A null input is returned as
     * null.
     */
    public static String upgradeLegacyPreviewXml(String xml) {
        // Any reference to $business or ${business marks a template that is already upgraded or
        // customised. Returning early means a second call leaves the first call's output alone.
        if (xml == null || xml.contains("$business") || xml.contains("${business")) {
            return xml;
        }

        // Only CRLF is normalised, not a lone CR. The block match is exact, including the
        // eight-space indentation and the thirteen-space separator lines, so a re-indented or
        // edited header will not match.
        String normalizedXml = xml.replace("\r\n", "\n");
        String legacyHeaderBlock = "        <line>\n" +
                "            <text align=\"center\" length=\"48\">Business Name</text>\n" +
                "        </line>\n" +
                "        <line>\n" +
                "            <text align=\"center\" length=\"48\">Address Line</text>\n" +
                "        </line>\n" +
                "        <line>\n" +
                "            <text align=\"center\" length=\"48\">Phone: 123456</text>\n" +
                "        </line>\n" +
                "        <line>\n" +
                "             <text>------------------------------------------------</text>\n" +
                "        </line>\n" +
                "        <line>\n" +
                "            <text align=\"center\" length=\"48\">TAX INVOICE</text>\n" +
                "        </line>\n" +
                "        <line>\n" +
                "            <text align=\"center\" length=\"48\">TAX ID: 0123456789</text>\n" +
                "        </line>\n" +
                "        <line>\n" +
                "             <text>------------------------------------------------</text>\n" +
                "        </line>\n";
        // Optional fields are wrapped in #if on the matching has method, so an empty address2,
        // phone, email or tax id prints no blank line. Name, address1 and the TAX INVOICE line
        // always print, and the fixed sample phone and tax id are replaced by the stored values.
        String replacementHeaderBlock = "        <line>\n" +
                "            <text align=\"center\" length=\"48\">${business.printName()}</text>\n" +
                "        </line>\n" +
                "        <line>\n" +
                "            <text align=\"center\" length=\"48\">${business.printAddress1()}</text>\n" +
                "        </line>\n" +
                "        #if (${business.hasAddress2()})\n" +
                "        <line>\n" +
                "            <text align=\"center\" length=\"48\">${business.printAddress2()}</text>\n" +
                "        </line>\n" +
                "        #end\n" +
                "        #if (${business.hasPhone()})\n" +
                "        <line>\n" +
                "            <text align=\"center\" length=\"48\">Phone: ${business.printPhone()}</text>\n" +
                "        </line>\n" +
                "        #end\n" +
                "        #if (${business.hasEmail()})\n" +
                "        <line>\n" +
                "            <text align=\"center\" length=\"48\">${business.printEmail()}</text>\n" +
                "        </line>\n" +
                "        #end\n" +
                "        <line>\n" +
                "             <text>------------------------------------------------</text>\n" +
                "        </line>\n" +
                "        <line>\n" +
                "            <text align=\"center\" length=\"48\">TAX INVOICE</text>\n" +
                "        </line>\n" +
                "        #if (${business.hasTaxId()})\n" +
                "        <line>\n" +
                "            <text align=\"center\" length=\"48\">TAX ID: ${business.printTaxId()}</text>\n" +
                "        </line>\n" +
                "        #end\n" +
                "        <line>\n" +
                "             <text>------------------------------------------------</text>\n" +
                "        </line>\n";
        // When the header does not match, the original string is returned, with its CRLF endings
        // left untouched.
        if (!normalizedXml.contains(legacyHeaderBlock)) {
            return xml;
        }

        // String.replace substitutes every occurrence, so a template containing the block twice
        // gets both copies upgraded.
        String upgraded = normalizedXml.replace(legacyHeaderBlock, replacementHeaderBlock);

        // The footer replacement runs only after the header has matched. If this exact footer is
        // absent, the result keeps the upgraded header and the original footer. Either way, the
        // output uses LF line endings even when the input used CRLF.
        String legacyFooterBlock = "        <line>\n"
                + "            <text align=\"center\" length=\"48\">Thank you for your visit.</text>\n"
                + "        </line>\n"
                + "        <line>\n"
                + "            <text align=\"center\" length=\"48\">www.posvendor.example</text>\n"
                + "        </line>\n";
        // Each entry from printReceiptFooterLines becomes its own centred 48-column line. The
        // entries arrive already wrapped to 48 characters and XML-escaped.
        String replacementFooterBlock = "        #foreach ($footerline in $business.printReceiptFooterLines())\n"
                + "        <line>\n"
                + "           <text align=\"center\" length=\"48\">${footerline}</text>\n"
                + "        </line>\n"
                + "        #end\n";
        upgraded = upgraded.replace(legacyFooterBlock, replacementFooterBlock);

        return upgraded;
    }

    /**
     * Reads the whole resource and decodes it as UTF-8. A missing resource (null stream) and any
     * exception during reading both lead to the fallback, so callers never receive null or an
     * exception.
     */
    public static String standardTicketXml() {
        try {
            InputStream in = BusinessReceiptTemplate.class.getResourceAsStream("/com/peltalia/pos/templates/Printer.Ticket.xml");
            if (in == null) {
                return fallbackTicketXml();
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Copies in 4096-byte chunks until read returns -1. Decoding only after every byte
                // is collected keeps a multi-byte UTF-8 character from being split across chunk
                // boundaries.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                // Closes the stream on both success and failure. An exception thrown by close
                // replaces the pending return, is caught below, and leads to the fallback even
                // after a complete read.
                in.close();
            }
        } catch (Exception ex) {
            return fallbackTicketXml();
        }
    }

    /**
     * Built-in template with two sections. The display section shows a total line and a thanks
     * line within 20 columns. The ticket section opens with a logo image and a header laid out
     * like the upgraded legacy header: optional fields are guarded by has methods and framed by
     * 48-character separator lines. The footer repeats the per-line loop over
     * printReceiptFooterLines.
     */
    private static String fallbackTicketXml() {
        // Ticket type 0 labels the id "Receipt:" and type 1 labels it "Refund:". The customer
        // block prints only when getCustomer() yields a value, and the address line only when
        // getAddress() does. Item columns total 48 (23+10+5+10); product lines for which
        // isProductCom is true get a leading asterisk, and an attribute line follows when
        // productAttSetInstId is set. Total rows split 16+32 or 12+36. Only payments named cash,
        // cashrefund, magcard, debt or free print a section; cash also prints tendered and change.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
               "<output>\n" +
               "    <display>\n" +
               "        <line>\n" +
               "            <text align=\"left\" length=\"10\">Total.</text>\n" +
               "            <text align=\"right\" length=\"10\">${ticket.printTotal()}</text>\n" +
               "        </line>\n" +
               "        <line>\n" +
               "           <text align=\"center\" length=\"20\">Thank you.</text>\n" +
               "        </line>\n" +
               "    </display>\n" +
               "    <ticket>\n" +
               "        <image>Printer.Ticket.Logo</image>\n" +
               "        <line><text align=\"center\" length=\"48\">${business.printName()}</text></line>\n" +
               "        <line><text align=\"center\" length=\"48\">${business.printAddress1()}</text></line>\n" +
               "        #if (${business.hasAddress2()})\n" +
               "        <line><text align=\"center\" length=\"48\">${business.printAddress2()}</text></line>\n" +
               "        #end\n" +
               "        #if (${business.hasPhone()})\n" +
               "        <line><text align=\"center\" length=\"48\">Phone: ${business.printPhone()}</text></line>\n" +
               "        #end\n" +
               "        #if (${business.hasEmail()})\n" +
               "        <line><text align=\"center\" length=\"48\">${business.printEmail()}</text></line>\n" +
               "        #end\n" +
               "        <line><text>------------------------------------------------</text></line>\n" +
               "        <line><text align=\"center\" length=\"48\">TAX INVOICE</text></line>\n" +
               "        #if (${business.hasTaxId()})\n" +
               "        <line><text align=\"center\" length=\"48\">TAX ID: ${business.printTaxId()}</text></line>\n" +
               "        #end\n" +
               "        <line><text>------------------------------------------------</text></line>\n" +
               "        <line></line>\n" +
               "        #if (${ticket.ticketType} == 0)\n" +
               "        <line><text align=\"left\" length=\"15\">Receipt:</text><text>${ticket.printId()}</text></line>\n" +
               "        #end\n" +
               "        #if (${ticket.ticketType} == 1)\n" +
               "        <line><text align=\"left\" length=\"15\">Refund:</text><text>${ticket.printId()}</text></line>\n" +
               "        #end\n" +
               "        <line><text align=\"left\" length=\"15\">Date:</text><text>${ticket.printDate()}</text></line>\n" +
               "        #if ($ticket.getCustomer())\n" +
               "        <line><text align=\"left\" length=\"15\">Customer:</text><text>${ticket.getCustomer().printName()}</text></line>\n" +
               "        <line><text align=\"left\" length=\"15\"></text><text>${ticket.getCustomer().getSearchkey()}</text></line>\n" +
               "        #if ($ticket.getCustomer().getAddress())\n" +
               "        <line><text align=\"left\" length=\"15\"></text><text>${ticket.getCustomer().getAddress()}</text></line>\n" +
               "        #end\n" +
               "        #end\n" +
               "        <line></line>\n" +
               "        <line><text align=\"left\" length=\"23\">Item</text><text align=\"right\" length=\"10\">Price</text><text align=\"right\" length=\"5\"></text><text align=\"right\" length=\"10\">Value</text></line>\n" +
               "        <line><text>------------------------------------------------</text></line>\n" +
               "        #foreach ($ticketline in $ticket.getLines())\n" +
               "        <line>\n" +
               "            #if ($ticketline.isProductCom())\n" +
               "                <text align=\"left\" length=\"23\">*${ticketline.printName()}</text>\n" +
               "            #else\n" +
               "                <text align=\"left\" length=\"23\">${ticketline.printName()}</text>\n" +
               "            #end\n" +
               "            <text align=\"right\" length=\"10\">${ticketline.printPriceTax()}</text>\n" +
               "            <text align=\"right\" length=\"5\">x${ticketline.printMultiply()}</text>\n" +
               "            <text align=\"right\" length=\"10\">${ticketline.printValue()}</text>\n" +
               "        </line>\n" +
               "        #if ($ticketline.productAttSetInstId)\n" +
               "        <line><text align=\"left\" length=\"48\">    ${ticketline.productAttSetInstDesc}</text></line>\n" +
               "        #end\n" +
               "        #end\n" +
               "        <line><text>------------------------------------------------</text></line>\n" +
               "        <line><text>Items count: ${ticket.printArticlesCount()}</text></line>\n" +
               "        <line><text align=\"left\" length=\"16\">Subtotal</text><text align=\"right\" length=\"32\">${ticket.printSubTotal()}</text></line>\n" +
               "        <line><text align=\"left\" length=\"16\">Taxes</text><text align=\"right\" length=\"32\">${ticket.printTax()}</text></line>\n" +
               "        <line size=\"1\"><text align=\"left\" length=\"12\" bold=\"true\">Total</text><text align=\"right\" length=\"36\" bold=\"true\">${ticket.printTotal()}</text></line>\n" +
               "        <line></line>\n" +
               "        #foreach ($paymentline in $ticket.payments)\n" +
               "        #if ($paymentline.name == \"cash\")\n" +
               "        <line><text bold=\"true\">Cash</text></line>\n" +
               "        <line><text align=\"left\" length=\"12\">Tendered:</text><text align=\"right\" length=\"36\">${paymentline.printPaid()}</text></line>\n" +
               "        <line><text align=\"left\" length=\"12\">Change:</text><text align=\"right\" length=\"36\">${paymentline.printChange()}</text></line>\n" +
               "        #end\n" +
               "        #if ($paymentline.name == \"cashrefund\")\n" +
               "        <line><text bold=\"true\">Refund</text></line>\n" +
               "        <line><text align=\"right\" length=\"48\">${paymentline.printTotal()}</text></line>\n" +
               "        #end\n" +
               "        #if ($paymentline.name == \"magcard\")\n" +
               "        <line><text bold=\"true\">Mag card</text></line>\n" +
               "        <line><text align=\"right\" length=\"48\">${paymentline.printTotal()}</text></line>\n" +
               "        #end\n" +
               "        #if ($paymentline.name == \"debt\")\n" +
               "        <line><text bold=\"true\">Debt</text></line>\n" +
               "        <line><text align=\"right\" length=\"48\">${paymentline.printTotal()}</text></line>\n" +
               "        #end\n" +
               "        #if ($paymentline.name == \"free\")\n" +
               "        <line><text bold=\"true\">Free</text></line>\n" +
               "        <line><text align=\"right\" length=\"48\">${paymentline.printTotal()}</text></line>\n" +
               "        #end\n" +
               "        #end\n" +
               "        <line></line>\n" +
               "        #foreach ($footerline in $business.printReceiptFooterLines())\n" +
               "        <line><text align=\"center\" length=\"48\">${footerline}</text></line>\n" +
               "        #end\n" +
               "    </ticket>\n" +
               "</output>\n";
    }
}
