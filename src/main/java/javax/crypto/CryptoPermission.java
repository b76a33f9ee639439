/*
 * A permission that caps cryptographic use by algorithm name, maximum key size, optional algorithm
 * parameters and an optional mechanism name. implies() checks these in turn (algorithm, key size,
 * parameters, mechanism), and every check must pass for one permission to imply another. equals()
 * and hashCode() both treat the algorithm case-insensitively, so equal objects hash alike.
 * Parameter checks compare the RC2 effective key bits, the RC5 round count and the PBE iteration
 * count as upper bounds; any other parameter type must be equal.
 */
package javax.crypto;

import java.security.Permission;
import java.security.PermissionCollection;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

class CryptoPermission extends Permission {

    /**
     * Each constructor first resets every field to its default and then sets only what it was
     * given, so a permission made without a key size keeps Integer.MAX_VALUE and implies any key
     * size.
     */
    CryptoPermission(String algorithmName) {
        super(null);
        maxKeySize = Integer.MAX_VALUE;
        mechanism = null;
        params = null;
        paramsSet = false;
        algorithm = algorithmName;
    }

    CryptoPermission(String algorithmName, int keySize) {
        super(null);
        maxKeySize = Integer.MAX_VALUE;
        mechanism = null;
        params = null;
        paramsSet = false;
        algorithm = algorithmName;
        maxKeySize = keySize;
    }

    /**
     * Setting paramsSet here, even when paramSpec is null, marks the permission as
     * parameter-restricted; checkParams treats that differently from one that carries no parameter
     * constraint.
     */
    CryptoPermission(String algorithmName, int keySize, AlgorithmParameterSpec   paramSpec) {
        super(null);
        maxKeySize = Integer.MAX_VALUE;
        mechanism = null;
        params = null;
        paramsSet = false;
        algorithm = algorithmName;
        maxKeySize = keySize;
        paramsSet = true;
        params = paramSpec;
    }

    CryptoPermission(String algorithmName, String mechanismName) {
        super(null);
        maxKeySize = Integer.MAX_VALUE;
        mechanism = null;
        params = null;
        paramsSet = false;
        algorithm = algorithmName;
        mechanism = mechanismName;
    }

    CryptoPermission(String algorithmName, int keySize, String mechanismName) {
        super(null);
        maxKeySize = Integer.MAX_VALUE;
        mechanism = null;
        params = null;
        paramsSet = false;
        algorithm = algorithmName;
        mechanism = mechanismName;
        maxKeySize = keySize;
    }

    CryptoPermission(String algorithmName, int keySize, AlgorithmParameterSpec   paramSpec, String mechanismName) {
        super(null);
        maxKeySize = Integer.MAX_VALUE;
        mechanism = null;
        params = null;
        paramsSet = false;
        algorithm = algorithmName;
        mechanism = mechanismName;
        maxKeySize = keySize;
        paramsSet = true;
        params = paramSpec;
    }

    /**
     * The algorithm must be non-null, because it is dereferenced here and in equals and hashCode;
     * an algorithm equal to EMPTY matches any other algorithm.
     */
    public boolean implies(Permission    permission) {
        if (!(permission instanceof CryptoPermission)) {
            return false;
        }
        CryptoPermission other = (CryptoPermission) permission;
        if (!algorithm.equalsIgnoreCase(other.algorithm) && !algorithm.equalsIgnoreCase(EMPTY)) {
            return false;
        }
        // The requested size may not exceed this cap: a cap of 128 rejects a request for 256 but
        // accepts 128 or 40.
        if (other.maxKeySize > maxKeySize) {
            return false;
        }
        if (!checkParams(other.paramsSet, other.params)) {
            return false;
        }
        return checkMechanism(other.mechanism);
    }

