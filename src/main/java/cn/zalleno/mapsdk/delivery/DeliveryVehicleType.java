/*
 * Enumeration of delivery vehicle types; CAR is its only constant.
 */
package cn.zalleno.mapsdk.delivery;

public enum DeliveryVehicleType {
    CAR
}
