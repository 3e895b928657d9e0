package com.wellebex.jrescloud.common.t2.event;

import com.wellebex.jrescloud.common.t2.dataset.IDataset;

/**
 * Datasets read from their packed bytes (see {@link PackService}).
 */
public interface IPack {

    /** Pack version 1: datasets of plain columns only. */
    int VERSION_1 = 1;
    /** Pack version 2: datasets may hold sub-datasets. */
    int VERSION_2 = 2;

    static boolean isCorrectPackVersion(int version) {
        return version == VERSION_1 || version == VERSION_2;
    }

    int getVersion();

    int getDatasetCount();

    IDataset getDataset(int index);
}
