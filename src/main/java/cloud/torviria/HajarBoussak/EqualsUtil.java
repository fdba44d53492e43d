package cloud.torviria.HajarBoussak;

// Null-safe equality for the field-by-field playlist comparisons.
public final class EqualsUtil {

    private EqualsUtil() {
    }

    public static boolean areEqual(Object a, Object b) {
        // Two nulls are equal. Null and non-null are not.
        return a == b || (a != null && a.equals(b));
    }
}
