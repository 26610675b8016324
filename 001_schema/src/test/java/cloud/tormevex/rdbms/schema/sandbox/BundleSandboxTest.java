/*
 * Pins how BundleSandbox derives names from a bundle's symbolic name. sandbox appends an
 * underscore and a six-hex-digit suffix. isSandboxed accepts a name carrying that suffix in either
 * letter case, or carrying the ao_ prefix followed by the suffix, and rejects a bare name or one
 * with another suffix.
 */
package cloud.tormevex.rdbms.schema.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class BundleSandboxTest
{
    private static BundleSandbox sandbox(final String symbolicName)
    {
        final Bundle bundle = mock(Bundle.class);
        when(bundle.getSymbolicName()).thenReturn(symbolicName);
        return new BundleSandbox(bundle);
    }

    @Test
    public void suffixFollowsTheBundlesSymbolicName()
    {
        // the last six hex digits of the name's MD5 (a116e23d4617330daf9b9013414910f7)
        assertEquals("person_4910f7", sandbox("cloud.tormevex.rdbms.schema.test.plugin").sandbox("person"));
        // A different symbolic name gives a different suffix here, so the two plugins' tables do
        // not share a name.
        assertNotEquals("person_4910f7", sandbox("cloud.tormevex.rdbms.schema.test.other").sandbox("person"));
    }

    @Test
    public void isSandboxedTakesTheSuffixInEitherCaseAndTheAoPrefix()
    {
        final BundleSandbox sandbox = sandbox("cloud.tormevex.rdbms.schema.test.plugin");
        assertTrue(sandbox.isSandboxed("person_4910f7"));
        assertTrue(sandbox.isSandboxed("PERSON_4910F7"));
        assertTrue(sandbox.isSandboxed("ao_4910f7_person"));
        assertFalse(sandbox.isSandboxed("person"));
        assertFalse(sandbox.isSandboxed("person_4910f8"));
    }
}
