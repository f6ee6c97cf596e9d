package com.quameren.desktop.analytics;

// Marker interface.
public interface AnalyticsEventMarker {
}
