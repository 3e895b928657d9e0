/*
 * Converts datasets to and from JSON text, and a dataset row into a plain object. Writing, toJson
 * moves each dataset's current row with locate and rowToJson reads the cells there, recursing into
 * sub-dataset cells. Reading, read parses the text into a tree, and fromJson settles each column's
 * type with typeOf and widen before it fills a new dataset from the default DatasetService. Every
 * call moves the cursor of the datasets it touches, so callers should not count on a row position
 * across these calls.
 */
package com.wellebex.jrescloud.common.t2.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Datasets as JSON. A dataset is an array of row objects ({"column": value, ...}); a sub-dataset
 * cell is such an array in its turn; datasets are an array of datasets. Byte-array cells are
 * written as text in the given charset.
 * <p>
 * Reading, the columns are the row keys in order of first appearance, typed by their values:
 * integers within int range 'I', larger integers 'L', other numbers 'D', arrays and objects 'P'
 * (an object is a one-row dataset), anything else (or a mix) 'S'. A single object reads as a
 * one-row dataset. Malformed JSON gives an IllegalArgumentException.
 */
public final class DatasetUtil {

    private static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper();
    /**
     * Ignores columns that match no property of the target class, so dataset2Object does not fail
     * on extra columns.
     */
    private static final ObjectMapper LENIENT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private DatasetUtil() {
    }

    public static String dataset2Json(IDataset dataset, String charset) {
        return dataset2Json(dataset, charset, DEFAULT_MAPPER);
    }

    public static String dataset2Json(IDataset dataset, String charset, ObjectMapper mapper) {
        // The charset is looked up only for a non-null dataset; an unknown name makes
        // Charset.forName throw.
        return dataset == null ? null : write(mapper, toJson(dataset, Charset.forName(charset)));
    }

    public static String datasets2Json(IDatasets datasets, String charset) {
        return datasets2Json(datasets, charset, DEFAULT_MAPPER);
    }

    public static String datasets2Json(IDatasets datasets, String charset, ObjectMapper mapper) {
        if (datasets == null) {
            return null;
        }
        ArrayNode array = JsonNodeFactory.instance.arrayNode();
        for (int i = 0; i < datasets.getDatasetCount(); i++) {
            IDataset ds = datasets.getDataset(i);
            // A null dataset keeps its position as JSON null, which json2Datasets reads back as a
            // null slot.
            array.add(ds == null ? JsonNodeFactory.instance.nullNode() : toJson(ds, Charset.forName(charset)));
        }
        return write(mapper, array);
    }

    public static IDataset json2Dataset(byte[] json, String charset) {
        return json == null ? null : json2Dataset(new String(json, Charset.forName(charset)), charset);
    }

    public static IDataset json2Dataset(String json, String charset) {
        return json2Dataset(json, charset, DEFAULT_MAPPER);
    }

    public static IDataset json2Dataset(String json, String charset, ObjectMapper mapper) {
        // read gives null for null, blank or literal null text, so these yield a null dataset
        // rather than an exception.
        JsonNode node = read(mapper, json);
        return node == null ? null : fromJson(node);
    }

    public static IDatasets json2Datasets(String json, String charset) {
        return json2Datasets(json, charset, DEFAULT_MAPPER);
    }

    /**
     * An array of arrays gives one dataset per inner array; an array of objects, or one object,
     * gives a single dataset.
     */
    public static IDatasets json2Datasets(String json, String charset, ObjectMapper mapper) {
        JsonNode node = read(mapper, json);
        if (node == null) {
            return null;
        }
        IDatasets datasets = new CommonDatasets();
        // Stays true only for an array whose every element is an array or null; an empty array
        // stays true and gives a container with no dataset. For example, [[{"a":1}],null] gives
        // two slots, the second null, while [{"a":1}] gives one dataset.
        boolean arrayOfArrays = node.isArray();
        for (JsonNode element : node) {
            arrayOfArrays &= element.isArray() || element.isNull();
        }
        if (arrayOfArrays) {
            for (JsonNode element : node) {
                datasets.putDataset(element.isNull() ? null : fromJson(element));
            }
        } else {
            // An array that mixes objects and arrays also lands here, and fromJson then rejects
            // the inner array as a row.
            datasets.putDataset(fromJson(node));
        }
        return datasets;
    }

    /** The current (else first) row as an object of the class, columns matched to properties. */
    public static <T> T dataset2Object(IDataset dataset, Class<T> clazz) {
        if (dataset == null || dataset.getRowCount() == 0) {
            return null;
        }
        // Row 0 means no current row, so the first row is chosen; this moves the caller's cursor.
        if (dataset.getRow() == 0) {
            dataset.locate(1);
        }
        // Byte-array cells are decoded as UTF-8 here, whatever charset was used elsewhere.
        ObjectNode row = rowToJson(dataset, Charset.forName("UTF-8"));
        try {
            return LENIENT_MAPPER.treeToValue(row, clazz);
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot convert the dataset row to " + clazz.getName(), e);
        }
    }

