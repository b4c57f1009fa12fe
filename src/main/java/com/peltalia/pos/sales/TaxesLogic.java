/*
 * Computes taxes for ticket lines from a tree of tax definitions, and finds the tax that applies
 * to a tax category and customer. The constructor sorts the flat tax list by application order and
 * links each tax under its parent id, so every node's children keep that order. collectTaxes walks
 * the node for a line's tax, and calculateTaxes(TicketInfo) sums the per-line results by tax id
 * into the ticket. The lookup methods scan the unsorted list directly and do not use the tree.
 */
package com.peltalia.pos.sales;

import com.peltalia.pos.customers.CustomerInfoExt;
import com.peltalia.pos.inventory.TaxCategoryInfo;
import com.peltalia.pos.ticket.TaxInfo;
import com.peltalia.pos.ticket.TicketInfo;
import com.peltalia.pos.ticket.TicketLineInfo;
import com.peltalia.pos.ticket.TicketTaxInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaxesLogic {
	
	private List<TaxInfo> taxInfos;
	/**
	 * Maps each tax id to its node in the tree.
	 */
	private Map<String, TaxesLogicElement> elementsById;
	
	public TaxesLogic(List<TaxInfo> taxInfos) {
		
		this.taxInfos = taxInfos;
		
		elementsById = new HashMap<>();
		
		List<TaxInfo> temp = new ArrayList<TaxInfo>();
		temp.addAll(taxInfos);
		// Sorting first attaches children in ascending application order, which is the order
		// collectTaxes applies them in; a null application order fails on unboxing.
		Collections.sort(temp, new Comparator() {
			
			public int compareApplicationOrder(TaxInfo t1, TaxInfo t2){
				if (t1.getApplicationOrder() < t2.getApplicationOrder()){
					return -1;
				} else if (t1.getApplicationOrder().intValue() == t2.getApplicationOrder().intValue()){
					return 0;
				}
				return 1;
			}
			
			@Override
			public int compare(Object o1, Object o2) {				
				return compareApplicationOrder((TaxInfo)o1,(TaxInfo) o2);
			}
		});
		
		// Holds placeholder nodes for parent ids not yet seen, gathering their children until the
		// parent arrives. Taxes with a null parent id all gather under the placeholder keyed by
		// null.
		Map<String, TaxesLogicElement> futureFathers = new HashMap<>();
		
		for(TaxInfo taxInfo: temp){
			TaxesLogicElement newTax = new TaxesLogicElement(taxInfo);

			TaxesLogicElement father = elementsById.get(taxInfo.getParentID());
			if (father == null) {
				father = futureFathers.get(taxInfo.getParentID());
				if (father == null) {
					father = new TaxesLogicElement(null);
					futureFathers.put(taxInfo.getParentID(), father);					
				}
			}
			father.getSons().add(newTax);

			// Children that named this tax as parent before it appeared move from the placeholder
			// to the real node, and the placeholder is dropped. Example: child C (order 1) comes
			// before parent P (order 2), waits under a placeholder for P's id, then becomes P's
			// child.
			TaxesLogicElement futureAdoptive = futureFathers.get(taxInfo.getId());
			if (futureAdoptive != null) {
				newTax.getSons().addAll(futureAdoptive.getSons());
				futureFathers.remove(taxInfo.getId());
			}
			elementsById.put(taxInfo.getId(), newTax);

		}
		
	}
	
	public void calculateTaxes(TicketInfo ticket) {
		
		List<TicketTaxInfo> taxes = new ArrayList<TicketTaxInfo>();
		
		for(TicketLineInfo line: ticket.getLines()) {
			// Each line is taxed on its discounted sub-value, and the per-line lists are merged so
			// one entry per tax id remains.
			taxes = mergeTaxes(taxes, taxesForLine(line, ticket.getDiscountedSubValue(line)));
		}
		
		ticket.setTaxes(taxes);
		
	}
	
	public List<TicketTaxInfo> calculateTaxes(TicketLineInfo line) {
		
		// Unlike the ticket version, this taxes the line's sub-value without any discount.
		TaxesLogicElement geElement = findElement(line.getTaxInfo());
		
		return collectTaxes(line.getSubValue(), geElement);
		
	}
	
	private List<TicketTaxInfo> taxesForLine (TicketLineInfo line,  double lineSubValue) {

		TaxesLogicElement taxElement = findElement(line.getTaxInfo());
		
		return collectTaxes(lineSubValue, taxElement);

	}

	private List<TicketTaxInfo> collectTaxes(double lineSubValue, TaxesLogicElement taxElement) {

		List<TicketTaxInfo> result = new ArrayList<TicketTaxInfo>();
		// A leaf yields one tax entry on the given base. A node with children yields nothing
		// itself: each child is taxed on the line base or, when it cascades, on the base plus all
		// taxes from earlier children. Example: base 100 and a first child totalling 10 give a
		// cascading second child a base of 110, a non-cascading one 100.
		if (taxElement.getSons().isEmpty()) {
			TicketTaxInfo ticketTaxInfo = new TicketTaxInfo(taxElement.getTax());
			ticketTaxInfo.add(lineSubValue);
			result.add(ticketTaxInfo);
		} else {
			double curSum = lineSubValue;
			for (TaxesLogicElement son: taxElement.getSons()) {
				List<TicketTaxInfo> taxes = collectTaxes(son.getTax().isCascade() ? curSum : lineSubValue, son);
				result.addAll(taxes);
				curSum += sumTaxes(taxes);
			}
		}
		return result;
	}

	private TaxesLogicElement findElement(TaxInfo key) {
		
		// A missing tax is reported as a TaxesException wrapping a NullPointerException, thrown
		// unchecked through sneakyThrow.
		if(key == null) {
		    throw sneakyThrow(new TaxesException(new NullPointerException()));
		}
		
		return elementsById.get(key.getId());
		
	}
	
	private double sumTaxes(List<TicketTaxInfo> taxes) {
		double sum = 0;
		for(TicketTaxInfo tax:taxes) {
			sum += tax.getTax();
		}
		return sum;
	}
	
	private List<TicketTaxInfo> mergeTaxes(List<TicketTaxInfo> taxes1, List<TicketTaxInfo> taxes2) {
		
		// Adds into taxes1 in place and returns it: new tax ids are appended, and for an id
		// already present the extra entry's subtotal is added to the existing entry.
		for(TicketTaxInfo extraTax:taxes2) {
			TicketTaxInfo ticketTax = findTaxLine(taxes1, extraTax.getTaxInfo().getId());
			if(ticketTax == null) {
				taxes1.add(extraTax);
			} else {
				ticketTax.add(extraTax.getSubTotal());
			}
		}
		
		return taxes1;
		
	}
	
	private TicketTaxInfo findTaxLine(List<TicketTaxInfo> taxes, String taxid) {
		
		for(TicketTaxInfo tax: taxes) {
			if(taxid.equals(tax.getTaxInfo().getId())) {
				return tax;
			}
		}
		
		return null;
		
	}
	
	public double getTaxRate(String tcid){
		return getTaxRate(tcid, null);
	}

	public double getTaxRate(TaxCategoryInfo tc){
		return getTaxRate(tc, null);
	}
	public double getTaxRate(TaxCategoryInfo tc, CustomerInfoExt customer){
		// A null category, like a null id or no matching tax below, gives a rate of 0.0.
		if (tc == null) {
			return 0.0;//no tax category?, assume no tax needed
		} else {
			return getTaxRate(tc.getID(), customer);
		}
	}

	public double getTaxRate(String tcid, CustomerInfoExt customer){
		double taxRate = 0.0;
		if(tcid == null){
			return 0.0;
		}else{
			TaxInfo tax = getTaxInfo(tcid, customer);
			if (tax == null) {
				taxRate = 0.0;
			} else {
				taxRate = tax.getRate();
			}
		}
		return taxRate;
	}
	
	public TaxInfo getTaxInfo(String tcid){
		return getTaxInfo(tcid, null);
	}

	public TaxInfo getTaxInfo(TaxCategoryInfo tc){
		return getTaxInfo(tc.getID(), null);
	}
	public TaxInfo getTaxInfo(TaxCategoryInfo tc, CustomerInfoExt customer){
		return getTaxInfo(tc.getID(), customer);
	}

	public TaxInfo getTaxInfo(String tcid, CustomerInfoExt customer){
		TaxInfo retTaxInfo = null;
		for (TaxInfo t : taxInfos) {
			// Only root taxes for the category count. An exact match on the customer's tax
			// category returns at once, as does the first tax without a customer category when the
			// customer has none; otherwise a tax without a customer category is kept as a
			// fallback, the last such one winning, and null means nothing matched.
			if(t.getParentID() == null && t.getTaxCategoryID().equals(tcid)){
				//We have found a match on taxCategory, 
				//now check if this tax also applies to the customer's taxCustCategory
				if((customer == null || customer.getTaxCustCategoryID() == null) && t.getTaxCustCategoryID() == null){
					//no customer used in taxes
					return t;
				}else if((customer != null && customer.getTaxCustCategoryID() != null) &&
						 customer.getTaxCustCategoryID().equals(t.getTaxCustCategoryID()) ){
					//best case the tax also has a custCategory and the customer has it as well
					//and they are the same
					//-> stop search, this is the tax
					return t;
				}else if(t.getTaxCustCategoryID() == null){
					//candidate, but better we find a tax with the specific custcategory
					retTaxInfo = t;
				}
			}
		}
		return retTaxInfo;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
