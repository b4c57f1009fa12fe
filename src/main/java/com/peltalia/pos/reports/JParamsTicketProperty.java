/*
 * A report parameter panel that lets the user pick or type an attribute value, then turns that
 * text into a two-part filter for a report query. init must run before activate, because init
 * prepares the ATTRIBUTEVALUE query that activate runs to fill the editable combo box. createValue
 * reads whatever text is in the combo box editor and returns a comparison operator plus a wildcard
 * pattern. getSerializerWrite declares the matching OBJECT and STRING types used to write those
 * two values into the query.
 */
package com.peltalia.pos.reports;

import com.peltalia.data.gui.ComboBoxValModel;
import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.Datas;
import com.peltalia.data.loader.QBFCompareEnum;
import com.peltalia.data.loader.SentenceList;
import com.peltalia.data.loader.SerializerRead;
import com.peltalia.data.loader.SerializerWrite;
import com.peltalia.data.loader.SerializerWriteBasic;
import com.peltalia.data.loader.StaticSentence;
import com.peltalia.pos.forms.AppView;
import com.peltalia.pos.inventory.AttributeInfo;
import com.peltalia.pos.sales.DataLogicReceipts;

import java.util.List;

public class JParamsTicketProperty extends javax.swing.JPanel implements ReportEditorCreator {
    
    /**
     * Query built in init that yields one entry per attribute value; it stays unset if building
     * the sentence throws.
     */
    private SentenceList m_sentcat;    
    private ComboBoxValModel m_CategoryModel;

    /** Creates new form JParamsTicketProperty */
    public JParamsTicketProperty() {
        initComponents();
    }

    public void init(AppView app) { 
        
        DataLogicReceipts dlReceipts = (DataLogicReceipts) app.getBean("com.peltalia.pos.sales.DataLogicReceipts");                
       
        // Possible attribute values
        try {
            // Rows come sorted by attribute and then by value, so values of the same attribute sit
            // next to each other in the list.
            m_sentcat = new StaticSentence(app.getSession(), "SELECT ID, VALUE FROM ATTRIBUTEVALUE ORDER BY ATTRIBUTE_ID, VALUE"
                , null, new SerializerRead() { public Object readValues(DataRead dr) {
                    // Column 2, the value text, is passed for both constructor arguments, so the
                    // selected ID column is never read.
                    return new AttributeInfo(dr.getString(2), dr.getString(2));
                }});
        } catch(Exception e) {
        }     
        m_CategoryModel = new ComboBoxValModel();
    }

    public void activate() {
        
        // los valores
        List catlist = m_sentcat.list();
        // A null at index 0 gives the combo box a blank first entry ahead of the real values.
        catlist.add(0, null);
        // A fresh model is built on each activation, so values added since the last visit appear
        // in the list.
        m_CategoryModel = new ComboBoxValModel(catlist);
        m_jCategory.setModel(m_CategoryModel);                        
    }      
  
    public SerializerWrite getSerializerWrite() {
        // One entry per element of the array from createValue: the comparison operator first, then
        // the pattern string.
        return new SerializerWriteBasic(new Datas[] {Datas.OBJECT, Datas.STRING});
    }
    
    public java.awt.Component getComponent() {
        return this;
    }
    
    public Object createValue() {
        
        Object[] afilter = new Object[2];
          
        // Empty editor text selects COMP_NONE so the condition is left out of the filter; any
        // other text selects COMP_LIKE.
        afilter[0] = m_jCategory.getEditor().getItem().toString().equals("") ? QBFCompareEnum.COMP_NONE : QBFCompareEnum.COMP_LIKE;
        // The text is wrapped in percent signs for a substring match, so typing Red gives
        // {COMP_LIKE, "%Red%"} and an empty box gives {COMP_NONE, "%%"}.
        afilter[1] = "%"+ m_jCategory.getEditor().getItem().toString() +"%";                    
        
        return afilter;
    }  

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel2 = new javax.swing.JLabel();
        m_jCategory = new javax.swing.JComboBox();

        setBackground(com.peltalia.pos.config.LAFColors.COLOR_PANEL);
        setBorder(javax.swing.BorderFactory.createTitledBorder(null, com.peltalia.pos.forms.AppLocal.getIntString("label.ByAttribute"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, new java.awt.Font("Tahoma", 0, 11), com.peltalia.pos.config.LAFColors.COLOR_LABEL)); // NOI18N
        setPreferredSize(new java.awt.Dimension(400, 60));
        // With no layout manager, each child is placed by the setBounds calls below, inside the
        // 400 by 60 preferred size.
        setLayout(null);

        jLabel2.setForeground(com.peltalia.pos.config.LAFColors.COLOR_LABEL);
        jLabel2.setText(com.peltalia.pos.forms.AppLocal.getIntString("label.attribute")); // NOI18N
        add(jLabel2);
        jLabel2.setBounds(20, 30, 100, 14);

        m_jCategory.setEditable(true);
        add(m_jCategory);
        m_jCategory.setBounds(140, 20, 220, 25);
    }
    
    
    private javax.swing.JLabel jLabel2;
    private javax.swing.JComboBox m_jCategory;
    
}
