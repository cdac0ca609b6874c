/*
 * Stand-in for Google Play Services' wearable DataMap (not served): the typed key-value map that
 * data items and messages carry, and its byte form (toByteArray / fromByteArray).
 */
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps typed values under string keys in insertion order and turns them into bytes and back, with
 * typed getters that give the default, or null for arrays, lists and maps, when a key is missing
 * or holds another type.
 */
public class DataMap {

    public static final String TAG = "DataMap";

    private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public DataMap() {
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void clear() {
        map.clear();
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    public Set<String> keySet() {
        return map.keySet();
    }

    public Object remove(String key) {
        return map.remove(key);
    }

    public void putAll(DataMap dataMap) {
        map.putAll(dataMap.map);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) map.get(key);
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, value);
    }

    public void putInt(String key, int value) {
        map.put(key, value);
    }

    public void putLong(String key, long value) {
        map.put(key, value);
    }

    public void putFloat(String key, float value) {
        map.put(key, value);
    }

    public void putDouble(String key, double value) {
        map.put(key, value);
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public void putByteArray(String key, byte[] value) {
        map.put(key, value);
    }

    public void putLongArray(String key, long[] value) {
        map.put(key, value);
    }

    public void putFloatArray(String key, float[] value) {
        map.put(key, value);
    }

    public void putStringArray(String key, String[] value) {
        map.put(key, value);
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        map.put(key, value);
    }

    public void putIntegerArrayList(String key, ArrayList<Integer> value) {
        map.put(key, value);
    }

    public void putDataMap(String key, DataMap value) {
        map.put(key, value);
    }

    public void putDataMapArrayList(String key, ArrayList<DataMap> value) {
        map.put(key, value);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = map.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = map.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = map.get(key);
        return value instanceof Long ? (Long) value : defaultValue;
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    public float getFloat(String key, float defaultValue) {
        Object value = map.get(key);
        return value instanceof Float ? (Float) value : defaultValue;
    }

    public double getDouble(String key) {
        return getDouble(key, 0d);
    }

    public double getDouble(String key, double defaultValue) {
        Object value = map.get(key);
        return value instanceof Double ? (Double) value : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public byte[] getByteArray(String key) {
        return typed(key, byte[].class);
    }

    public long[] getLongArray(String key) {
        return typed(key, long[].class);
    }

    public float[] getFloatArray(String key) {
        return typed(key, float[].class);
    }

    public String[] getStringArray(String key) {
        return typed(key, String[].class);
    }

    public DataMap getDataMap(String key) {
        return typed(key, DataMap.class);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getStringArrayList(String key) {
        return typed(key, ArrayList.class);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Integer> getIntegerArrayList(String key) {
        return typed(key, ArrayList.class);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<DataMap> getDataMapArrayList(String key) {
        return typed(key, ArrayList.class);
    }

    private <T> T typed(String key, Class<T> type) {
        Object value = map.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    // The byte form: the entries in order, each its key, a type tag and the value.
    private static final int BOOLEAN = 1, INT = 2, LONG = 3, FLOAT = 4, DOUBLE = 5, STRING = 6,
            BYTES = 7, LONGS = 8, FLOATS = 9, STRINGS = 10, STRING_LIST = 11, INTEGER_LIST = 12,
            MAP = 13, MAP_LIST = 14;

    /**
     * The bytes follow this stub's own layout (an entry count, then for each entry a UTF key, a
     * one-byte type tag and the value), not the encoding Play Services writes, so bytes made by
     * the real library cannot be read here, nor the other way round.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static DataMap fromByteArray(byte[] bytes) {
        try {
            return read(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to convert data", e);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        out.writeInt(map.size());
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // writeUTF rejects a key over 65535 encoded bytes, and toByteArray then rethrows the
            // IOException as IllegalStateException; the real DataMap has no such limit.
            out.writeUTF(entry.getKey());
            writeValue(out, entry.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Integer) {
            out.writeByte(INT);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            // String values carry the same 65535-byte writeUTF limit as keys, which the library
            // does not have; the same holds for the elements of string arrays and string lists
            // below.
            out.writeUTF((String) value);
        } else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else if (value instanceof long[]) {
            out.writeByte(LONGS);
            out.writeInt(((long[]) value).length);
            for (long l : (long[]) value) {
                out.writeLong(l);
            }
        } else if (value instanceof float[]) {
            out.writeByte(FLOATS);
            out.writeInt(((float[]) value).length);
            for (float f : (float[]) value) {
                out.writeFloat(f);
            }
        } else if (value instanceof String[]) {
            out.writeByte(STRINGS);
            out.writeInt(((String[]) value).length);
            for (String s : (String[]) value) {
                out.writeUTF(s);
            }
        } else if (value instanceof DataMap) {
            out.writeByte(MAP);
            ((DataMap) value).write(out);
        } else if (value instanceof ArrayList) {
            ArrayList<Object> list = (ArrayList<Object>) value;
            Object first = list.isEmpty() ? null : list.get(0);
            out.writeByte(first instanceof DataMap ? MAP_LIST : first instanceof Integer ? INTEGER_LIST : STRING_LIST);
            out.writeInt(list.size());
            for (Object element : list) {
                if (element instanceof DataMap) {
                    ((DataMap) element).write(out);
                } else if (element instanceof Integer) {
                    out.writeInt((Integer) element);
                } else {
                    out.writeUTF((String) element);
                }
            }
        } else {
            throw new IllegalArgumentException("Unsupported value: " + value);
        }
    }

    private static DataMap read(DataInputStream in) throws IOException {
        DataMap dataMap = new DataMap();
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            dataMap.map.put(key, readValue(in));
        }
        return dataMap;
    }

    private static Object readValue(DataInputStream in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case BOOLEAN:
                return in.readBoolean();
            case INT:
                return in.readInt();
            case LONG:
                return in.readLong();
            case FLOAT:
                return in.readFloat();
            case DOUBLE:
                return in.readDouble();
            case STRING:
                return in.readUTF();
            case BYTES: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return bytes;
            }
            case LONGS: {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                return longs;
            }
            case FLOATS: {
                float[] floats = new float[in.readInt()];
                for (int i = 0; i < floats.length; i++) {
                    floats[i] = in.readFloat();
                }
                return floats;
            }
            case STRINGS: {
                String[] strings = new String[in.readInt()];
                for (int i = 0; i < strings.length; i++) {
                    strings[i] = in.readUTF();
                }
                return strings;
            }
            case MAP:
                return read(in);
            case MAP_LIST:
            case INTEGER_LIST:
            case STRING_LIST: {
                int n = in.readInt();
                ArrayList<Object> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(type == MAP_LIST ? read(in) : type == INTEGER_LIST ? (Object) in.readInt() : in.readUTF());
                }
                return list;
            }
            default:
                throw new IOException("Unknown type " + type);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DataMap) || ((DataMap) o).size() != size()) {
            return false;
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object other = ((DataMap) o).map.get(entry.getKey());
            if (!Arrays.deepEquals(new Object[]{entry.getValue()}, new Object[]{other})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return 29 * map.keySet().hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
