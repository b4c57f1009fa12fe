/*
 * Loads payments joined to their receipts and totals the payment amounts grouped by one chosen
 * receipt attribute. loadInstance runs the query once and keeps the rows, each pairing a payment
 * total with the receipt's attributes parsed from XML. getSalesByProperty groups those rows by the
 * value of a given attribute name, counting rows and summing amounts per value, and rebuilds the
 * grand total as it goes. printPropertySalesTotal reports that total, so it shows zero until
 * getSalesByProperty has run.
 */
package com.peltalia.pos.reports;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.QBFBuilder;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.data.loader.SerializableRead;
import com.peltalia.data.loader.SerializerReadClass;
import com.peltalia.data.loader.SerializerWriteBasicComposed;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.format.Formats;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SalesByProperty {
    private List<SalesWithAttributes> salesRows;
    /**
     * Shared by the grouping method and printPropertySalesTotal; loadInstance sets it to 0.0, and
     * each getSalesByProperty call resets and refills it.
     */
    private Double totalSales;


    private SalesByProperty() {
    }
    
    
    public static SalesByProperty loadInstance(AppView app, Object params) {
        
        SalesByProperty inst = new SalesByProperty();
        
        // QBFBuilder replaces ?(QBF_FILTER) with conditions on the listed columns, giving two
        // conditions on RECEIPTS.DATENEW, each built from a comparison operator and a timestamp;
        // params must supply these four values in that order.
        String sentence = "SELECT PAYMENTS.TOTAL, RECEIPTS.ATTRIBUTES FROM PAYMENTS, RECEIPTS " +
                        "WHERE PAYMENTS.RECEIPT = RECEIPTS.ID  AND ?(QBF_FILTER) ";
                                      
        SentenceList p = new StaticSentence(app.getSession(), 
                                              new QBFBuilder(sentence, new String[] {"RECEIPTS.DATENEW", "RECEIPTS.DATENEW",}), 
                                              new SerializerWriteBasicComposed(new Datas[][]{{Datas.OBJECT, Datas.TIMESTAMP, Datas.OBJECT, Datas.TIMESTAMP}}),
                                                  new SerializerReadClass(SalesWithAttributes.class));        
        
        // A receipt paid in several payments yields one row per payment, and each of those rows
        // carries the same receipt attributes.
        List<SalesWithAttributes> l = p.list(params);
                
        // A null result is replaced with an empty list so getSalesByProperty can call size()
        // without a null check.
        if (l == null) {
            // No hay valores
            inst.salesRows = new ArrayList<SalesWithAttributes>();
            inst.totalSales = 0.0;                     
        } else {
            inst.salesRows= l;            
            inst.totalSales = 0.0;                     
        }
        
        return inst;
    }    
    
    public String printPropertySalesTotal() {
        return Formats.CURRENCY.formatValue(totalSales);
    }
    
    /**
     * One query row: column 1 is the payment total and column 2 is the receipt's attribute XML as
     * bytes.
     */
    public static class SalesWithAttributes implements SerializableRead {
        
        private Double saleAmount;
        private CaselessProperties attributes;
        
        public void readValues(DataRead dr) throws BasicException {
            saleAmount = dr.getDouble(1);               
            
            attributes = new CaselessProperties();
            try {
                // A null value leaves the attribute set empty, and an IOException while parsing is
                // caught, so such a row later falls into the default group unless the property was
                // already loaded.
                byte[] attributesBD = dr.getBytes(2);               
                if (attributesBD != null) {
                    attributes.loadFromXML(new ByteArrayInputStream(attributesBD));
                }
            } catch (IOException e) {
            }
            
        }  

        public Double getSaleAmount() {
            return saleAmount;
        }
        

        public Properties getAttributes() {
            return attributes;
        }             
        
    }    
    
    /**
     * One report line: an attribute value with its number of payment rows and their summed amount.
     */
    public static class SalesByPropertyItem {
        private String propertyValue;
        private Double saleAmount;
        private Integer count;

        public void setPropertyName(String propertyName) {
            this.propertyValue = propertyName;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public void setSaleAmount(Double saleAmount) {
            this.saleAmount = saleAmount;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public Integer getCount() {
            return count;
        }

        public Double getSaleAmount() {
            return saleAmount;
        }
                
        public String printPropertyName() {
            return StringUtils.encodeXML(propertyValue);
        }        

        public String printCount() {
            return Formats.INT.formatValue(count);
        } 
        public String printSaleAmount() {
            return Formats.CURRENCY.formatValue(saleAmount);
        }            
    }                  
    
    public ArrayList<SalesByPropertyItem> getSalesByProperty(String PropertyId) {
        return getSalesByProperty(PropertyId, "Standard");
    }
    
    /**
     * Groups by a linear search over the result list, so cost grows with rows times distinct
     * values, and groups appear in the order each value is first seen.
     */
    public ArrayList<SalesByPropertyItem> getSalesByProperty(String PropertyId, String PropertyNameIfNull) {
        
        ArrayList<SalesByPropertyItem> result = new  ArrayList<SalesByPropertyItem>();
        
        totalSales = 0.0;
        if (salesRows.size() > 0) {     
            try {
                for(int i = 0; i < salesRows.size(); i++) {
                    SalesWithAttributes srw = salesRows.get(i);
                    SalesByPropertyItem sbp = new SalesByPropertyItem();
                    // Rows without the attribute are grouped under PropertyNameIfNull, which the
                    // one-argument overload sets to "Standard".
                    if (srw.getAttributes().getProperty(PropertyId) != null) {
                        sbp.setPropertyName(salesRows.get(i).getAttributes().getProperty(PropertyId));
                    } else {
                        sbp.setPropertyName(PropertyNameIfNull);
                    }
                    sbp.setSaleAmount(salesRows.get(i).getSaleAmount());
                    sbp.setCount(1);
                    
                    // The total is summed over every row regardless of its group, so it equals the
                    // sum of all group amounts.
                    totalSales = totalSales + salesRows.get(i).getSaleAmount();                
                
                    Boolean exists = false;
                    if (result.size() > 0) {
                    
                        for(int x = 0; x < result.size(); x++) {
                            SalesByPropertyItem sbpr = result.get(x);
                            // Matching ignores case: rows (Color=Red, 10), (Color=red, 5) and (no
                            // Color, 3) with PropertyId Color give Red: 15 over 2 and Standard: 3
                            // over 1, with a total of 18; each group keeps the spelling seen
                            // first.
                            if (sbp.getPropertyValue().compareToIgnoreCase(sbpr.getPropertyValue()) == 0) {
                                sbpr.setSaleAmount(sbpr.getSaleAmount() + sbp.getSaleAmount());
                                sbpr.setCount(sbpr.getCount() + 1);
                                result.set(x, sbpr);
                                exists = true;                               
                            }   
                            if (exists) {
                                // Setting x to the size ends the inner loop once a match has been
                                // merged.
                                x = result.size();
                            }
                        }
                        if (! exists) {
                            result.add(sbp);
                        }
                    } else {
                        result.add(sbp);
                    }                
                }
            }  catch (Exception e) {
               // On any exception the error is printed and the groups built so far are returned,
               // with totalSales covering only the rows already processed.
               System.out.println("Property Error " + e.toString()); 
            }   
        }
        
        return result;
    }        
}
