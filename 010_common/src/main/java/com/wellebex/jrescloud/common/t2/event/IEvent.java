package com.wellebex.jrescloud.common.t2.event;

import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;

/**
 * A message of the T2/T3 protocols: a header (event type, service id and alias, return code,
 * error number and info), attributes by tag, the message body and optional timestamps.
 * <p>
 * Attributes have one of four types, which {@link #getAttributeType(String)} reports:
 * 'S' string, 'I' integer, 'A' string array, 'R' byte array. The getters convert where that is
 * plain (an integer read as a string, a numeric string read as an integer, a string read as a
 * one-element array or as its bytes); a missing attribute reads as null, or 0 for integers.
 * <p>
 * Event types: 0 request and 1 its answer, 2 request and 3 its answer (the T3 codec sends 2/3).
 */
public interface IEvent {

    /** Tag of the message body as bytes: the packed datasets, or a body that is no pack. */
    String MESSAGE_BODY_BYTE = "8";

    char TYPE_STRING = 'S';
    char TYPE_INTEGER = 'I';
    char TYPE_STRING_ARRAY = 'A';
    char TYPE_BYTE_ARRAY = 'R';

    int getEventType();

    /** Turns a request (type 0 or 2) into its answer (1 or 3) and drops the request's body. */
    void changeToresponse();

    String getServiceId();

    String getServiceAlias();

    void setServiceAlias(String alias);

    int getReturnCode();

    void setReturnCode(int returnCode);

    String getErrorNo();

    String getErrorInfo();

    void setErrorCode(String errorNo, Object errorInfo);

    boolean hasAttribute(String tag);

    /** The attribute's type letter, or 0 when there is no such attribute. */
    char getAttributeType(String tag);

    void removeAttribute(String tag);

    String getStringAttributeValue(String tag);

    void setStringAttributeValue(String tag, String value);

    int getIntegerAttributeValue(String tag);

    void setIntegerAttributeValue(String tag, int value);

    String[] getStringArrayAttributeValue(String tag);

    void setStringArrayAttributeValue(String tag, String[] value);

    byte[] getByteArrayAttributeValue(String tag);

    void setByteArrayAttributeValue(String tag, byte[] value);

    /** The body's datasets; never null. */
    IDatasets getEventDatas();

    /** Adds a dataset to the body. */
    void putEventData(IDataset dataset);

    /** Makes these datasets the body, replacing what it held. */
    void putEventDatas(IDatasets datasets);

    void removeEventBody();

    boolean isTimestampOn();

    void addTimestamp(long time, String label);

    /** The event as bytes, strings in the given charset; read back by the event's byte-array constructor. */
    byte[] packAllAttributes(String charset);
}
