/*
 * Plain holder for one location from a nearby search. JalvivioAPIImpl.nearbyLocations fills it
 * from the reply. checkIn sends its code to the server and uses the same code to key the saved
 * short card number.
 */
package com.jalvivio.client.android.api;

/**
 * A merchant location near the guest, with its distance from the search point.
 */
public class Location {
    private String code;
    private String name;
    /**
     * Primitive doubles: nearbyLocations stores NaN here when the reply lacks a usable coordinate.
     */
    private double latitude;
    private double longitude;
    /**
     * Boxed, so an absent distance stays null instead of NaN.
     */
    private Double distance;
    private String hoursOfOperation;
    /**
     * Null when the reply had no address object for this location.
     */
    private Address address;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public String getHoursOfOperation() {
        return hoursOfOperation;
    }

    public void setHoursOfOperation(String hoursOfOperation) {
        this.hoursOfOperation = hoursOfOperation;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
