/*
 * serialize and deserialize are inverses: Java object serialization into an in-memory byte array,
 * Base64-encoded on one line, and back, with decoding and class-lookup failures turned into
 * IOException.
 */
package com.lorlabex.sdk.Utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns a Serializable object into a Base64 string that SharedPreferences can hold, and back.
 */
public class ObjectSerializer {

    public static String serialize(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(object);
        } finally {
            // The bytes are read only after close, which flushes the stream's buffered tail;
            // finally also closes it when writeObject throws, for instance
            // NotSerializableException.
            out.close();
        }
        // NO_WRAP leaves out line breaks, and deserialize decodes with the same flag.
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The object written by serialize; an empty, malformed or unreadable string throws IOException.
     */
    public static Object deserialize(String string) throws IOException {
        if (string == null || string.isEmpty()) {
            throw new IOException("nothing to deserialize");
        }
        byte[] data;
        try {
            data = Base64.decode(string, Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            // Base64.decode reports bad input with IllegalArgumentException; wrapping it keeps
            // IOException the only checked failure.
            throw new IOException(e);
        }
        // The constructor reads the stream header, so truncated or foreign bytes already fail here
        // with an IOException.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } catch (ClassNotFoundException e) {
            // Raised when the stored class is not loadable in this process.
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}
