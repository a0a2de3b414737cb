/*
 * Turns objects into JSON text with fastjson, or into Base64 of Java serialization and back. Null
 * text reads as null, and read failures become unchecked exceptions.
 */
package kd.bos.login.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the host platform's serialization helper of its web actions: an object as JSON
 * text, or as Java serialization in Base64 text and back.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }

    public static String serializeToBase64(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot serialize " + value, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializeFromBase64(String text) {
        if (text == null) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(text);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read serialized object", e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("cannot read serialized object: " + e.getMessage(), e);
        }
    }
}
