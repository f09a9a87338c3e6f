/*
 * Declares an empty public class with no fields or methods.
 */
package com.autonavi.localsearch.widget;

public class POIDetailLocalRecommendManager {
}
