package com.wellebex.jrescloud.common.t2.dataset;

/**
 * A table of typed columns and rows, read and written through a current row (like a JDBC
 * result set). Columns and rows are numbered from 1. {@link #appendRow()} adds a row and makes it
 * current; a dataset that was read (from a pack or JSON) stands on its first row. The update
 * methods write into the current row, converting the value to the column's type; the get methods
 * read from it and give null (0 for numbers) when the column does not exist or there is no row.
 */
public interface IDataset {

    /** Column type codes (the type's letter). */
    int TYPE_STRING = 'S';
    int TYPE_CHAR = 'C';
    int TYPE_INT = 'I';
    int TYPE_LONG = 'L';
    int TYPE_DOUBLE = 'D';
    int TYPE_BYTES = 'R';
    int TYPE_DATASET = 'P';

    /** Adds a column of one of the TYPE_ codes. */
    void addColumn(String name, int type);

    int getColumnCount();

    String getColumnName(int column);

    int getColumnType(int column);

    /** The column's number, matched exactly or else ignoring case; 0 when there is none. */
    int findColumn(String name);

    int getRowCount();

    void appendRow();

    /** Makes the given row current. */
    void locate(int row);

    /** The current row, 0 when there is none. */
    int getRow();

    Object getValue(int column);

    Object getValue(String name);

    String getString(String name);

    int getInt(String name);

    long getLong(String name);

    double getDouble(String name);

    byte[] getByteArray(String name);

    IDataset getSubDataset(String name);

    void updateValue(String name, Object value);

    void updateValue(int column, Object value);

    void updateString(String name, String value);

    void updateInt(String name, int value);

    void updateLong(String name, long value);

    void updateDouble(String name, double value);

    void updateByteArray(String name, byte[] value);

    void updateSubDataset(String name, IDataset value);
}
