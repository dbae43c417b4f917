/*
 * Mutable record that describes one delivery order, its receiver and its destination; every field
 * is public, unchecked and starts at the Java default value.
 */
package app.delivery.ui;

import cn.zalleno.mapsdk.delivery.DeliveryPoint;
import cn.zalleno.mapsdk.delivery.DeliveryVehicleType;

public final class DeliveryOrderInfo {
    public String orderId;
    public String receiverName;
    public String receiverAddress;
    public DeliveryPoint point;
    public DeliveryVehicleType vehicleType;
    public long createdTime;
    public boolean urgent;
    public String remark;
}
