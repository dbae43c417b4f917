package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

/** Gives the app under test one signing certificate, as an installed APK has (SdkUtils.obtainCachedClient needs exactly one). */
public final class AppSigning {
    public static final Signature SIGNER = new Signature("636e2e7a616c6c656e6f2e72756e6e657264656d6f2d6465627567");

    private AppSigning() {
    }

    public static void register(Context context) {
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.signatures = new Signature[] {SIGNER};
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(info.signatures);
        info.signingInfo = signing;
    }
}
