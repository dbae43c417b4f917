/*
 * An empty Binder subclass that adds no members.
 */
package cn.zalleno.mapsdk.internal;

import android.os.Binder;

public final class LocalBinder extends Binder {
}
