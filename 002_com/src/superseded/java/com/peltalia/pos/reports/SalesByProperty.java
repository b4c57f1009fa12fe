/*
 * Loads each payment total together with its receipt's attribute set for a receipt-date filter,
 * then groups those rows by the value of one named attribute into per-value sale counts and
 * amounts. loadInstance runs the query and keeps the rows. getSalesByProperty resets and
 * recomputes m_dPropertySalesTotal, so printPropertySalesTotal shows zero until a grouping call
 * and afterwards reflects only the latest one.
 */
package com.peltalia.pos.reports;

import com.peltalia.basic.BasicException;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.QBFBuilder;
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
    
    /**
     * Rows as loaded. The list is never null after loadInstance, because a null query result is
     * replaced by an empty list.
     */
    private List <SalesWithAttributes> m_lsaleswithattributes;
    /**
     * Grand total of the amounts summed by the most recent getSalesByProperty call.
     */
    private Double m_dPropertySalesTotal;
    
    private SalesByProperty() {   
    }   
    
    
    public static SalesByProperty loadInstance(AppView app, Object params)
        throws BasicException {
        SalesByProperty p = new SalesByProperty();
        // The params object is written as four values, an object and a timestamp for each of the
        // two RECEIPTS.DATENEW filter slots, and each result row is read into a
        // SalesWithAttributes.
        List saleswithattributes =
            new StaticSentence(
                app.getSession(),
                new QBFBuilder(
                    "SELECT PAYMENTS.TOTAL, RECEIPTS.ATTRIBUTES FROM PAYMENTS, RECEIPTS WHERE PAYMENTS.RECEIPT = RECEIPTS.ID  AND ?(QBF_FILTER) ",
                    new String[]{"RECEIPTS.DATENEW", "RECEIPTS.DATENEW"}),
                new SerializerWriteBasicComposed(new Datas[][]{{Datas.OBJECT, Datas.TIMESTAMP, Datas.OBJECT, Datas.TIMESTAMP }}),     
                 new SerializerReadClass(SalesWithAttributes.class)).list(params);        
         // Both branches start the total at zero, and the empty list lets getSalesByProperty call
         // size() safely.
         if (saleswithattributes == null) {
            p.m_lsaleswithattributes = new ArrayList<SalesWithAttributes>();
            p.m_dPropertySalesTotal = new Double(0.0);
        } else {
            p.m_lsaleswithattributes = saleswithattributes;        
            p.m_dPropertySalesTotal = new Double(0.0);
        }
        return p;
    }
        
    public String printPropertySalesTotal() {
        return Formats.CURRENCY.formatValue(m_dPropertySalesTotal);
    }
    
  
    /**
     * One group in the result, holding an attribute value, the number of rows in that group and
     * the sum of their amounts.
     */
    public static class  SalesByPropertyItem {
        
        private String m_PropertyName;
        private Double m_Amount;
        private Integer m_Count;
       
        public void setPropertyName(String propertyName) {
            m_PropertyName = propertyName;
        }
        
        public void setCount(Integer count) {
            m_Count = count;
        }        
        public void setSaleAmount(Double amount) {
            m_Amount = amount;
        }
        public String getPropertyValue() {
            return m_PropertyName;
        }
        public Integer getCount() {
            return m_Count;
        }        
        public Double getSaleAmount() {
            return m_Amount;
        }        
        
         /**
          * The name is XML-encoded so it can be embedded in report output.
          */
         public String printPropertyName() {
            return StringUtils.encodeXML(m_PropertyName);
        }
      
        
        public String printCount() {
            return Formats.INT.formatValue(m_Count);
        }        
        public String printSaleAmount() {
            return Formats.CURRENCY.formatValue(m_Amount);
        }
 
        
      
      }
    
    /**
     * One payment row, with its total and the receipt attributes parsed from XML bytes.
     */
    public static class SalesWithAttributes implements SerializableRead {
        
        private Double m_Amount;
        private CaselessProperties m_Properties;
    

    
     @Override
    public void readValues(DataRead dr) throws BasicException {
         // The indices follow the select order: the payment total first, then the attributes blob.
         m_Amount = dr.getDouble(1);
         m_Properties = new CaselessProperties();
          // An IOException while parsing is swallowed, so a row with unreadable attributes may
          // lack the key and be grouped under "Standard".
          try {
                byte[] img = dr.getBytes(2);
                if (img != null) {
                    m_Properties.loadFromXML(new ByteArrayInputStream(img));
                }
            } catch (IOException e) {
            }
         
    }    
    public Double getSaleAmount() {
         return m_Amount;
    }
    public Properties getAttributes() {
         return m_Properties;
    }
 }
 
  
   
  /**
   * Example with propertyName "color" and rows (10.0, Red), (5.0, red) and (3.0, absent): the
   * result is Red with 15.0 and a count of 2, then Standard with 3.0 and a count of 1, and the
   * total becomes 18.0. Groups keep first-seen order and first-seen spelling.
   */
  public  ArrayList <SalesByPropertyItem> getSalesByProperty(String propertyName){                
      
         ArrayList <SalesByPropertyItem> salesbyproperty = new ArrayList<SalesByPropertyItem>();
               
         // Resetting here stops repeated calls from adding onto the previous total.
         m_dPropertySalesTotal = new Double(0.0);
        if (m_lsaleswithattributes.size()> 0) {         
            try {
                    for (int i = 0; i < m_lsaleswithattributes.size(); i++) {
                        SalesWithAttributes swa = m_lsaleswithattributes.get(i);
                        SalesByPropertyItem sp = new SalesByPropertyItem();
                        if (swa.getAttributes().getProperty(propertyName)!= null) {
                            sp.setPropertyName(m_lsaleswithattributes.get(i).getAttributes().getProperty(propertyName));
                        } else {
                            sp.setPropertyName("Standard");
                        }
                        sp.setSaleAmount(m_lsaleswithattributes.get(i).getSaleAmount());
                        sp.setCount(1);
                        // A null amount throws during unboxing, and the catch below then ends the
                        // loop.
                        m_dPropertySalesTotal  =m_dPropertySalesTotal + m_lsaleswithattributes.get(i).getSaleAmount();
                        Boolean blUpdate = false;
                        if (salesbyproperty.size() > 0) {
                            for (int j=0; j < salesbyproperty.size(); j++) {
                                SalesByPropertyItem sbp = salesbyproperty.get(j);
                                // Values are matched ignoring case, so "Red" and "red" share one
                                // group.
                                if (sp.getPropertyValue().compareToIgnoreCase(sbp.getPropertyValue()) == 0) {
                                    sbp.setSaleAmount(sbp.getSaleAmount() + sp.getSaleAmount());
                                    sbp.setCount(sbp.getCount() + 1);
                                    salesbyproperty.set(j, sbp);
                                    blUpdate = true;
                                }
                                // Setting j to the size ends the inner scan after the first match.
                                if (blUpdate) {
                                    j = salesbyproperty.size();
                                }
                            }                    
                            // If no existing group matched, the row starts a new group with a
                            // count of 1.
                            if (!blUpdate) {
                                salesbyproperty.add(sp);
                            }
                        } else 
                            salesbyproperty.add(sp);
                    }
            }  catch (Exception e){                    
                // Any exception stops processing of the remaining rows, but the groups and total
                // built so far are still returned.
                System.out.println("Property Error " + e.toString());
            }
        }
        return salesbyproperty;
  }
}
