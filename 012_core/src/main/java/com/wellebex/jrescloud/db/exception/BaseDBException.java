package com.wellebex.jrescloud.db.exception;

import com.wellebex.jrescloud.common.exception.BaseException;

/**
 * Data-source and SQL errors of the db components (codes 2001-2006).
 */
public class BaseDBException extends BaseException {

    private static final long serialVersionUID = 1L;

    public BaseDBException(int errorCode, String[] errorArgs) {
        super(errorCode, errorArgs);
    }
}
