/*
 * Dispatches one view click to the owner chosen by kind, so one listener class serves a location
 * card button, a map recenter button, a navigation overlay dismiss button and any plain Runnable.
 * The target must have the type that kind expects, or the cast throws ClassCastException.
 */
package app.delivery.ui;

import android.view.View;

import app.map.model.GeoPoint;
import app.map.CameraMove;
import app.map.MapController;
import app.navigation2.NavigationOverlay;

public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        Object target = this.target;
        switch (kind) {
        case 0: {
            // 定位卡片上的按钮
            LocationCardView owner = (LocationCardView) target;
            // An action supplied by the caller replaces the card's own startLocating behaviour.
            if (owner.locationAction != null) {
                owner.locationAction.run();
            } else {
                owner.startLocating();
            }
            break;
        }
        case 1: {
            // 重新跟随定位点
            MapController owner = (MapController) target;
            // 仅在跟随模式下才允许重新跟随
            if (owner.tracking) {
                // With a known fix, the camera animates for 350 ms and the method returns early.
                // Without one, pendingRecenter is set instead.
                if (owner.lastLocation != null) {
                    owner.wasFollowing = true;
                    // 将 Android 的 Location 转换为地图 SDK 内部坐标系统中的坐标
                    GeoPoint loc = owner.toGeoPoint(owner.lastLocation);
                    CameraMove cu = new CameraMove(null, null);
                    cu.label = loc;
                    owner.animateCamera(cu, 350L, null);
                    return;
                }
                // 如果还没有位置，记录一个待重查标志
                owner.pendingRecenter = true;
            }
            break;
        }
        case 2: {
            NavigationOverlay owner = (NavigationOverlay) target;
            owner.dismissAction.run();
            break;
        }
        // Every kind other than 0, 1 and 2 treats target as a Runnable.
        default: {
            ((Runnable) target).run();
            break;
        }
        }
    }
}
