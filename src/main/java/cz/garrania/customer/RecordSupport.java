/*
 * Builds hash codes and bracketed text descriptions for hand-written value classes. Callers pass
 * their fields in a fixed order, and that order is what keeps hashCode and toString in step with
 * each class's equals.
 */
package cz.garrania.customer;

import java.util.Objects;

/**
 * Supplies the hashCode and toString behaviour shared by the records declared in this package.
 */
public final class RecordSupport {
    private RecordSupport() {
    }

    /**
     * Starts from the long's hash, then folds in each object in argument order as 31 times the
     * running result plus its hash. Null fields count as 0 through Objects.hashCode, and int
     * overflow simply wraps. Example: value 0 with all seven fields null keeps result at 0 at
     * every step.
     */
    public static int hash(long value, Object field1, Object field2, Object field3, Object field4,
        Object field5, Object field6, Object field7) {
        int result = Long.hashCode(value);
        result = 31 * result + Objects.hashCode(field1);
        result = 31 * result + Objects.hashCode(field2);
        result = 31 * result + Objects.hashCode(field3);
        result = 31 * result + Objects.hashCode(field4);
        result = 31 * result + Objects.hashCode(field5);
        result = 31 * result + Objects.hashCode(field6);
        return 31 * result + Objects.hashCode(field7);
    }

    /**
     * Works like the seven-field fold above, over twelve objects; the order the caller passes the
     * fields in decides the result.
     */
    public static int hash(long value, Object field1, Object field2, Object field3, Object field4,
        Object field5, Object field6, Object field7, Object field8, Object field9, Object field10,
        Object field11, Object field12) {
        int result = Long.hashCode(value);
        result = 31 * result + Objects.hashCode(field1);
        result = 31 * result + Objects.hashCode(field2);
        result = 31 * result + Objects.hashCode(field3);
        result = 31 * result + Objects.hashCode(field4);
        result = 31 * result + Objects.hashCode(field5);
        result = 31 * result + Objects.hashCode(field6);
        result = 31 * result + Objects.hashCode(field7);
        result = 31 * result + Objects.hashCode(field8);
        result = 31 * result + Objects.hashCode(field9);
        result = 31 * result + Objects.hashCode(field10);
        result = 31 * result + Objects.hashCode(field11);
        return 31 * result + Objects.hashCode(field12);
    }

    /**
     * Pairs each semicolon-separated name with the value at the same index, so values must hold at
     * least as many entries as there are names. Example: names "a;b" with values {1, 2} on a class
     * Foo give Foo[a=1, b=2].
     */
    public static String describe(Object[] values, Class type, String names) {
        // The empty check matters because splitting an empty string yields one empty element,
        // which would print a lone "=" and read values[0].
        final String[] fieldNames = names.length() == 0 ? new String[0] : names.split(";");
        final StringBuilder result = new StringBuilder();

        result.append(type.getSimpleName()).append("[");
        for (int index = 0; index < fieldNames.length; index++) {
            result.append(fieldNames[index]).append("=").append(values[index]);
            if (index != fieldNames.length - 1) {
                result.append(", ");
            }
        }
        return result.append("]").toString();
    }
}
