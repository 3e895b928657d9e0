/*
 * Keeps datasets in a list in the order they were put, numbered from 0. getDataset passes its
 * index straight to the list, so an out-of-range index throws. Two instances are equal when they
 * hold equal datasets in the same order.
 */
package com.wellebex.jrescloud.common.t2.dataset;

import java.util.ArrayList;
import java.util.List;

public class CommonDatasets implements IDatasets {

    private final List<IDataset> datasets = new ArrayList<>();

    @Override
    public int getDatasetCount() {
        return datasets.size();
    }

    @Override
    public IDataset getDataset(int index) {
        return datasets.get(index);
    }

    @Override
    public void putDataset(IDataset dataset) {
        datasets.add(dataset);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CommonDatasets && datasets.equals(((CommonDatasets) o).datasets);
    }

    @Override
    public int hashCode() {
        return datasets.hashCode();
    }

    @Override
    public String toString() {
        return datasets.toString();
    }
}
