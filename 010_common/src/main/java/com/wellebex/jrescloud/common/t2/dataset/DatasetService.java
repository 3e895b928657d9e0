package com.wellebex.jrescloud.common.t2.dataset;

/**
 * Hands out new, empty datasets. Both accessor spellings its callers use return the same
 * instance.
 */
public final class DatasetService {

    private static final DatasetService INSTANCE = new DatasetService();

    private DatasetService() {
    }

    public static DatasetService getDefaultInstance() {
        return INSTANCE;
    }

    public static DatasetService getInstace() {
        return INSTANCE;
    }

    public IDataset getDataset() {
        return new CommonDataset();
    }
}
