/*
 * Empty interface with no methods, so any class can implement it.
 */
package cn.zalleno.mapsdk.api;

public interface ZallenoNavigationListener {
}
