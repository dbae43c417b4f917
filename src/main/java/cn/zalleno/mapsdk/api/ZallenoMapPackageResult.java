/*
 * Empty class; instances carry no state or behaviour of their own.
 */
package cn.zalleno.mapsdk.api;

public class ZallenoMapPackageResult {
}
