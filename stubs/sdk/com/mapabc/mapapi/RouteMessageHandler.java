package com.mapabc.mapapi;

/**
 * Stand-in for the mapabc map SDK's RouteMessageHandler: callbacks of a RouteOverlay. The
 * stand-in RouteOverlay has no draggable points and sends no events.
 */
public interface RouteMessageHandler {
    void onDrag(MapView mapView, RouteOverlay overlay, int index, GeoPoint point);

    void onDragBegin(MapView mapView, RouteOverlay overlay, int index, GeoPoint point);

    void onDragEnd(MapView mapView, RouteOverlay overlay, int index, GeoPoint point);

    boolean onRouteEvent(MapView mapView, RouteOverlay overlay, int index, int event);
}
