/*
 * Holds every column of a customer row read by DataLogicCustomers.CUSTOMER_READ, plus values that
 * exist only in memory: points earned on the current sale, the chosen delivery address and the
 * list of delivery addresses. DataLogicCustomers and DataLogicSales fill it, and
 * DataLogicSales.saveTicket reads it back when it updates debt and points. Nullable wrapper types
 * keep a database NULL distinct from zero; getPoints is the one getter that turns null into 0.
 */
package com.peltalia.pos.customers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The whole customer record (a CUSTOMERS row) plus its delivery addresses. Tickets carry it, so
 * it is Serializable.
 */
public class CustomerInfoExt extends CustomerInfo {

    /**
     * Fixes the serial form, since tickets carry this object.
     */
    private static final long serialVersionUID = 1L;

    private String taxid;
    private String card;
    private String taxcustomerid;
    private String notes;
    /**
     * Filled from MAXDEBT; may be null when the column is empty.
     */
    private Double maxdebt;
    private Boolean visible;
    private Date curdate;
    /**
     * Filled from CURDEBT. saveTicket and deleteTicketRows change it in the database through
     * COALESCE, so a null column counts as 0 there.
     */
    private Double curdebt;
    private String firstname;
    private String lastname;
    private String email;
    private String phone;
    private String phone2;
    private String fax;
    private String address;
    private String address2;
    private String postal;
    private String city;
    private String region;
    private String country;
    /**
     * Null when the POINTS column is empty; getPoints reads that as 0.0.
     */
    private Double points;
    /**
     * Not read from the database. saveTicket adds it to POINTS, except when an edited closed
     * ticket is saved again.
     */
    private double pointsEarned;
    private Double curAdvance;
    private Date advanceDate;
    /**
     * Null until a delivery address is chosen; getDeliveryAddress then falls back to the main
     * address.
     */
    private String deliveryAddress;
    /**
     * Final and created empty. DataLogicCustomers.getCustomer and DataLogicSales.loadCustomerExt2
     * fill it; a customer loaded any other way has no addresses.
     */
    private final List<CustomerAddress> addresses = new ArrayList<>();

    public CustomerInfoExt(String id) {
        super(id);
    }

    /**
     * Lets a record be built and then given its id, which CustomerInfo does not offer.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getTaxid() {
        return taxid;
    }

    public void setTaxid(String taxid) {
        this.taxid = taxid;
    }

    public String getCard() {
        return card;
    }

    public void setCard(String card) {
        this.card = card;
    }

    /** The customer tax category, which TaxesLogic matches against TAXES.CUSTCATEGORY. */
    public String getTaxCustCategoryID() {
        return taxcustomerid;
    }

    public void setTaxCustomerID(String taxcustomerid) {
        this.taxcustomerid = taxcustomerid;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public Double getMaxdebt() {
        return maxdebt;
    }

    public void setMaxdebt(Double maxdebt) {
        this.maxdebt = maxdebt;
    }

    public Boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Date getCurdate() {
        return curdate;
    }

    public void setCurdate(Date curdate) {
        this.curdate = curdate;
    }

    public Double getCurdebt() {
        return curdebt;
    }

    public void setCurdebt(Double curdebt) {
        this.curdebt = curdebt;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getPostal() {
        return postal;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * A null balance reads as 0.0, so callers can do arithmetic on it without a null check.
     */
    public double getPoints() {
        return points == null ? 0.0 : points;
    }

    public void setPoints(Double points) {
        this.points = points;
    }

    public double getPointsEarned() {
        return pointsEarned;
    }

    public void setPointsEarned(double pointsEarned) {
        this.pointsEarned = pointsEarned;
    }

    public Double getCurAdvance() {
        return curAdvance;
    }

    public void setCurAdvance(Double curAdvance) {
        this.curAdvance = curAdvance;
    }

    public Date getAdvanceDate() {
        return advanceDate;
    }

    public void setAdvanceDate(Date advanceDate) {
        this.advanceDate = advanceDate;
    }

    /** The address the current order goes to; the main address until another is chosen. */
    public String getDeliveryAddress() {
        // For example, with the main address "Main St 1" and nothing chosen, this returns "Main St
        // 1"; once "Dock 4" is set, it returns "Dock 4". Setting null brings back the fallback.
        return deliveryAddress == null ? address : deliveryAddress;
    }

    public void setDeliveryAddress(String deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public List<CustomerAddress> getAddresses() {
        // Returns the live list, not a copy, so the caller's changes show here.
        return addresses;
    }

    public void addAddress(CustomerAddress a) {
        addresses.add(a);
    }
}
