package cloud.tormevex.rdbms.schema.sandbox;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;

import org.osgi.framework.Bundle;

/**
 * An implementation of Sandbox which uses the name of the dependant bundle as its uniqueifier
 */
public class BundleSandbox implements Sandbox {

    private final String suffix, prefix;

    public BundleSandbox(Bundle bundle) {
        // Short hash of the bundle's symbolic name, used both as a lowercase suffix and an uppercase AO prefix
        String digest = aoCompatibleDigest(bundle.getSymbolicName());
        this.suffix = '_' + digest;
        this.prefix = "AO_" + digest.toUpperCase() + '_';
    }

    private static String aoCompatibleDigest(String bundleName) {
        @SuppressWarnings("deprecation")
        final String hash = Hashing.md5().hashString(bundleName, Charsets.UTF_8).toString();
        // Keep only the last 6 hex characters of the MD5 digest, lowercased. A digest ending
        // "a1b2c3" gives the suffix "_a1b2c3" and the prefix "AO_A1B2C3_".
        return hash.substring(hash.length() - 6, hash.length()).toLowerCase();
    }

    @Override
    public boolean isSandboxed(String name) {
        // Case-insensitive: a name counts as sandboxed if it has either the lowercase suffix or
        // the uppercase prefix.
        return name.toLowerCase().endsWith(suffix) || name.toUpperCase().startsWith(prefix);
    }

    @Override
    public String sandbox(String name) {
        return name + suffix;
    }

    @Override
    public String getSuffix() {
        return suffix;
    }

    @Override
    public String getAoPrefix() {
        return prefix;
    }
}
