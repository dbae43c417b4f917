/*
 * Filename filter whose accepted suffix is chosen by an integer kind fixed at construction, used
 * to pick pending, record, JSON or gzip files out of a directory listing.
 */
package cn.zalleno.mapsdk.internal;

import java.io.File;
import java.io.FilenameFilter;

public final class ExtensionFilter implements FilenameFilter {
    public final int kind;

    public ExtensionFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File directory, String name) {
        // Kinds 0 and 2 both match .pending, and 3 and 5 both match .json. Kinds 6 and 7, and any
        // unlisted value, match .gz. Matching is case-sensitive and ignores the directory.
        switch (this.kind) {
            case 0:
                return name.endsWith(".pending");
            case 1:
                return name.endsWith(".record");
            case 2:
                return name.endsWith(".pending");
            case 3:
                return name.endsWith(".json");
            case 4:
                // Excludes only the exact name latest.json, so track.json passes but latest.json
                // does not.
                return name.endsWith(".json") && !name.equals("latest.json");
            case 5:
                return name.endsWith(".json");
            case 6:
                return name.endsWith(".gz");
            case 7:
                return name.endsWith(".gz");
            default:
                return name.endsWith(".gz");
        }
    }
}
