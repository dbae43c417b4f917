package app.mapdata;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts .gz files starting with the prefix, or, for an empty prefix, those not starting with "z". */
public final class GzFileFilter implements FilenameFilter {
        public final String prefix;

        public GzFileFilter(String prefix) {
                this.prefix=prefix;
        }

        @Override
        public boolean accept(File directory, String name) {
                // Both the ".gz" and prefix checks are case-sensitive.
                return name.endsWith(".gz")&&(prefix.isEmpty()?!name.startsWith("z"):name.startsWith(prefix));
        }

}