    private static String write(ObjectMapper mapper, JsonNode node) {
        try {
            return mapper.writeValueAsString(node);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static JsonNode read(ObjectMapper mapper, String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            JsonNode node = mapper.readTree(json);
            // A document that is just null counts as no input.
            return node == null || node.isNull() ? null : node;
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static ArrayNode toJson(IDataset ds, Charset charset) {
        ArrayNode rows = JsonNodeFactory.instance.arrayNode();
        // Row 0 means no current row; the cursor is restored only when there was one, otherwise it
        // stays on the last row.
        int saved = ds.getRow();
        for (int r = 1; r <= ds.getRowCount(); r++) {
            ds.locate(r);
            rows.add(rowToJson(ds, charset));
        }
        if (saved > 0) {
            ds.locate(saved);
        }
        return rows;
    }

    private static ObjectNode rowToJson(IDataset ds, Charset charset) {
        ObjectNode row = JsonNodeFactory.instance.objectNode();
        for (int c = 1; c <= ds.getColumnCount(); c++) {
            String name = ds.getColumnName(c);
            Object v = ds.getValue(c);
            if (v == null) {
                row.putNull(name);
            } else if (v instanceof IDataset) {
                row.set(name, toJson((IDataset) v, charset));
            } else if (v instanceof Integer) {
                row.put(name, (Integer) v);
            } else if (v instanceof Long) {
                row.put(name, (Long) v);
            } else if (v instanceof Number) {
                // Any other Number is written as a double, so a Short 5 becomes 5.0.
                row.put(name, ((Number) v).doubleValue());
            } else if (v instanceof byte[]) {
                row.put(name, new String((byte[]) v, charset));
            } else {
                // Any other value is written as its text; a Boolean true becomes the string
                // "true".
                row.put(name, String.valueOf(v));
            }
        }
        return row;
    }

    private static IDataset fromJson(JsonNode node) {
        List<JsonNode> rows = new ArrayList<>();
        if (node.isObject()) {
            rows.add(node);
        } else if (node.isArray()) {
            for (JsonNode row : node) {
                if (!row.isObject()) {
                    throw new IllegalArgumentException("A dataset row must be a JSON object: " + row);
                }
                rows.add(row);
            }
        } else {
            throw new IllegalArgumentException("A dataset must be a JSON array or object: " + node);
        }
        // Keeps columns in order of first appearance while merge widens the type with each value.
        // For example, a column holding 1, 3000000000 and 2.5 goes I, then widen(I, L) = L, then
        // widen(L, D) = D.
        Map<String, Integer> columns = new LinkedHashMap<>();
        for (JsonNode row : rows) {
            for (Iterator<Map.Entry<String, JsonNode>> it = row.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                columns.merge(field.getKey(), typeOf(field.getValue()), DatasetUtil::widen);
            }
        }
        IDataset ds = DatasetService.getDefaultInstance().getDataset();
        for (Map.Entry<String, Integer> column : columns.entrySet()) {
            // A column holding only nulls keeps type 0 and is created as a string column.
            ds.addColumn(column.getKey(), column.getValue() == 0 ? IDataset.TYPE_STRING : column.getValue());
        }
        for (JsonNode row : rows) {
            ds.appendRow();
            // c follows the same LinkedHashMap order as addColumn, so it is the 1-based index of
            // the column just read.
            int c = 0;
            for (Map.Entry<String, Integer> column : columns.entrySet()) {
                c++;
                JsonNode v = row.get(column.getKey());
                // Missing and null cells are skipped and keep the value appendRow gave them.
                if (v == null || v.isNull()) {
                    continue;
                }
                int type = ds.getColumnType(c);
                if (type == IDataset.TYPE_DATASET) {
                    // An object cell becomes a one-row dataset; an array cell must hold only
                    // objects or fromJson throws.
                    ds.updateValue(c, fromJson(v));
                } else if (type == IDataset.TYPE_STRING) {
                    // Value nodes give their plain text and containers their JSON text; a column
                    // holding 1 and [..] widens to S, so the array is stored as its JSON.
                    ds.updateValue(c, v.isValueNode() ? v.asText() : v.toString());
                } else {
                    // numberValue keeps the node's own class, so a widened long column can still
                    // receive an Integer.
                    ds.updateValue(c, v.numberValue());
                }
            }
        }
        // Leaves the first row current so callers can read it without locate; an empty dataset is
        // left unpositioned.
        if (!rows.isEmpty()) {
            ds.locate(1);
        }
        return ds;
    }

    /** The column type one value asks for; 0 for null. */
    private static int typeOf(JsonNode v) {
        if (v == null || v.isNull()) {
            return 0;
        }
        if (v.isContainerNode()) {
            return IDataset.TYPE_DATASET;
        }
        // An integer beyond long range is neither int nor long nor floating point, so it falls
        // through to S; 2^64, for example, reads as a string column.
        if (v.isInt()) {
            return IDataset.TYPE_INT;
        }
        if (v.isLong()) {
            return IDataset.TYPE_LONG;
        }
        if (v.isFloatingPointNumber()) {
            return IDataset.TYPE_DOUBLE;
        }
        return IDataset.TYPE_STRING;
    }

    /** The type that holds the values of both: I < L < D among numbers, else S. */
    private static int widen(int a, int b) {
        // Null (0) takes the other side's type; widen(0, D) = D, and widen(I, S) = S.
        if (a == 0 || a == b) {
            return b;
        }
        if (b == 0) {
            return a;
        }
        if (isNumber(a) && isNumber(b)) {
            return a == IDataset.TYPE_DOUBLE || b == IDataset.TYPE_DOUBLE ? IDataset.TYPE_DOUBLE : IDataset.TYPE_LONG;
        }
        return IDataset.TYPE_STRING;
    }

    private static boolean isNumber(int type) {
        return type == IDataset.TYPE_INT || type == IDataset.TYPE_LONG || type == IDataset.TYPE_DOUBLE;
    }
}
