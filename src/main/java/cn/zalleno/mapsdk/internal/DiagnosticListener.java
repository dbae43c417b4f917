package cn.zalleno.mapsdk.internal;

import java.util.Map;

/** 接收导航状态变化和事件上报。 */
public interface DiagnosticListener {

    /** 状态变化。 */
    void onStateChanged(NavigationState state);

    /** 事件上报。 */
    void onEventReported(
            String category,
            String id,
            int intValue,
            String strValue,
            GeoPoint location,
            Double distMeters,
            Map extra);
}
