/*
 * Tests how the Yaadro and WooCommerce parsers turn a JSON order into an OnlineOrder and then into
 * a TicketInfo, with lines matched by name against one product row inserted once for the class.
 * Each test sets the static "taxcategoryid" property before parsing. The shared TAXES list holds a
 * single 10 % tax in category 010, so a line is priced and kept only when that property names 010.
 * The property is removed after all tests, because StringUtils.props is static and would otherwise
 * carry into other test classes.
 */
package com.peltalia.pos.sales.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.forms.DataLogicSales;
import com.peltalia.pos.forms.JRootApp;
import com.peltalia.pos.sales.TaxesLogic;
import com.peltalia.pos.ticket.TaxInfo;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.pos.util.StringUtils;
import com.peltalia.testsupport.TestApp;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that turn a store's order into the board's order and its ticket. */
class OrderParserTest {

    /**
     * Fetched once in start and used by every test to look products up while building tickets.
     */
    private static DataLogicSales dlSales;
    // 10 % tax in category 010: the default tax of the parsed lines.
    private static final TaxesLogic TAXES = new TaxesLogic(List.of(new TaxInfo("t10", "VAT", "010", null, null, 0.10, false, null)));

    @BeforeAll
    static void start() throws Exception {
        JRootApp root = TestApp.start();
        // Product p1 costs 10 with category and tax category 000, and its name "Fish Soup" is what
        // the parsed item names match against.
        new StaticSentence(root.getSession(), "INSERT INTO PRODUCTS (ID, CODE, NAME, PRICESELL, CATEGORY, TAXCAT) VALUES ('p1', '1111', 'Fish Soup', 10, '000', '000')").exec();
        dlSales = (DataLogicSales) root.getBean("com.peltalia.pos.forms.DataLogicSales");
    }

    @AfterAll
    static void forgetTheDefaultTax() {
        // StringUtils.props is process-wide, and every test here overwrites this key.
        StringUtils.props.remove("taxcategoryid");
    }

    @Test
    void yaadroOrderLinesAreNetOfTaxMatchedByNameAndKeepTheirOptions() {
        // Category 010 is the only one that TAXES knows, so lines get the 10 % tax.
        StringUtils.props.setProperty("taxcategoryid", "010");
        JSONObject json = new JSONObject("{\"public_id\":\"YA-1042\",\"service_mode\":\"dine_in\",\"location\":{\"label\":\"T4\"},"
                + "\"customer\":{\"name\":\"Ola\"},\"items\":["
                + "{\"name\":\"Fish Soup\",\"quantity\":2,\"unit_price\":11.0,\"options\":[{\"group\":\"Size\",\"name\":\"Large\"}],\"instructions\":\"No salt\"},"
                + "{\"name\":\"Extra Bread\",\"quantity\":1,\"unit_price\":2.2,\"is_auxiliary\":true,\"parent_external_line_id\":\"1\"}]}");
        OrderParserYaadro parser = new OrderParserYaadro();
        OnlineOrder order = parser.getOrder(json);
        // The numeric order id comes from the digits of public_id "YA-1042".
        assertEquals(1042, order.getOrderId());
        // service_mode "dine_in" is expected to map to order type 3.
        assertEquals(3, order.getOrderType());
        assertEquals("Serve: T4", order.getServiceDeliveryLabel());

        // The ticket is built from the already parsed order, so getOrder must run first.
        TicketInfo ticket = parser.getTicket(dlSales, order, TAXES);
        assertEquals("YA-1042", ticket.getProperty("OrderId"));
        // No phone: the order id is the customer's search key.
        assertEquals("YA-1042", ticket.getCustomer().getSearchkey());
        TicketLineInfo soup = ticket.getLine(0);
        assertEquals("p1", soup.getProductID());
        // The gross unit_price 11.0 with 10 % tax gives a net price of 11.0 / 1.10 = 10.0.
        assertEquals(10.0, soup.getPrice(), 1e-9);
        assertEquals("010", soup.getProperty("product.taxcategoryid"));
        // Each option's group and name are joined with a space, and the instructions follow after
        // "; ".
        assertEquals("Size Large; No salt", soup.getProductAttSetInstDesc());
        TicketLineInfo bread = ticket.getLine(1);
        // The auxiliary line matches no product. It is marked as a product-com line and keeps its
        // parent's external line id as a property.
        assertNull(bread.getProductID());
        assertTrue(bread.isProductCom());
        assertEquals("1", bread.getProperty("yaadro.parent_external_line_id"));
    }

    @Test
    void withoutTheDefaultTaxTheTicketHasNoLines() {
        // Category 999 is not in TAXES, so no line finds its tax and every line is dropped.
        StringUtils.props.setProperty("taxcategoryid", "999");
        OrderParserYaadro parser = new OrderParserYaadro();
        OnlineOrder order = parser.getOrder(new JSONObject("{\"id\":\"77\",\"customer\":{\"name\":\"Ola\",\"phone\":\"0509\"},"
                + "\"items\":[{\"name\":\"Fish Soup\",\"quantity\":1,\"unit_price\":11.0}]}"));
        TicketInfo ticket = parser.getTicket(dlSales, order, TAXES);
        assertEquals(0, ticket.getLinesCount());
        // With a phone given, the phone becomes the customer's search key in place of the order
        // id.
        assertEquals("0509", ticket.getCustomer().getSearchkey());
    }

    @Test
    void wooCommerceOrderLinesKeepTheNetPriceAndTheBillingCustomer() {
        StringUtils.props.setProperty("taxcategoryid", "010");
        OrderParserWC parser = new OrderParserWC();
        OnlineOrder order = parser.getOrder(new JSONObject("{\"id\":315,\"date_created\":\"2026-03-01T10:15:00\",\"customer_note\":\"No onions\","
                + "\"billing\":{\"first_name\":\"Ana\",\"last_name\":\"Ruiz\",\"phone\":\"0551\",\"address_1\":\"9 Dock St\"},"
                + "\"line_items\":[{\"name\":\"Fish Soup\",\"quantity\":3,\"price\":10},{\"name\":\"Gift Card\",\"quantity\":1,\"total\":\"25.00\"}]}"));
        // The WooCommerce id is already numeric, and the portal name is fixed by the parser.
        assertEquals(315, order.getOrderId());
        assertEquals("WooCommerce", order.getPortal());

        TicketInfo ticket = parser.getTicket(dlSales, order, TAXES);
        // The customer name is billing first_name and last_name joined with a space, and the
        // billing phone is the search key.
        assertEquals("Ana Ruiz", ticket.getCustomer().getName());
        assertEquals("0551", ticket.getCustomer().getSearchkey());
        assertEquals("No onions", ticket.getProperty("comments"));
        assertEquals("p1", ticket.getLine(0).getProductID());
        // The line's price 10 is kept as the net price, not divided by the tax, and its quantity 3
        // becomes the multiplier.
        assertEquals(10.0, ticket.getLine(0).getPrice(), 1e-9);
        assertEquals(3.0, ticket.getLine(0).getMultiply(), 1e-9);
        // A line without a unit price is priced from its total.
        assertEquals(25.0, ticket.getLine(1).getPrice(), 1e-9);
    }
}
