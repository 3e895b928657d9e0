package com.wellebex.jrescloud.common.t2.dataset;

/**
 * An ordered list of datasets, numbered from 0.
 */
public interface IDatasets {

    int getDatasetCount();

    IDataset getDataset(int index);

    void putDataset(IDataset dataset);
}
