package com.wellebex.jrescloud.common.t2.util;

import com.wellebex.jrescloud.common.exception.BaseException;
import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.event.IEvent;

/**
 * Moves an exception into a T2 answer and back. The error number and info go into the event's
 * header and, for T2 peers that read them from the body, into a one-row dataset with the
 * columns error_no and error_info that replaces the body.
 */
public final class ExceptionUtil {

    static final String ERROR_NO = "error_no";
    static final String ERROR_INFO = "error_info";

    private ExceptionUtil() {
    }

    public static void processException(IEvent event, Throwable throwable, int returnCode) {
        String errorNo = errorNo(throwable);
        String errorInfo = errorInfo(throwable);
        event.setReturnCode(returnCode);
        event.setErrorCode(errorNo, errorInfo);
        IDataset ds = DatasetService.getDefaultInstance().getDataset();
        ds.addColumn(ERROR_NO, IDataset.TYPE_STRING);
        ds.addColumn(ERROR_INFO, IDataset.TYPE_STRING);
        ds.appendRow();
        ds.updateString(ERROR_NO, errorNo);
        ds.updateString(ERROR_INFO, errorInfo);
        IDatasets dss = new CommonDatasets();
        dss.putDataset(ds);
        event.putEventDatas(dss);
    }

    /**
     * The error of an answer with a nonzero return code, from the header or else from the body's
     * error dataset.
     */
    public static BaseException handleResponseError(IEvent event) {
        String errorNo = event.getErrorNo();
        String errorInfo = event.getErrorInfo();
        IDatasets dss = event.getEventDatas();
        if ((errorNo == null || errorInfo == null) && dss.getDatasetCount() > 0) {
            IDataset ds = dss.getDataset(0);
            errorNo = errorNo != null ? errorNo : ds.getString(ERROR_NO);
            errorInfo = errorInfo != null ? errorInfo : ds.getString(ERROR_INFO);
        }
        return toException(event, errorNo, errorInfo);
    }

    static BaseException toException(IEvent event, String errorNo, String errorInfo) {
        BaseException e = new BaseException(errorNo == null ? "-1" : errorNo);
        e.setErrorMessageNoFormat(errorInfo);
        e.setReturnCode(String.valueOf(event.getReturnCode()));
        return e;
    }

    static String errorNo(Throwable throwable) {
        if (throwable instanceof BaseException && ((BaseException) throwable).getErrorCode() != null) {
            return ((BaseException) throwable).getErrorCode();
        }
        return "-1";
    }

    static String errorInfo(Throwable throwable) {
        String message = throwable instanceof BaseException ? ((BaseException) throwable).getErrorMessage()
                : throwable.getMessage();
        return message == null || message.isEmpty() ? throwable.getClass().getName() : message;
    }
}
