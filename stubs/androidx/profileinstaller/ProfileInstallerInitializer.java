// Stand-in for androidx.profileinstaller.ProfileInstallerInitializer (used as a type only).
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
