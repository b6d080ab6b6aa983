/*
 * Builds hash codes and a bracketed text form for record-like values, folding field hashes with
 * the multiplier 31 and pairing semicolon-separated names with field values in order.
 */
package com.ixtavia.nativeapp.data;

import java.util.Objects;

public final class RecordObjectMethods {

    public static int hashPair(Object a, Object b) {
        return Objects.hashCode(a) * 31 + Objects.hashCode(b);
    }

    public static int hashFive(int primarySeed, Object a, Object b, Object c, Object d) {
        // Null fields hash to 0, so hashFive(1, null, null, null, null) gives 31^4 = 923521;
        // larger products wrap silently in int arithmetic.
        return (((primarySeed * 31 + Objects.hashCode(a)) * 31 + Objects.hashCode(b)) * 31
                + Objects.hashCode(c)) * 31 + Objects.hashCode(d);
    }

    public static String recordToString(
            Object[] fields,
            Class<?> receiverType,
            String names) {
        String[] strings;
        // An empty name list would split into one empty name and print "Foo[=...]", so it maps to
        // no fields and gives "Foo[]".
        if (names.length() == 0) {
            strings = new String[0];
        } else {
            strings = names.split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(receiverType.getSimpleName()).append("[");
        // The fields array needs at least as many entries as names, or indexing throws.
        for (int i = 0; i < strings.length; i++) {
            builder.append(strings[i]);
            builder.append("=");
            builder.append(fields[i]);
            if (i != strings.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }

}
