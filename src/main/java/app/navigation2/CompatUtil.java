/*
 * Thin static helpers that each forward one call: enabling colorized notifications, hiding a
 * channel's badge, setting a configuration's color mode, and moving or copying a file with
 * java.nio.file.Files.
 */
package app.navigation2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.res.Configuration;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class CompatUtil {
    
    public static void enableColorized(Notification.Builder builder){
        builder.setColorized(true);
    }

    public static void hideBadge(NotificationChannel channel){
        channel.setShowBadge(false);
    }

    public static void setColorMode(Configuration configuration, int mode){
        configuration.colorMode = mode;
    }

    /**
     * The options array is passed straight to Files.move, and any IOException it raises reaches
     * the caller unchanged. copyFile below works the same way with Files.copy.
     */
    public static void moveFile(Path source, Path target, CopyOption[] options) throws IOException {
        Files.move(source, target, options);
    }

    public static void copyFile(Path source, Path target, CopyOption[] options) throws IOException {
        Files.copy(source, target, options);
    }

}
