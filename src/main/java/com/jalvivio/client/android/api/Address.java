/*
 * Plain holder of a location's street address and phone. JalvivioAPIImpl.nearbyLocations fills it
 * from the "address" object of each location in the reply and attaches it with
 * Location.setAddress. When that object is missing, no Address is made.
 */
package com.jalvivio.client.android.api;

/**
 * Street address and phone of a location.
 */
public class Address {
    /**
     * A single street line, unlike UserFields, which also has address2. nearbyLocations fills only
     * these five keys.
     */
    private String address1;
    private String city;
    private String stateProvince;
    private String postalCode;
    private String phone;

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStateProvince() {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince) {
        this.stateProvince = stateProvince;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
