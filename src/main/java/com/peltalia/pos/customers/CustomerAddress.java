/*
 * Holds one delivery address of a customer, with a name, phone and latitude and longitude kept as
 * text, linked to its customer by customerId.
 */
package com.peltalia.pos.customers;

import java.io.Serializable;

/**
 * One delivery address of a customer.
 */
public class CustomerAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Row id, set by the code that creates or reads the row; DataLogicCustomers.saveNewAddress
     * writes it unchanged.
     */
    private String id;
    /**
     * The CUSTOMERS id this address belongs to, stored in CUSTOMERADDRESSES.CUSTOMER.
     */
    private String customerId;
    private String name;
    private String address;
    private String phone;
    /**
     * Kept as text, exactly as read and written by DataLogicCustomers.
     */
    private String latitude;
    private String longitude;

    public CustomerAddress() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /** The address as it is printed on a delivery ticket. */
    @Override
    public String toString() {
        // A null address becomes empty text, so a combo box showing this object, as in
        // JCustomerFinder, shows a blank entry instead of "null".
        return address == null ? "" : address;
    }
}
