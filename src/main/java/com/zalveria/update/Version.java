/*
 * Parses and orders semantic version strings of the form major.minor.patch with an optional
 * pre-release tag, and rejects anything else with IllegalArgumentException. The constructor
 * validates and stores the three numbers, the tag and a normalized string. equals, hashCode and
 * compareTo work only on the numbers and the tag.
 */
package com.zalveria.update;

import java.util.Arrays;
import java.util.Objects;

public final class Version implements Comparable<Version> {
    private final long[] core;
    private final String pre;
    private final String normalized;

    public Version(String raw) {
        if (raw == null) throw new IllegalArgumentException("VERSION_FORMAT");
        // Example: "v1.02.3-rc.1+build.7" loses the v, then the +build.7 metadata, leaving core 1,
        // 2, 3, tag rc.1 and normalized text 1.2.3-rc.1.
        String value = raw.trim().replaceFirst("^[vV]", "");
        value = value.split("\\+", 2)[0];
        if (value.isEmpty()) throw new IllegalArgumentException("VERSION_FORMAT");
        String[] parts = value.split("-", 2);
        // The -1 limit keeps empty trailing parts, so 1.2.3. yields four parts and is rejected
        // instead of being read as 1.2.3.
        String[] numbers = parts[0].split("\\.", -1);
        if (numbers.length != 3) throw new IllegalArgumentException("VERSION_FORMAT");
        core = new long[3];
        for (int i = 0; i < 3; i++) {
            // Allowing at most nine digits keeps each number far inside long range; leading zeros
            // are accepted and dropped by parsing.
            if (!numbers[i].matches("[0-9]{1,9}")) {
                throw new IllegalArgumentException("VERSION_FORMAT");
            }
            core[i] = Long.parseLong(numbers[i]);
        }
        if (parts.length == 2) {
            if (parts[1].isEmpty()) throw new IllegalArgumentException("VERSION_FORMAT");
            for (String identifier : parts[1].split("\\.", -1)) {
                if (identifier.isEmpty() || !identifier.matches("[0-9A-Za-z-]+")) {
                    throw new IllegalArgumentException("VERSION_FORMAT");
                }
            }
            pre = parts[1];
        } else {
            pre = "";
        }
        normalized = core[0] + "." + core[1] + "." + core[2]
                + (pre.isEmpty() ? "" : "-" + pre);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Version)) return false;
        Version that = (Version) o;
        // Because leading zeros and build metadata are discarded during parsing, v1.02.3+x equals
        // 1.2.3.
        return Arrays.equals(core, that.core) && Objects.equals(pre, that.pre);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(core) + Objects.hashCode(pre);
    }

    public long major() {
        return core[0];
    }

    public long minor() {
        return core[1];
    }

    public long patch() {
        return core[2];
    }

    public String preRelease() {
        return pre;
    }

    @Override
    public String toString() {
        return normalized;
    }

    @Override
    public int compareTo(Version other) {
        if (other == null) return 1;
        for (int i = 0; i < 3; i++) {
            int result = Long.compare(core[i], other.core[i]);
            if (result != 0) return result;
        }
        // Tags compare identifier by identifier: numeric ones numerically and below alphanumeric
        // ones, and others in String order, so alpha.1 precedes alpha.beta.
        if (!pre.isEmpty() && !other.pre.isEmpty()) {
            String[] mine = pre.split("\\.", -1);
            String[] theirs = other.pre.split("\\.", -1);
            int count = Math.min(mine.length, theirs.length);
            for (int i = 0; i < count; i++) {
                boolean mineNumber = mine[i].matches("[0-9]{1,9}");
                boolean theirNumber = theirs[i].matches("[0-9]{1,9}");
                int result;
                if (mineNumber && theirNumber) {
                    result = Long.compare(Long.parseLong(mine[i]), Long.parseLong(theirs[i]));
                } else if (mineNumber != theirNumber) {
                    result = mineNumber ? -1 : 1;
                } else {
                    result = mine[i].compareTo(theirs[i]);
                }
                if (result != 0) return result;
            }
            // When one tag is a prefix of the other, the shorter sorts first, so alpha comes
            // before alpha.1.
            return Integer.compare(mine.length, theirs.length);
        }
        if (pre.isEmpty() == other.pre.isEmpty()) return 0;
        // A release ranks above its own pre-release, so 1.0.0-rc.1 compares below 1.0.0.
        return pre.isEmpty() ? 1 : -1;
    }
}
