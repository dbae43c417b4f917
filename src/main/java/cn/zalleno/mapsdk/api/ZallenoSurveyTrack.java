/*
 * Empty class with no fields or methods of its own.
 */
package cn.zalleno.mapsdk.api;

public class ZallenoSurveyTrack {
}
