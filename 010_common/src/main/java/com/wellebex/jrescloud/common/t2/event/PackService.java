/*
 * Turns an IDatasets into the byte layout below and parses such bytes back into a read-only IPack.
 * pack picks the version, then writes each dataset's columns and rows through writeDataset, which
 * recurses into sub-dataset cells. getPacker checks the version and rebuilds each dataset through
 * readDataset, using the same recursion. It rejects trailing bytes, counts larger than the bytes
 * left, bad cell markers and sub-datasets in a version 1 pack with an IllegalArgumentException.
 */
package com.wellebex.jrescloud.common.t2.event;

import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;

/**
 * Packs datasets to bytes and reads them back. The layout (numbers in network order, strings
 * and byte arrays as a 4-byte length, -1 for null, then the bytes, strings in the given
 * charset):
 *
 * <pre>
 * byte    pack version: 1, or 2 when some dataset holds a sub-dataset column
 * int     dataset count, then per dataset:
 *   int     column count, then per column: string name, byte type ('S','C','I','L','D','R','P')
 *   int     row count, then per row and column: byte 0 (null) or 1 followed by the value:
 *           S string | C 2-byte char | I int | L long | D 8-byte IEEE double | R bytes |
 *           P a dataset laid out as above (version 2 only)
 * </pre>
 */
public final class PackService {

    private PackService() {
    }

    /**
     * Reads packed datasets; bytes that are not a complete pack give an IllegalArgumentException.
     */
    public static IPack getPacker(byte[] data, String charset) {
        // Charset.forName runs here, so an unknown charset name also fails with an
        // IllegalArgumentException.
        BinReader in = new BinReader(data, charset);
        int version = in.readByte();
        if (!IPack.isCorrectPackVersion(version)) {
            throw new IllegalArgumentException("Unknown pack version " + version);
        }
        CommonDatasets datasets = new CommonDatasets();
        // Each dataset takes at least its column-count bytes, so a count larger than the bytes
        // left fails at once.
        int count = in.readCount();
        for (int i = 0; i < count; i++) {
            datasets.putDataset(readDataset(in, version));
        }
        // Leftover bytes mean the data is not a single pack, which lets AbstractEvent keep such a
        // body as raw bytes.
        in.expectEnd();
        return new Pack(version, datasets);
    }

    public static byte[] pack(IDatasets datasets, String charset) {
        // Only top-level columns are checked, because any nested dataset needs a 'P' column at the
        // top. For example, two datasets where the second has a 'P' column give version 2.
        int version = IPack.VERSION_1;
        for (int i = 0; i < datasets.getDatasetCount(); i++) {
            if (hasSubDataset(datasets.getDataset(i))) {
                version = IPack.VERSION_2;
            }
        }
        BinWriter out = new BinWriter(charset);
        out.writeByte(version);
        out.writeInt(datasets.getDatasetCount());
        for (int i = 0; i < datasets.getDatasetCount(); i++) {
            writeDataset(out, datasets.getDataset(i));
        }
        return out.toByteArray();
    }

    private static boolean hasSubDataset(IDataset ds) {
        for (int c = 1; c <= ds.getColumnCount(); c++) {
            if (ds.getColumnType(c) == IDataset.TYPE_DATASET) {
                return true;
            }
        }
        return false;
    }

