/*
 * An in-memory table that keeps column names and types in parallel lists and each row as an Object
 * array as wide as the column list. Columns and rows are numbered from 1. A cursor marks the
 * current row. appendRow moves the cursor to the new row. Updates run the value through convert
 * for the column's type and store it in that row; getters read the current row and coerce the cell
 * to the Java type asked for.
 */
package com.wellebex.jrescloud.common.t2.dataset;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dataset {@link DatasetService} hands out. Cells are kept as String, Character, Integer,
 * Long, Double, byte[] or IDataset by column type; text given for a byte column and bytes read as
 * text use UTF-8.
 */
public class CommonDataset implements IDataset {

    /**
     * Entry i of names and types describes the same column; addColumn keeps every row array
     * exactly names.size() long.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * Number of the current row from 1; 0 means none, and then reads return null while writes
     * throw.
     */
    private int current;

    @Override
    public void addColumn(String name, int type) {
        checkType(type);
        names.add(name);
        types.add(type);
        // Widens the existing rows so the new column exists in each of them, with null cells.
        for (int i = 0; i < rows.size(); i++) {
            rows.set(i, Arrays.copyOf(rows.get(i), names.size()));
        }
    }

    static void checkType(int type) {
        switch (type) {
            case TYPE_STRING:
            case TYPE_CHAR:
            case TYPE_INT:
            case TYPE_LONG:
            case TYPE_DOUBLE:
            case TYPE_BYTES:
            case TYPE_DATASET:
                return;
            default:
                throw new IllegalArgumentException("Unknown column type " + type);
        }
    }

    @Override
    public int getColumnCount() {
        return names.size();
    }

    @Override
    public String getColumnName(int column) {
        // Takes numbers from 1; 0 or a number past the last column throws
        // IndexOutOfBoundsException from List.get.
        return names.get(column - 1);
    }

    @Override
    public int getColumnType(int column) {
        return types.get(column - 1);
    }

