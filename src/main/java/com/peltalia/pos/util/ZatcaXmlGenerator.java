/*
 * Turns a sale record given as JSON text into a UBL Invoice XML string with a fixed seller, SAR
 * currency and a single 15 percent VAT category. generateInvoiceXml parses the JSON and builds a
 * DOM tree element by element in output order. It sums the line subtotals while it adds each
 * invoice line, then derives tax and totals from that sum. It passes the finished document to
 * toXmlString for indented serialization. Any failure on the way, checked or not, reaches the
 * caller unchanged through sneakyThrow, and the class keeps no state, so calls do not affect each
 * other.
 */
package com.peltalia.pos.util;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ZatcaXmlGenerator {

    /**
     * Generates ZATCA UBL XML from JSON sale data.
     * @param json The sale data in JSON format.
     * @return Generated XML string.
     */
    public static String generateInvoiceXml(String json) {
        try {
            // Malformed JSON throws here, and the catch at the end rethrows the parser's own
            // exception without wrapping it.
            JSONObject invoice = new JSONObject(json);

            // Create XML document
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().newDocument();

            // Only the root is created with a namespace URI; every other element uses
            // createElement with a prefixed qualified name, so its prefix is bound only by the
            // xmlns attributes set on the root below.
            Element rootElement = doc.createElementNS("urn:oasis:names:specification:ubl:schema:xsd:Invoice-2", "Invoice");
            // The serializer writes these attributes out as they are, and they are what declare
            // the default, cac and cbc prefixes in the output text.
            rootElement.setAttribute("xmlns", "urn:oasis:names:specification:ubl:schema:xsd:Invoice-2");
            rootElement.setAttribute("xmlns:cac", "urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2");
            rootElement.setAttribute("xmlns:cbc", "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2");
            doc.appendChild(rootElement);

            // Invoice Metadata
            Element id = doc.createElement("cbc:ID");
            // A sale without ticketId still gets an ID, the literal INV001, so several such sales
            // would share the same ID.
            id.appendChild(doc.createTextNode(invoice.optString("ticketId", "INV001")));
            rootElement.appendChild(id);

            // Format Issue Date
            long timestamp = invoice.getLong("date"); // Epoch milliseconds
            // date is required: getLong throws if it is absent or not numeric. No time zone is set
            // on the SimpleDateFormat, so the day comes from the JVM default zone, and an instant
            // just before midnight UTC can print as the next day in a zone ahead of UTC.
            String formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(timestamp));
            Element issueDate = doc.createElement("cbc:IssueDate");
            issueDate.appendChild(doc.createTextNode(formattedDate));
            rootElement.appendChild(issueDate);

            // Currency Code
            Element currencyCode = doc.createElement("cbc:DocumentCurrencyCode");
            // The currency is a constant, and every currencyID attribute below repeats the same
            // code.
            currencyCode.appendChild(doc.createTextNode("SAR"));
            rootElement.appendChild(currencyCode);

            // Invoice Type Code
            Element invoiceTypeCode = doc.createElement("cbc:InvoiceTypeCode");
            // The type code is a constant, so every sale is written with the same invoice type
            // whatever the JSON holds.
            invoiceTypeCode.appendChild(doc.createTextNode("388"));
            rootElement.appendChild(invoiceTypeCode);

            // Supplier Information
            Element supplier = doc.createElement("cac:AccountingSupplierParty");
            Element supplierParty = doc.createElement("cac:Party");

            Element supplierName = doc.createElement("cac:PartyName");
            Element supplierNameText = doc.createElement("cbc:Name");
            supplierNameText.appendChild(doc.createTextNode("Bravatra POS"));
            supplierName.appendChild(supplierNameText);
            supplierParty.appendChild(supplierName);

            Element supplierTaxScheme = doc.createElement("cac:PartyTaxScheme");
            Element supplierTaxID = doc.createElement("cbc:CompanyID");
            supplierTaxID.appendChild(doc.createTextNode("123456789000003"));

            Element supplierTaxSchemeType = doc.createElement("cac:TaxScheme");
            Element supplierTaxSchemeID = doc.createElement("cbc:ID");
            supplierTaxSchemeID.appendChild(doc.createTextNode("VAT"));
            supplierTaxSchemeType.appendChild(supplierTaxSchemeID);

            // DOM serializes children in append order, so CompanyID comes out before TaxScheme
            // because it is appended first.
            supplierTaxScheme.appendChild(supplierTaxID);
            supplierTaxScheme.appendChild(supplierTaxSchemeType);

            supplierParty.appendChild(supplierTaxScheme);
            supplier.appendChild(supplierParty);
            rootElement.appendChild(supplier);

            // Customer Information
            Element customer = doc.createElement("cac:AccountingCustomerParty");
            Element customerParty = doc.createElement("cac:Party");

            Element customerName = doc.createElement("cac:PartyName");
            Element customerNameText = doc.createElement("cbc:Name");
            // A missing customerName falls back to the literal Consumer.
            customerNameText.appendChild(doc.createTextNode(invoice.optString("customerName", "Consumer")));
            customerName.appendChild(customerNameText);
            customerParty.appendChild(customerName);

            customer.appendChild(customerParty);
            rootElement.appendChild(customer);

            // Invoice Line Items
            JSONArray items = invoice.getJSONArray("lines");
            // totalWithoutTax collects the line subtotals; the tax and payable amounts are
            // computed from it after the loop.
            double totalTax = 0.0, totalWithoutTax = 0.0, totalWithTax = 0.0;

            // lines must be present as an array, because getJSONArray throws otherwise; an empty
            // array yields no InvoiceLine elements and every total prints as 0.00.
            for (int i = 0; i < items.length(); i++) {
                // Each entry must be a JSON object, or getJSONObject throws and the whole call
                // fails.
                JSONObject item = items.getJSONObject(i);

                Element invoiceLine = doc.createElement("cac:InvoiceLine");

                // Item ID
                Element itemID = doc.createElement("cbc:ID");
                // Line IDs are array positions counted from 1, not an identifier taken from the
                // item.
                itemID.appendChild(doc.createTextNode(String.valueOf(i + 1)));
                invoiceLine.appendChild(itemID);

                // Quantity
                Element quantity = doc.createElement("cbc:InvoicedQuantity");
                quantity.setAttribute("unitCode", "EA");
                // A missing multiply defaults to 1 and prints as 1.00.
                double quantityValue = item.optDouble("multiply", 1);
                // String.format uses Locale.ROOT, so the decimal separator does not follow the
                // host's locale settings.
                quantity.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.2f", quantityValue)));
                invoiceLine.appendChild(quantity);

                // Total Amount (No Tax)
                double subTotal = item.optDouble("subValue", 0.0);
                // The subtotal is taken directly from subValue and is never checked against
                // quantity times price; a missing subValue adds 0 to every total.
                totalWithoutTax += subTotal;

                Element subtotalElement = doc.createElement("cbc:LineExtensionAmount");
                subtotalElement.setAttribute("currencyID", "SAR");
                // %.2f rounds only for display while the unrounded double keeps accumulating, so
                // three lines of 0.333 each print 0.33 but the totals print 1.00.
                subtotalElement.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.2f", subTotal)));
                invoiceLine.appendChild(subtotalElement);

                // Item Name
                Element itemName = doc.createElement("cac:Item");
                Element itemDescription = doc.createElement("cbc:Description");
                // A missing productName does not throw; optString gives a default, so the
                // Description element is still written.
                itemDescription.appendChild(doc.createTextNode(item.optString("productName")));
                itemName.appendChild(itemDescription);
                invoiceLine.appendChild(itemName);

                // Price
                Element price = doc.createElement("cac:Price");
                Element priceAmount = doc.createElement("cbc:PriceAmount");
                priceAmount.setAttribute("currencyID", "SAR");
                // The unit price is only printed and plays no part in any total.
                priceAmount.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.2f", item.optDouble("price", 0.0))));
                price.appendChild(priceAmount);
                invoiceLine.appendChild(price);

                rootElement.appendChild(invoiceLine);
            }

            // Tax Information
            double taxRate = 0.15;
            // Tax is one flat rate applied to the summed subtotals, not a sum of per-line taxes;
            // subValues 10.00 and 20.00 give 30.00 taxable, 4.50 tax and 34.50 total.
            double taxAmount = totalWithoutTax * taxRate;
            double totalAmount = totalWithoutTax + taxAmount;

            Element taxTotal = doc.createElement("cac:TaxTotal");
            Element taxAmountElement = doc.createElement("cbc:TaxAmount");
            taxAmountElement.setAttribute("currencyID", "SAR");
            taxAmountElement.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.2f", taxAmount)));
            taxTotal.appendChild(taxAmountElement);

            Element taxSubtotal = doc.createElement("cac:TaxSubtotal");
            Element taxableAmount = doc.createElement("cbc:TaxableAmount");
            taxableAmount.setAttribute("currencyID", "SAR");
            taxableAmount.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.2f", totalWithoutTax)));
            taxSubtotal.appendChild(taxableAmount);

            Element taxSubAmount = doc.createElement("cbc:TaxAmount");
            taxSubAmount.setAttribute("currencyID", "SAR");
            // The subtotal repeats the overall tax amount because one tax category covers all
            // lines.
            taxSubAmount.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.2f", taxAmount)));
            taxSubtotal.appendChild(taxSubAmount);

            Element taxCategory = doc.createElement("cac:TaxCategory");
            Element taxCategoryID = doc.createElement("cbc:ID");
            taxCategoryID.appendChild(doc.createTextNode("S"));
            Element taxCategoryPercent = doc.createElement("cbc:Percent");
            // The printed percent is a separate literal from taxRate, so changing one without the
            // other leaves the document disagreeing with its own amounts.
            taxCategoryPercent.appendChild(doc.createTextNode("15"));

            Element taxScheme = doc.createElement("cac:TaxScheme");
            Element taxSchemeId = doc.createElement("cbc:ID");
            taxSchemeId.appendChild(doc.createTextNode("VAT"));
            taxScheme.appendChild(taxSchemeId);

            taxCategory.appendChild(taxCategoryID);
            taxCategory.appendChild(taxCategoryPercent);
            taxCategory.appendChild(taxScheme);
            taxSubtotal.appendChild(taxCategory);
            taxTotal.appendChild(taxSubtotal);
            rootElement.appendChild(taxTotal);

            // Total Monetary Values
            Element legalMonetaryTotal = doc.createElement("cac:LegalMonetaryTotal");
            Element lineExtensionAmount = doc.createElement("cbc:LineExtensionAmount");
            lineExtensionAmount.setAttribute("currencyID", "SAR");
            // The line extension and tax-exclusive amounts are both the plain subtotal sum, since
            // no allowances or charges are applied.
            lineExtensionAmount.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.2f", totalWithoutTax)));
            legalMonetaryTotal.appendChild(lineExtensionAmount);

            Element taxExcAmount = doc.createElement("cbc:TaxExclusiveAmount");
            taxExcAmount.setAttribute("currencyID", "SAR");
            taxExcAmount.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.2f", totalWithoutTax)));
            legalMonetaryTotal.appendChild(taxExcAmount);

            Element taxIncAmount = doc.createElement("cbc:TaxInclusiveAmount");
            taxIncAmount.setAttribute("currencyID", "SAR");
            taxIncAmount.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.2f", totalAmount)));
            legalMonetaryTotal.appendChild(taxIncAmount);

            // Payable amount
            Element payableAmount = doc.createElement("cbc:PayableAmount");
            payableAmount.setAttribute("currencyID", "SAR");
            // Payable equals the tax-inclusive total because no prepaid or rounding amounts are
            // subtracted.
            payableAmount.appendChild(doc.createTextNode(String.format(Locale.ROOT, "%.2f", totalAmount)));
            legalMonetaryTotal.appendChild(payableAmount);

            rootElement.appendChild(legalMonetaryTotal);

            // Convert document to String
            return toXmlString(doc);

        } catch (Throwable ex) {
            // sneakyThrow always throws and never returns; the throw keyword only lets the
            // compiler see that this path ends without a return value.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Converts DOM document to a formatted XML string.
     * @param document The XML document.
     * @return XML String.
     * @throws TransformerException If transformation fails.
     */
    private static String toXmlString(Document document) throws TransformerException {
        // A transformer made without a stylesheet copies the DOM as it is, and by default its
        // output starts with an XML declaration.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Indenting adds whitespace between elements but leaves text values as they are.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(document);
        StringWriter writer = new StringWriter();
        // The whole document is written into memory through a StringWriter, so the string grows
        // with the number of lines.
        transformer.transform(source, new StreamResult(writer));
        return writer.toString();
    }

    // Rethrows the given throwable unchanged, including checked exceptions, without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no cast happens at run time, and the original
        // throwable keeps its type and stack trace.
        throw (T) thrown;
    }
}