    private static void writeDataset(BinWriter out, IDataset ds) {
        int columns = ds.getColumnCount();
        out.writeInt(columns);
        for (int c = 1; c <= columns; c++) {
            out.writeString(ds.getColumnName(c));
            out.writeByte(ds.getColumnType(c));
        }
        int rows = ds.getRowCount();
        out.writeInt(rows);
        // Packing walks rows with locate, so the caller's current row is saved here and restored
        // afterwards.
        int saved = ds.getRow();
        for (int r = 1; r <= rows; r++) {
            ds.locate(r);
            for (int c = 1; c <= columns; c++) {
                Object v = ds.getValue(c);
                if (v == null) {
                    out.writeByte(0);
                    continue;
                }
                out.writeByte(1);
                switch (ds.getColumnType(c)) {
                    case IDataset.TYPE_CHAR:
                        // A value that is not a Character contributes the first character of its
                        // text, e.g. "xyz" gives 'x'. It is written high byte first, so 'A' gives
                        // 0x00 0x41.
                        char ch = v instanceof Character ? (Character) v : String.valueOf(v).charAt(0);
                        out.writeByte(ch >>> 8);
                        out.writeByte(ch);
                        break;
                    case IDataset.TYPE_INT:
                        out.writeInt(((Number) v).intValue());
                        break;
                    case IDataset.TYPE_LONG:
                        out.writeLong(((Number) v).longValue());
                        break;
                    case IDataset.TYPE_DOUBLE:
                        // Written as the 8 bits-bytes of the IEEE value, e.g. 1.0 gives
                        // 0x3FF0000000000000, so the value reads back exactly.
                        out.writeLong(Double.doubleToLongBits(((Number) v).doubleValue()));
                        break;
                    case IDataset.TYPE_BYTES:
                        out.writeBytes((byte[]) v);
                        break;
                    case IDataset.TYPE_DATASET:
                        writeDataset(out, (IDataset) v);
                        break;
                    default:
                        // Covers 'S', and any other type code, as text.
                        out.writeString(String.valueOf(v));
                }
            }
        }
        // A row of 0 means no row was current, so there is nothing to restore.
        if (saved > 0) {
            ds.locate(saved);
        }
    }

    private static IDataset readDataset(BinReader in, int version) {
        IDataset ds = DatasetService.getDefaultInstance().getDataset();
        // The count is capped by the bytes left. The types array lets each row's cells be decoded
        // without asking the dataset again.
        int columns = in.readCount();
        int[] types = new int[columns];
        for (int c = 0; c < columns; c++) {
            String name = in.readString();
            types[c] = in.readByte();
            // A 'P' column is refused in a version 1 pack, so only version 2 data can nest.
            if (types[c] == IDataset.TYPE_DATASET && version < IPack.VERSION_2) {
                throw new IllegalArgumentException("Sub-dataset column in a version 1 pack");
            }
            ds.addColumn(name, types[c]);
        }
        int rows = in.readCount();
        for (int r = 0; r < rows; r++) {
            ds.appendRow();
            for (int c = 0; c < columns; c++) {
                // A 0 marker leaves the cell unset, so it reads back as null. Any marker other
                // than 0 or 1 means the bytes are not a pack.
                int present = in.readByte();
                if (present == 0) {
                    continue;
                } else if (present != 1) {
                    throw new IllegalArgumentException("Bad cell marker " + present);
                }
                Object v;
                switch (types[c]) {
                    case IDataset.TYPE_CHAR:
                        // Rebuilds the char high byte first, e.g. 0x00 then 0x41 gives 'A'.
                        v = (char) ((in.readByte() << 8) | in.readByte());
                        break;
                    case IDataset.TYPE_INT:
                        v = in.readInt();
                        break;
                    case IDataset.TYPE_LONG:
                        v = in.readLong();
                        break;
                    case IDataset.TYPE_DOUBLE:
                        v = Double.longBitsToDouble(in.readLong());
                        break;
                    case IDataset.TYPE_BYTES:
                        v = in.readBytes();
                        break;
                    case IDataset.TYPE_DATASET:
                        v = readDataset(in, version);
                        break;
                    default:
                        v = in.readString();
                }
                // Dataset columns are numbered from 1, hence c + 1. The value is written into the
                // row appendRow just made current.
                ds.updateValue(c + 1, v);
            }
        }
        // Leaves a dataset with rows standing on its first row, as IDataset promises for data that
        // was read.
        if (rows > 0) {
            ds.locate(1);
        }
        return ds;
    }

    /**
     * Holds the version and the datasets read; the dataset methods forward to the list, numbered
     * from 0.
     */
    private static final class Pack implements IPack {
        private final int version;
        private final IDatasets datasets;

        Pack(int version, IDatasets datasets) {
            this.version = version;
            this.datasets = datasets;
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public int getDatasetCount() {
            return datasets.getDatasetCount();
        }

        @Override
        public IDataset getDataset(int index) {
            return datasets.getDataset(index);
        }
    }
}
