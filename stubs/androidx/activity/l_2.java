// Stand-in for androidx.activity.ComponentActivity (R8 name l_2): n() is its accessor for super.onBackPressed().
package androidx.activity;

import android.app.Activity;

public class l_2 extends Activity {
    public static void n(l_2 activity) {
        activity.superOnBackPressed();
    }

    private void superOnBackPressed() {
        super.onBackPressed();
    }
}
