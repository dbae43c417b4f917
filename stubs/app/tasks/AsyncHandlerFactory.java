// Stand-in for androidx.profileinstaller.ProfileInstallerInitializer.Handler28Impl.
package app.tasks;

import android.os.Handler;
import android.os.Looper;

public final class AsyncHandlerFactory {
    public static Handler createAsync(Looper looper) {
        return Handler.createAsync(looper);
    }
}
