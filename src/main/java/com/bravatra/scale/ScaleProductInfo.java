/*
 * Holds one product row for the scale, filled by getSerializerRead from columns 1 to 8 of a
 * DataRead, and formats the product's sell price with tax included. The constructor fixes the
 * price format from the number of currency decimals. setTax must be called before getPriceSellTax,
 * printPriceSellTax or toString, because they read the tax rate and a null taxInfo throws
 * NullPointerException. getKey exposes the product code as the key.
 */
package com.bravatra.scale;

import com.peltalia.data.loader.DataRead;
import com.peltalia.data.loader.IKeyed;
import com.peltalia.data.loader.SerializerRead;
import com.peltalia.format.Formats;
import com.peltalia.pos.ticket.TaxInfo;
import com.peltalia.pos.util.StringUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.ParsePosition;

public class ScaleProductInfo implements IKeyed, Serializable {

	protected String m_ID; 
	protected String m_sRef; 
	protected String m_sCode; 
	protected String m_sName; 
	protected boolean m_bScale;
	protected String categoryid;
	protected String taxcategoryid;
	/**
	 * Neither the constructor nor the serializer sets this; only setTax assigns it.
	 */
	private TaxInfo taxInfo;
	protected double m_dPriceBuy; 
	protected double m_dPriceSell; 
	DecimalFormat priceFormat;
	protected boolean m_bIsSelected;
	
	/** Creates a new instance of ScaleProductInfo */
	public ScaleProductInfo() {
		m_ID = null;
		m_sRef = "0000";
		m_sCode = "0000";
		m_sName = null;
		m_dPriceBuy = 0.0;
		m_dPriceSell = 0.0;
		m_bScale = false;
		// Products start out selected, and the serializer sets this to true again.
		m_bIsSelected = true;
		categoryid = null;
		taxcategoryid = null;
		
		// For 0 to 4 decimals the pattern has that many fixed fraction digits. Any other count
		// falls back to two, so 5 gives "#0.00".
		int dec = Formats.getCurrencyDecimals();
		if(dec ==0){
			this.priceFormat = new DecimalFormat("#0");
		}else if(dec ==1){
			this.priceFormat = new DecimalFormat("#0.0");
		}else if(dec ==2){
			this.priceFormat = new DecimalFormat("#0.00");
		}else if(dec ==3){
			this.priceFormat = new DecimalFormat("#0.000");
		}else if(dec ==4){
			this.priceFormat = new DecimalFormat("#0.0000");
		}else{
			this.priceFormat = new DecimalFormat("#0.00");
		}
	}

	public final String getID() {
		return m_ID;
	}

	public final void setID(String sID) {
		m_ID = sID;
	}

	public final String getReference() {
		return m_sRef;
	}

	public final void setReference(String sRef) {
		m_sRef = sRef;
	}

	public final String getCode() {
		return m_sCode;
	}

	public final void setCode(String sCode) {
		m_sCode = sCode;
	}

	public final String getName() {
		return m_sName;
	}

	public final String printName() {
		return StringUtils.encodeXML(m_sName);
	}

	public final void setName(String sName) {
		m_sName = sName;
	}

	
	public final boolean isScale() {
		return m_bScale;
	}

	
	public final void setScale(boolean is) {
		m_bScale = is;
	}
	
	public final String getCategoryID() {
		return categoryid;
	}

	public final void setCategoryID(String value) {
		categoryid = value;
	}
	
	public final String getTaxCategoryID() {
		return taxcategoryid;
	}

	public final void setTaxCategoryID(String value) {
		taxcategoryid = value;
	}
	
	public final double getPriceBuy() {
		return m_dPriceBuy;
	}

	public final void setPriceBuy(double dPrice) {
		m_dPriceBuy = dPrice;
	}

	public final double getPriceSell() {
		return m_dPriceSell;
	}

	public final void setPriceSell(double dPrice) {
		m_dPriceSell = dPrice;
	}

	/**
	 * @return the sell price including tax, formatted to the currency decimals
	 */
	public final String getPriceSellTax() {
		// The rate is applied as a fraction. A sell price of 10 with a rate of 0.21 gives 12.1,
		// which is formatted as "12.10" with two currency decimals.
		double price = m_dPriceSell * (1.0 + taxInfo.getRate());
		return priceFormat.format(price); 
	}
	public String printPriceSell() {
		return Formats.CURRENCY.formatValue(getPriceSell());
	}
	public String printPriceSellTax() {
		// Formats the price to the currency decimals, parses it back from index 0, then applies
		// the currency format. The printed value is therefore the price already rounded to the
		// currency decimals.
		return Formats.CURRENCY.formatValue(priceFormat.parse(getPriceSellTax(), new ParsePosition(0)).doubleValue());
	}

	public static SerializerRead getSerializerRead() {
		return new SerializerRead() {
			@Override
			public Object readValues(DataRead dr) {
				ScaleProductInfo o = new ScaleProductInfo();
				// Columns are read in this order: 1 ID, 2 reference, 3 code, 4 name, 5 buy price,
				// 6 sell price, 7 tax category, 8 category. The scale flag and tax info are not
				// read, so m_bScale stays false and setTax is still needed.
				o.m_ID = dr.getString(1);
				o.m_sRef = dr.getString(2); 
				o.m_sCode = dr.getString(3); 
				o.m_sName = dr.getString(4);  
				o.m_dPriceBuy = dr.getDouble(5); 
				o.m_dPriceSell = dr.getDouble(6); 
				o.taxcategoryid = dr.getString(7);
				o.categoryid = dr.getString(8);
				o.m_bIsSelected = true; 
				return o;
			}
		};
	}
	@Override
	public final String toString() {
		// Calls printPriceSellTax, so it also needs setTax to have been called first.
		return m_sCode + " - " + m_sName + " (" +printPriceSellTax() +")";
	}
	@Override
	public final String getKey() {
		// The key is the product code, not m_ID.
		return getCode();
	}
	public final void setSelected(boolean value) {
		m_bIsSelected = value;
	}

	public final boolean isSelected() {
		return m_bIsSelected;
	}
	
	public final void setTax(TaxInfo taxinfo) {
		this.taxInfo = taxinfo;
	}

}