    public boolean equals(Object    obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CryptoPermission)) {
            return false;
        }
        CryptoPermission other = (CryptoPermission) obj;
        boolean sameAlgorithmAndSize = algorithm.equalsIgnoreCase(other.algorithm) && maxKeySize == other.maxKeySize;
        if (!sameAlgorithmAndSize) {
            return false;
        }
        if (paramsSet != other.paramsSet) {
            return false;
        } else {
            // The mechanism is compared case-sensitively here, while the algorithm above ignores
            // case.
            return equalOrBothNull(mechanism, other.mechanism) && equalOrBothNull(params, other.params);
        }
    }

    public int hashCode() {
        // Upper-casing with Locale.ENGLISH keeps the hash independent of the default locale and
        // consistent with equalsIgnoreCase in equals().
        int hash = algorithm.toUpperCase(Locale.ENGLISH).hashCode() ^ maxKeySize;
        if (mechanism != null) {
            hash ^= mechanism.hashCode();
        }
        // Flipping fixed bits for paramsSet gives permissions that differ only in that flag
        // different hashes.
        if (paramsSet) {
            hash ^= 100;
        }
        if (params != null) {
            hash ^= params.hashCode();
        }
        return hash;
    }

    public String getActions() {
        return null;
    }

    public PermissionCollection newPermissionCollection() {
        return new CryptoPermissionCollection();
    }
    final String getAlgorithm() {
        return algorithm;
    }
    final String getMechanism() {
        return mechanism;
    }
    final int getMaxKeySize() {
        return maxKeySize;
    }
    final boolean hasParams() {
        return paramsSet;
    }
    final AlgorithmParameterSpec   getParams() {
        return params;
    }
    public String toString() {
        StringBuilder builder = new StringBuilder(100);
        // Only RC2 and RC5 specs add a value to the text; other parameter types, PBE among them,
        // print nothing extra.
        builder.append(strings[1] + algorithm + " " + maxKeySize);
        if (params != null) {
            if (params instanceof RC2ParameterSpec) {
                builder.append(strings[0] + ((RC2ParameterSpec) params).getEffectiveKeyBits());
            } else if (params instanceof RC5ParameterSpec) {
                builder.append(strings[2] + ((RC5ParameterSpec)params).getRounds());
            }
        }
        if (mechanism != null) {
            builder.append(" " + mechanism);
        }
        builder.append("");
        return builder.toString();
    }

    /**
     * A permission with no mechanism accepts any mechanism; otherwise the other permission must
     * name the same mechanism exactly, and a null one is refused.
     */
    private boolean checkMechanism(String otherMechanism) {
        if (mechanism == null) {
            return true;
        }
        if (otherMechanism == null) {
            return false;
        }
        if (mechanism.equals(otherMechanism)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * If both permissions carry parameters, the checks run in order: a null requested spec passes,
     * a null own spec fails, and differing spec classes fail. After that, a requested RC2 bit
     * count, RC5 round count or PBE iteration count at or below this one passes; for example, own
     * RC2 128 bits and requested 40 passes. A larger value falls through to plain equality. If
     * only this permission is parameter-restricted, the request fails; if this one is not, any
     * request passes.
     */
    private boolean checkParams(boolean otherParamsSet, AlgorithmParameterSpec   otherParams) {
        if (paramsSet && otherParamsSet) {
            if (otherParams == null) {
                return true;
            }
            if (params == null) {
                return false;
            }
            if (params.getClass() != otherParams.getClass()) {
                return false;
            }
            if ((otherParams instanceof RC2ParameterSpec) && ((RC2ParameterSpec) otherParams).getEffectiveKeyBits() <= ((RC2ParameterSpec) params).getEffectiveKeyBits()) {
                return true;
            }
            if ((otherParams instanceof RC5ParameterSpec) && ((RC5ParameterSpec) otherParams).getRounds() <= ((RC5ParameterSpec) params).getRounds()) {
                return true;
            }
            if ((otherParams instanceof PBEParameterSpec) && ((PBEParameterSpec) otherParams).getIterationCount() <= ((PBEParameterSpec) params).getIterationCount()) {
                return true;
            }
            return params.equals(otherParams);
        }
        // Reached only when at least one side lacks parameters.
        if (paramsSet) {
            return false;
        } else {
            return true;
        }
    }

    private boolean equalOrBothNull(Object    first, Object    second) {
        if (first == null) {
            return second == null;
        } else {
            return first.equals(second);
        }
    }

    // Strings are stored XOR-encoded and decoded when the class is loaded.
    private static String decode(String encodedText) {
        char[] chars = encodedText.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    private static final long serialVersionUID = 4997485885170104289L;
    /**
     * Compared ignoring case in implies and equals.
     */
    private String algorithm;
    /**
     * An upper bound; the request is allowed when its size is at or below this value.
     */
    private int maxKeySize;
    private String mechanism;
    private AlgorithmParameterSpec   params;
    /**
     * Separates "no parameter constraint" from "constrained, with a possibly null spec".
     */
    private boolean paramsSet;
    static final String EMPTY = "";
    /**
     * Message fragments for toString: index 1 is the prefix, index 0 precedes the RC2 bit count
     * and index 2 precedes the RC5 round count.
     */
    private static final String strings[] = new String [] {
        decode(""), decode(""), decode("")
    };

}
