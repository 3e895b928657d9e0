/*
 * Converts datasets to JSON with DatasetUtil and back, and checks equality with the original.
 * Hand-written JSON is also parsed. An array of objects becomes one dataset whose columns cover
 * every key, with a number column widened to the largest type seen. An array of arrays becomes one
 * dataset per inner array.
 */
package com.wellebex.jrescloud.common.t2.util;

import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DatasetJsonTest {

    @Test
    void datasetWithRowsAndSubDatasetConvertsToJsonAndBack() {
        IDataset sub = DatasetService.getDefaultInstance().getDataset();
        sub.addColumn("code", 'S');
        sub.appendRow();
        sub.updateString("code", "A1");
        sub.appendRow();
        sub.updateString("code", "B2");
        IDataset ds = DatasetService.getDefaultInstance().getDataset();
        ds.addColumn("name", 'S');
        ds.addColumn("age", 'I');
        ds.addColumn("stamp", 'L');
        ds.addColumn("rate", 'D');
        // 'P' marks a sub-dataset column.
        ds.addColumn("items", 'P');
        for (int i = 0; i < 3; i++) {
            ds.appendRow();
            ds.updateString("name", "用户" + i);
            ds.updateInt("age", 20 + i);
            ds.updateLong("stamp", 1_700_000_000_000L + i);
            ds.updateDouble("rate", i + 0.5);
        }
        // The JSON must therefore carry both a filled and an empty sub-dataset cell.
        ds.updateSubDataset("items", sub); // last row only; the others stay null

        String json = DatasetUtil.dataset2Json(ds, "UTF-8");
        assertEquals(ds, DatasetUtil.json2Dataset(json, "UTF-8"));
        // The byte-array overload, decoding with the named charset, gives the same dataset.
        assertEquals(ds, DatasetUtil.json2Dataset(json.getBytes(java.nio.charset.StandardCharsets.UTF_8), "UTF-8"));

        IDatasets dss = new CommonDatasets();
        dss.putDataset(ds);
        dss.putDataset(sub);
        // A set of two datasets, one also used as a sub-dataset, round-trips as a whole.
        assertEquals(dss, DatasetUtil.json2Datasets(DatasetUtil.datasets2Json(dss, "UTF-8"), "UTF-8"));
    }

    @Test
    void jsonArrayBecomesDatasetsAndColumnsTakeTheWidestType() {
        IDatasets one = DatasetUtil.json2Datasets("[{\"a\":1,\"b\":\"x\"},{\"a\":2.5,\"c\":true}]", "UTF-8");
        assertEquals(1, one.getDatasetCount());
        IDataset ds = one.getDataset(0);
        assertEquals(2, ds.getRowCount());
        // The values 1 and then 2.5 in column a widen it to D, so the first row reads 1.0.
        assertEquals('D', ds.getColumnType(ds.findColumn("a")));
        assertEquals(1.0, ds.getDouble("a"));
        assertEquals("x", ds.getString("b"));
        // Key c appears only in the second object, so row one has null there. The value true is
        // kept as the string "true".
        assertNull(ds.getString("c"));
        // Rows are numbered from 1, so locate(2) moves to the second object.
        ds.locate(2);
        assertEquals("true", ds.getString("c"));

        IDatasets two = DatasetUtil.json2Datasets("[[{\"n\":1}],[{\"n\":3000000000}]]", "UTF-8");
        assertEquals(2, two.getDatasetCount());
        // Column indices also start at 1. 3000000000 exceeds the int range, so that column becomes
        // L.
        assertEquals('I', two.getDataset(0).getColumnType(1));
        assertEquals('L', two.getDataset(1).getColumnType(1));
        assertEquals(3000000000L, two.getDataset(1).getLong("n"));

        // An array of plain numbers holds no row objects and is refused.
        assertThrows(IllegalArgumentException.class, () -> DatasetUtil.json2Dataset("[1,2]", "UTF-8"));
    }
}
