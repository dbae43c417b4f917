package cn.zalleno.runnerdemo;

import android.graphics.Bitmap;

/**
 * A posted step chosen by kind. Kind 5 shows a drawn QR code on MainActivity, if the activity is
 * still alive and the code is still for the link it shows.
 */
public final class QrCodeTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object key;
    public final Object value;

    public QrCodeTask(Object target, Object key, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.key = key;
        this.value = value;
    }

    @Override
    public final void run() {
        if (kind == 5) {
            MainActivity activity = (MainActivity) target;
            if (activity.isDestroyed() || !key.equals(activity.qrText)) return;
            activity.qrView.setImageBitmap((Bitmap) value);
            activity.uploadInfoView.setText("扫码查看骑手位置：" + key);
        }
    }
}
