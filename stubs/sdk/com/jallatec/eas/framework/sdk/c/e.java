/*
 * Stand-in for the head unit vendor's EAS framework SDK (not available here): the base of the
 * request / reply records, with only what DefaultMapSwitcher and the EAS service stand-in call.
 * Records go over the binder as their public String fields in declaration order.
 */
package com.jallatec.eas.framework.sdk.c;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public abstract class e {

    /** 序列化：每个 public String 字段依次写出（先写是否为 null）。 */
    public static byte[] a(e record) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Field f : fields(record)) {
                String v = (String) f.get(record);
                out.writeBoolean(v != null);
                if (v != null) out.writeUTF(v);
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException | IllegalAccessException x) {
            throw new IllegalStateException(x);
        }
    }

    /** 反序列化到 record 上并返回它。 */
    public static <T extends e> T read(byte[] data, T record) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (Field f : fields(record)) f.set(record, in.readBoolean() ? in.readUTF() : null);
            return record;
        } catch (IOException | IllegalAccessException x) {
            throw new IllegalArgumentException(x);
        }
    }

    private static List<Field> fields(e record) {
        List<Field> out = new ArrayList<>();
        for (Field f : record.getClass().getDeclaredFields()) {
            if (f.getType() == String.class && Modifier.isPublic(f.getModifiers())
                    && !Modifier.isStatic(f.getModifiers())) out.add(f);
        }
        out.sort((x, y) -> x.getName().compareTo(y.getName()));
        return out;
    }
}
