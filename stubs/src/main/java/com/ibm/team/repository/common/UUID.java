// Stand-in for the repository common layer: item, state and content ids with value equality.
package com.ibm.team.repository.common;

import java.nio.ByteBuffer;
import java.util.Base64;

public final class UUID implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final String fValue;

    private UUID(String value) {
        fValue = value;
    }

    public static UUID generate() {
        java.util.UUID u = java.util.UUID.randomUUID();
        return new UUID(encode(u.getMostSignificantBits(), u.getLeastSignificantBits()));
    }

    public static UUID nameUUID(String name) {
        java.util.UUID u = java.util.UUID.nameUUIDFromBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return new UUID(encode(u.getMostSignificantBits(), u.getLeastSignificantBits()));
    }

    public static UUID valueOf(String value) {
        if (value == null || value.length() != 23 || value.charAt(0) != '_') {
            throw new IllegalArgumentException("not a UUID: " + value); //$NON-NLS-1$
        }
        try {
            if (Base64.getUrlDecoder().decode(value.substring(1)).length != 16) {
                throw new IllegalArgumentException("not a UUID: " + value); //$NON-NLS-1$
            }
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("not a UUID: " + value, e); //$NON-NLS-1$
        }
        return new UUID(value);
    }

    private static String encode(long high, long low) {
        ByteBuffer buffer = ByteBuffer.allocate(16).putLong(high).putLong(low);
        return "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.array()); //$NON-NLS-1$
    }

    public String getUuidValue() {
        return fValue;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UUID && ((UUID) obj).fValue.equals(fValue);
    }

    @Override
    public int hashCode() {
        return fValue.hashCode();
    }

    @Override
    public String toString() {
        return fValue;
    }
}
