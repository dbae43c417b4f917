// Stand-in for androidx.profileinstaller.DexProfileData (used as a type only).
package app.tasks;

public class CachedResult {
}
