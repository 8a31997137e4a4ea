package com.cyrimex.android.model;

public enum VehicleType {
    BIKE("bike"),
    MOTO("moto"),
    CAR("car");

    private final String vehicleName;

    private VehicleType(String name) {
        vehicleName = name;
    }

    public boolean equalsName(String otherName) {
        return (otherName == null) ? false : vehicleName.equals(otherName);
    }

    /**
     * Returns the server name, sent as the route's vehicle.
     */
    public String toString(){
        return vehicleName;
    }

    /**
     * Unknown names fall back to MOTO; a null name throws NullPointerException from contentEquals.
     */
    public static VehicleType getContentType(String vehicleName) {

        for (VehicleType vt : VehicleType.values()) {
            if (vt.toString().contentEquals(vehicleName)) {
                return vt;
            }
        }

        return VehicleType.MOTO;
    }
}