    @Override
    public int findColumn(String name) {
        // Tries an exact match first, then a case-insensitive one, and returns 0 when neither
        // matches. With columns "Id" and "name", "id" gives 1 and "x" gives -1 + 1 = 0. With
        // duplicate names, the first one wins.
        int i = names.indexOf(name);
        if (i < 0) {
            for (int j = 0; j < names.size(); j++) {
                if (names.get(j).equalsIgnoreCase(name)) {
                    return j + 1;
                }
            }
        }
        return i + 1;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public void appendRow() {
        rows.add(new Object[names.size()]);
        current = rows.size();
    }

    @Override
    public void locate(int row) {
        if (row < 1 || row > rows.size()) {
            throw new IndexOutOfBoundsException("Row " + row + " of " + rows.size());
        }
        current = row;
    }

    @Override
    public int getRow() {
        return current;
    }

    @Override
    public Object getValue(int column) {
        // Out-of-range columns read as null, so getValue of an unknown name (column 0) gives null
        // instead of throwing.
        return current == 0 || column < 1 || column > names.size() ? null : rows.get(current - 1)[column - 1];
    }

    @Override
    public Object getValue(String name) {
        return getValue(findColumn(name));
    }

    @Override
    public String getString(String name) {
        Object v = getValue(name);
        if (v == null || v instanceof IDataset) {
            return null;
        }
        return v instanceof byte[] ? new String((byte[]) v, StandardCharsets.UTF_8) : String.valueOf(v);
    }

    @Override
    public int getInt(String name) {
        Object v = getValue(name);
        // Non-numeric cells go through getDouble and are cast, so "12.9" gives 12 and a null cell
        // gives 0.
        return v instanceof Number ? ((Number) v).intValue() : (int) getDouble(v);
    }

    @Override
    public long getLong(String name) {
        Object v = getValue(name);
        return v instanceof Number ? ((Number) v).longValue() : (long) getDouble(v);
    }

    @Override
    public double getDouble(String name) {
        return getDouble(getValue(name));
    }

    private static double getDouble(Object v) {
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        String s = v == null || v instanceof IDataset || v instanceof byte[] ? null : String.valueOf(v).trim();
        // Null, blank, byte and dataset cells read as 0; text that is not a number throws
        // NumberFormatException.
        return s == null || s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    @Override
    public byte[] getByteArray(String name) {
        Object v = getValue(name);
        if (v == null || v instanceof byte[]) {
            return (byte[]) v;
        }
        return v instanceof IDataset ? null : String.valueOf(v).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public IDataset getSubDataset(String name) {
        Object v = getValue(name);
        return v instanceof IDataset ? (IDataset) v : null;
    }

    @Override
    public void updateValue(String name, Object value) {
        int column = findColumn(name);
        // 0 is findColumn's sign of an absent column.
        if (column == 0) {
            throw new IllegalArgumentException("No column " + name);
        }
        updateValue(column, value);
    }

    @Override
    public void updateValue(int column, Object value) {
        if (column < 1 || column > names.size()) {
            throw new IllegalArgumentException("No column " + column);
        }
        if (current == 0) {
            throw new IllegalStateException("No current row, append one first");
        }
        // Values are converted before they are stored, so each cell holds only the class that fits
        // its column type.
        rows.get(current - 1)[column - 1] = convert(value, types.get(column - 1));
    }

    /**
     * Coerces a value to the class stored for a column type, and null stays null for every type.
     * Examples: "  42 " into an int column gives 42 and 3.9 gives 3; "abc" into a char column
     * gives 'a' and "" gives null. Unparsable text for int, long or double throws
     * NumberFormatException.
     */
    static Object convert(Object value, int type) {
        if (value == null) {
            return null;
        }
        switch (type) {
            case TYPE_STRING:
                if (value instanceof byte[]) {
                    return new String((byte[]) value, StandardCharsets.UTF_8);
                }
                // Bytes are decoded above; any other value falls through to the string conversion
                // after the switch.
                break;
            case TYPE_CHAR:
                if (value instanceof Character) {
                    return value;
                }
                String s = String.valueOf(value);
                return s.isEmpty() ? null : s.charAt(0);
            case TYPE_INT:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(String.valueOf(value).trim());
            case TYPE_LONG:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
            case TYPE_DOUBLE:
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(String.valueOf(value).trim());
            case TYPE_BYTES:
                return value instanceof byte[] ? value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
            case TYPE_DATASET:
                if (value instanceof IDataset) {
                    return value;
                }
                throw new IllegalArgumentException("Not a dataset: " + value.getClass().getName());
            // addColumn admits only the listed types, so this branch is not reached for stored
            // columns; it too falls through to the string conversion.
            default:
        }
        // A dataset value can go only into a dataset column; every other column type ending here
        // gets its value's String.valueOf.
        if (value instanceof IDataset) {
            throw new IllegalArgumentException("A dataset needs a column of type P");
        }
        return String.valueOf(value);
    }

    @Override
    public void updateString(String name, String value) {
        updateValue(name, value);
    }

    @Override
    public void updateInt(String name, int value) {
        // The int is boxed and then converted for the column, so updateInt into a string column
        // stores "5" for 5.
        updateValue(name, value);
    }

    @Override
    public void updateLong(String name, long value) {
        updateValue(name, value);
    }

    @Override
    public void updateDouble(String name, double value) {
        updateValue(name, value);
    }

    @Override
    public void updateByteArray(String name, byte[] value) {
        updateValue(name, value);
    }

    @Override
    public void updateSubDataset(String name, IDataset value) {
        updateValue(name, value);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CommonDataset)) {
            return false;
        }
        CommonDataset other = (CommonDataset) o;
        // Equal when names, types and every cell match, with byte arrays compared by content; the
        // cursor is not compared, and hashCode follows the same fields.
        if (!names.equals(other.names) || !types.equals(other.types) || rows.size() != other.rows.size()) {
            return false;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (!Arrays.deepEquals(rows.get(i), other.rows.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = names.hashCode() * 31 + types.hashCode();
        for (Object[] row : rows) {
            h = h * 31 + Arrays.deepHashCode(row);
        }
        return h;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < names.size(); i++) {
            // Each column's type constant is printed cast to a char, after its name.
            sb.append(i == 0 ? "" : ",").append(names.get(i)).append(':').append((char) types.get(i).intValue());
        }
        sb.append("}");
        for (Object[] row : rows) {
            sb.append(Arrays.deepToString(row));
        }
        return sb.toString();
    }
}
