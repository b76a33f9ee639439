/*
 * Every test builds its permissions through the one reflective factory. The tests expect implies
 * to refuse a request whose algorithm, key size, mechanism or parameters differ from or exceed the
 * grant. They expect equals and hashCode to ignore the algorithm's case. They expect the
 * permission's own collection to keep CryptoPermissions in the order added and to reject adds once
 * read-only.
 */
package security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

import org.junit.Test;

// Creates the package-private javax.crypto.CryptoPermission as the platform's policy code does, then uses it as a Permission.
public class CryptoPermissionTest
{

    /**
     * Calls the first declared constructor, in reflection's unspecified order, whose parameter
     * count and types fit the arguments, else throws NoSuchMethodException; isInstance is false
     * for null, so a null argument never fits.
     */
    private static Permission permission(Object... args)
        throws Exception
    {
        for (Constructor<?> constructor : Class.forName("javax.crypto.CryptoPermission").getDeclaredConstructors()) {
            Class<?> types[] = constructor.getParameterTypes();
            boolean matches = types.length == args.length;
            for (int index = 0; matches && index < args.length; index++) {
                // int.class.isInstance is false even for an Integer, so int slots are checked by
                // hand; newInstance then unboxes, e.g. the 56 in permission("DES", 56).
                matches = types[index] == int.class ? args[index] instanceof Integer : types[index].isInstance(args[index]);
            }
            if (matches) {
                // The class is not public; a modular JDK must also open javax.crypto to this code,
                // or this call throws.
                constructor.setAccessible(true);
                return (Permission) constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException();
    }

    @Test
    public void decidesImplies()
        throws Exception
    {
        RC2ParameterSpec spec = new RC2ParameterSpec(64);
        Permission rc2 = permission("RC2", 128, spec);
        // An empty granted name is expected to cover this whole request, while an empty requested
        // name is refused further down.
        assertTrue(permission("").implies(permission("RC2", 128, spec, "KeyEscrow")));
        // Names compare without case, and 64 granted bits cover 56 requested.
        assertTrue(permission("des", 64).implies(permission("DES", 56)));
        // RC2 specs compare by effective key bits: 40 requested fits within 64 granted.
        assertTrue(rc2.implies(permission("RC2", 128, new RC2ParameterSpec(40))));
        assertTrue(permission("AES", "KeyEscrow").implies(permission("AES", 128, "KeyEscrow")));
        assertFalse(rc2.implies(new AllPermission()));
        assertEquals(rc2, permission("RC2", 128, spec));
        assertEquals(rc2.hashCode(), permission("RC2", 128, spec).hashCode());
        assertNull(rc2.getActions());
        assertTrue(rc2.toString().contains("RC2 128"));
    }

    @Test
    public void comparesAlgorithmKeySizeAndMechanism()
        throws Exception
    {
        assertFalse(permission("DES").implies(permission("AES", 56)));
        assertFalse(permission("AES", 128).implies(permission("", 128)));
        assertFalse(permission("AES", 128).implies(permission("AES", 256)));
        // Mechanisms must match, and a grant with a mechanism does not cover a request with none.
        assertFalse(permission("AES", 128, "KeyEscrow").implies(permission("AES", 128, "KeyRecovery")));
        assertFalse(permission("AES", 128, "KeyEscrow").implies(permission("AES", 128)));
    }

    @Test
    public void comparesParameters()
        throws Exception
    {
        RC2ParameterSpec rc2 = new RC2ParameterSpec(64);
        assertFalse(permission("RC2", 128, rc2).implies(permission("RC2", 128, new RC2ParameterSpec(128))));
        // RC5 specs read (version, rounds, word size): 12 rounds requested exceed 8 granted, as
        // 1000 PBE iterations exceed 500.
        assertFalse(permission("RC5", 128, new RC5ParameterSpec(16, 8, 32)).implies(permission("RC5", 128, new RC5ParameterSpec(16, 12, 32))));
        assertFalse(permission("PBE", 128, new PBEParameterSpec(new byte[8], 500)).implies(permission("PBE", 128, new PBEParameterSpec(new byte[8], 1000))));
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        // IvParameterSpec has no equals of its own, so only the same instance passes and the
        // equal-content copy below is refused.
        assertTrue(permission("DES", 56, iv).implies(permission("DES", 56, iv)));
        assertFalse(permission("DES", 56, iv).implies(permission("DES", 56, new IvParameterSpec(new byte[8]))));
        assertFalse(permission("RC2", 128, rc2).implies(permission("RC2", 128, new RC5ParameterSpec(16, 8, 32))));
        // A grant with a spec does not cover a request without one; the reverse holds on the next
        // line.
        assertFalse(permission("RC2", 128, rc2).implies(permission("RC2", 128)));
        assertTrue(permission("RC2", 128).implies(permission("RC2", 128, rc2)));
    }

    @Test
    public void equalsAgreesWithHashCode()
        throws Exception
    {
        RC5ParameterSpec spec = new RC5ParameterSpec(16, 8, 32);
        Permission permission = permission("RC5", 128, spec, "KeyEscrow");
        Permission same = permission("RC5", 128, spec, "KeyEscrow");
        assertEquals(permission, same);
        assertEquals(permission.hashCode(), same.hashCode());
        Permission otherCase = permission("rc5", 128, spec, "KeyEscrow");
        assertEquals(permission, otherCase);
        assertEquals(permission.hashCode(), otherCase.hashCode());
        assertNotEquals(permission, permission("RC5", 64, spec, "KeyEscrow"));
        assertNotEquals(permission, permission("RC5", 128, new RC5ParameterSpec(16, 12, 32), "KeyEscrow"));
        assertNotEquals(permission, permission("RC5", 128, spec));
        assertNotEquals(permission, permission("RC2", 128, spec, "KeyEscrow"));
        assertNotEquals(permission, new AllPermission());
    }

    @Test
    public void gathersPermissionsInCollection()
        throws Exception
    {
        PermissionCollection collection = permission("AES", 128).newPermissionCollection();
        collection.add(permission("AES", 128));
        collection.add(permission("RC2", 128, new RC2ParameterSpec(64)));
        // Adding AllPermission is expected not to throw, yet it is neither listed nor used: DES 56
        // stays refused.
        collection.add(new AllPermission());
        assertTrue(collection.implies(permission("aes", 64)));
        assertTrue(collection.implies(permission("RC2", 128, new RC2ParameterSpec(40))));
        assertFalse(collection.implies(permission("DES", 56)));
        List<Permission> elements = Collections.list(collection.elements());
        // List.equals relies on CryptoPermission.equals, and the order must be the order added.
        assertEquals(List.of(permission("AES", 128), permission("RC2", 128, new RC2ParameterSpec(64))), elements);
        collection.setReadOnly();
        assertThrows(SecurityException.class, () -> collection.add(permission("DES", 56)));
    }

}
