/*
 * Holds one event's header, typed attributes, dataset body, text body and timestamps, and turns it
 * into and out of the byte layout described below. The byte constructor parses every field in
 * order with BinReader and wraps any failure as EventException "98". It then tries to turn
 * attribute "8" into datasets. packAllAttributes writes the same order with BinWriter, packing
 * non-empty datasets into "8" on a copy of the attribute map. The body setters keep only one form
 * of the body: setting byte attribute "8" drops the datasets, and adding datasets drops "8".
 */
package com.wellebex.jrescloud.common.t2.event;

import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.exception.EventException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The event both protocols share, and its byte format. {@link #packAllAttributes(String)} writes
 * (numbers in network order; strings and byte arrays as a 4-byte length, -1 for null, then the
 * bytes; strings in the given charset):
 *
 * <pre>
 * byte    format (1)
 * byte    event type
 * int     return code
 * byte    flags: bit 0 = timestamps on
 * string  service id, service alias, error number, error info
 * int     attribute count, then per attribute: string tag, byte type, value
 *         (S string | I 8-byte integer | A int count (-1 for null) + strings | R bytes)
 * string  event body
 * int     timestamp count, then per timestamp: long time, string label
 * </pre>
 *
 * The body's datasets travel packed (see {@link PackService}) as byte attribute "8". On reading,
 * an "8" that is a valid pack becomes the datasets again; one that is not (a pass-through or
 * damaged body) stays as the byte attribute.
 */
public abstract class AbstractEvent implements IEvent {

    /**
     * The first byte of every packed event. The byte constructor rejects any other value, so a
     * change to the layout needs a new number here.
     */
    private static final int FORMAT = 1;

    /**
     * The charset this event uses for its own conversions: byte attributes read as strings,
     * strings read as bytes, and datasets packed for tag "8". The byte constructor replaces it
     * with the charset the bytes were read with.
     */
    protected String charset = "UTF-8";
    private int eventType;
    private int returnCode;
    private String serviceId;
    private String serviceAlias;
    private String errorNo;
    private String errorInfo;
    /**
     * Travels as bit 0 of the flags byte. addTimestamp records timestamps whether or not it is
     * set.
     */
    private boolean timestampOn;
    private final List<Timestamp> timestamps = new ArrayList<>();
    /**
     * Insertion order is kept, so packAllAttributes writes tags in the order they were first set,
     * and a tag that is set again keeps its place.
     */
    private final Map<String, Attribute> attributes = new LinkedHashMap<>();
    /**
     * Replaced rather than emptied whenever the body is reset, so an IDatasets handed out earlier
     * by getEventDatas keeps its old contents.
     */
    private CommonDatasets datasets = new CommonDatasets();
    protected String eventBody;

    protected AbstractEvent(int eventType) {
        this.eventType = eventType;
    }

    /**
     * Reads an event written by {@link #packAllAttributes(String)} with the same charset; other
     * bytes give an EventException "98".
     */
    protected AbstractEvent(byte[] data, String charset) {
        this.charset = charset;
        try {
            BinReader in = new BinReader(data, charset);
            // Charset.forName runs inside the try block, so an unknown charset name also ends up
            // as error "98".
            int format = in.readByte();
            if (format != FORMAT) {
                throw new IllegalArgumentException("Unknown event format " + format);
            }
            eventType = in.readByte();
            returnCode = in.readInt();
            // Only bit 0 counts; any other flag bits are ignored.
            timestampOn = (in.readByte() & 1) != 0;
            serviceId = in.readString();
            serviceAlias = in.readString();
            errorNo = in.readString();
            errorInfo = in.readString();
            // readCount fails when the count is larger than the bytes left, because each attribute
            // takes at least one byte. A corrupt count therefore fails before the loop starts.
            int count = in.readCount();
            for (int i = 0; i < count; i++) {
                String tag = in.readString();
                // readByte gives 0 to 255, so the cast yields one of the four type letters or
                // falls to the default case.
                char type = (char) in.readByte();
                Object value;
                switch (type) {
                    case TYPE_STRING:
                        value = in.readString();
                        break;
                    case TYPE_INTEGER:
                        value = in.readLong();
                        break;
                    case TYPE_STRING_ARRAY:
                        // Uses readInt rather than readCount, because -1, the marker for a null
                        // array, must get through.
                        int n = in.readInt();
                        if (n == -1) {
                            value = null;
                            break;
                        }
                        // Each element takes at least its 4-byte length, so requiring n bytes to
                        // remain rejects an impossible count before the array is allocated. For
                        // example, n = 1,000,000 with 20 bytes left fails here.
                        in.need(n);
                        String[] array = new String[n];
                        for (int j = 0; j < n; j++) {
                            array[j] = in.readString();
                        }
                        value = array;
                        break;
                    case TYPE_BYTE_ARRAY:
                        value = in.readBytes();
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown attribute type " + (int) type);
                }
                // If a tag appears twice in the data, the later value wins and stays in the
                // earlier position.
                attributes.put(tag, new Attribute(type, value));
            }
            eventBody = in.readString();
            count = in.readCount();
            for (int i = 0; i < count; i++) {
                timestamps.add(new Timestamp(in.readLong(), in.readString()));
            }
            // Trailing bytes mean the data is not one event, so they are rejected rather than
            // ignored.
            in.expectEnd();
        } catch (RuntimeException e) {
            // The cause's message becomes the error's only argument.
            throw new EventException(e, "98", new Object[] { e.getMessage() });
        }
        // Runs outside the try block, so a body that is not a pack leaves the event readable
        // instead of failing it.
        Attribute body = attributes.get(MESSAGE_BODY_BYTE);
        if (body != null && body.value instanceof byte[]) {
            try {
                // The pack is read in the event's charset, so it only matches when
                // packAllAttributes was given the same charset.
                IPack pack = PackService.getPacker((byte[]) body.value, charset);
                for (int i = 0; i < pack.getDatasetCount(); i++) {
                    datasets.putDataset(pack.getDataset(i));
                }
                // Removed only after every dataset was copied. On success the body then exists
                // only as datasets, and packAllAttributes rebuilds "8" from them.
                attributes.remove(MESSAGE_BODY_BYTE);
            } catch (RuntimeException notAPack) {
                // Starting over guarantees the body holds no datasets, while "8" stays as the raw
                // bytes.
                datasets = new CommonDatasets();
            }
        }
    }

    @Override
    public byte[] packAllAttributes(String charset) {
        BinWriter out = new BinWriter(charset);
        out.writeByte(FORMAT);
        out.writeByte(eventType);
        out.writeInt(returnCode);
        out.writeByte(timestampOn ? 1 : 0);
        out.writeString(serviceId);
        out.writeString(serviceAlias);
        out.writeString(errorNo);
        out.writeString(errorInfo);
        // Works on a copy so the packed "8" never lands in the event's own map. The datasets stay
        // the body's only form.
        Map<String, Attribute> all = new LinkedHashMap<>(attributes);
        // With no datasets no "8" is written, so a bodiless event reads back with neither "8" nor
        // datasets.
        if (datasets.getDatasetCount() > 0) {
            all.put(MESSAGE_BODY_BYTE, new Attribute(TYPE_BYTE_ARRAY, PackService.pack(datasets, charset)));
        }
        out.writeInt(all.size());
        for (Map.Entry<String, Attribute> e : all.entrySet()) {
            out.writeString(e.getKey());
            Attribute a = e.getValue();
            out.writeByte(a.type);
            switch (a.type) {
                case TYPE_INTEGER:
                    // setIntegerAttributeValue and the byte constructor only ever store Long
                    // values for 'I', so this cast holds.
                    out.writeLong((Long) a.value);
                    break;
                case TYPE_STRING_ARRAY:
                    String[] array = (String[]) a.value;
                    out.writeInt(array == null ? -1 : array.length);
                    if (array != null) {
                        for (String s : array) {
                            out.writeString(s);
                        }
                    }
                    break;
                case TYPE_BYTE_ARRAY:
                    out.writeBytes((byte[]) a.value);
                    break;
                // Covers 'S'. A null string is written with length -1.
                default:
                    out.writeString((String) a.value);
            }
        }
        out.writeString(eventBody);
        out.writeInt(timestamps.size());
        for (Timestamp t : timestamps) {
            out.writeLong(t.time);
            out.writeString(t.label);
        }
        return out.toByteArray();
    }

    /** Empties the event after it was sent: header, attributes, body and timestamps. */
    public void clear() {
        // Resets the header field by field. charset is left unchanged, so a cleared event that was
        // read from bytes keeps converting with that charset.
        eventType = 0;
        returnCode = 0;
        serviceId = null;
        serviceAlias = null;
        errorNo = null;
        errorInfo = null;
        timestampOn = false;
        timestamps.clear();
        attributes.clear();
        // Also drops the datasets, "8" and the text body.
        removeEventBody();
    }

    @Override
    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    @Override
    public void changeToresponse() {
        // Only request types move on, e.g. 2 becomes 3. An answer or any other type stays as it is
        // and keeps its body.
        if (eventType == 0 || eventType == 2) {
            eventType++;
            removeEventBody();
        }
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    @Override
    public String getServiceAlias() {
        return serviceAlias;
    }

    @Override
    public void setServiceAlias(String serviceAlias) {
        this.serviceAlias = serviceAlias;
    }

    @Override
    public int getReturnCode() {
        return returnCode;
    }

    @Override
    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    @Override
    public String getErrorNo() {
        return errorNo;
    }

    @Override
    public String getErrorInfo() {
        return errorInfo;
    }

    @Override
    public void setErrorCode(String errorNo, Object errorInfo) {
        this.errorNo = errorNo;
        // Any object is stored as its text, e.g. Integer 404 becomes "404". Null stays null.
        this.errorInfo = errorInfo == null ? null : String.valueOf(errorInfo);
    }

    @Override
    public boolean hasAttribute(String tag) {
        return attributes.containsKey(tag);
    }

    @Override
    public char getAttributeType(String tag) {
        Attribute a = attributes.get(tag);
        if (a == null) {
            // Packed datasets are not in the map, so tag "8" reports 'R' while datasets exist. A
            // body held as datasets therefore still looks like a byte attribute.
            return MESSAGE_BODY_BYTE.equals(tag) && datasets.getDatasetCount() > 0 ? TYPE_BYTE_ARRAY : 0;
        }
        return a.type;
    }

    @Override
    public void removeAttribute(String tag) {
        attributes.remove(tag);
    }

    @Override
    public String getStringAttributeValue(String tag) {
        Attribute a = attributes.get(tag);
        if (a == null || a.value == null) {
            return null;
        }
        // A string array gives its first element, or null when it is empty. Bytes are decoded in
        // the event's charset, and a Long 42 gives "42".
        switch (a.type) {
            case TYPE_STRING_ARRAY:
                String[] array = (String[]) a.value;
                return array.length == 0 ? null : array[0];
            case TYPE_BYTE_ARRAY:
                return new String((byte[]) a.value, Charset.forName(charset));
            default:
                return String.valueOf(a.value);
        }
    }

    @Override
    public void setStringAttributeValue(String tag, String value) {
        attributes.put(tag, new Attribute(TYPE_STRING, value));
    }

    @Override
    public int getIntegerAttributeValue(String tag) {
        Attribute a = attributes.get(tag);
        // A Long is narrowed with intValue, keeping its low 32 bits.
        if (a != null && a.value instanceof Long) {
            return ((Long) a.value).intValue();
        }
        // Byte attributes are not parsed. Strings, and the first element of arrays, are trimmed
        // and parsed: " 42 " gives 42, while "4.2" or "abc" give 0.
        String s = a == null || a.type == TYPE_BYTE_ARRAY ? null : getStringAttributeValue(tag);
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void setIntegerAttributeValue(String tag, int value) {
        // Widened so every integer attribute is held as a Long, which packAllAttributes and
        // getIntegerAttributeValue rely on.
        setIntegerAttributeValue(tag, (long) value);
    }

    public void setIntegerAttributeValue(String tag, long value) {
        attributes.put(tag, new Attribute(TYPE_INTEGER, value));
    }

    /** A null value removes the attribute. */
    public void setIntegerAttributeValue(String tag, Integer value) {
        if (value == null) {
            attributes.remove(tag);
        } else {
            setIntegerAttributeValue(tag, value.longValue());
        }
    }

    @Override
    public String[] getStringArrayAttributeValue(String tag) {
        Attribute a = attributes.get(tag);
        if (a == null || a.value == null) {
            return null;
        }
        // A non-array value becomes a one-element array of its text, e.g. integer 7 gives {"7"}.
        return a.type == TYPE_STRING_ARRAY ? (String[]) a.value : new String[] { getStringAttributeValue(tag) };
    }

    @Override
    public void setStringArrayAttributeValue(String tag, String[] value) {
        attributes.put(tag, new Attribute(TYPE_STRING_ARRAY, value));
    }

    /**
     * For tag "8" with no such attribute, the body's datasets packed in the event's charset (the
     * one it was read with, UTF-8 for a new event), or null without datasets.
     */
    @Override
    public byte[] getByteArrayAttributeValue(String tag) {
        Attribute a = attributes.get(tag);
        if (a == null) {
            // Packed anew on each call, so every call returns a fresh array built from the current
            // datasets.
            return MESSAGE_BODY_BYTE.equals(tag) && datasets.getDatasetCount() > 0
                    ? PackService.pack(datasets, charset) : null;
        }
        // A null value gives null whatever the type.
        if (a.value == null || a.type == TYPE_BYTE_ARRAY) {
            return (byte[]) a.value;
        }
        // Strings and integers give their text encoded in the event's charset, e.g. 7 gives the
        // bytes of "7". String arrays give null.
        return a.type == TYPE_STRING || a.type == TYPE_INTEGER
                ? getStringAttributeValue(tag).getBytes(Charset.forName(charset)) : null;
    }

    /** Setting tag "8" makes these bytes the body, in place of any datasets. */
    @Override
    public void setByteArrayAttributeValue(String tag, byte[] value) {
        if (MESSAGE_BODY_BYTE.equals(tag)) {
            // The bytes become the only form of the body.
            datasets = new CommonDatasets();
        }
        attributes.put(tag, new Attribute(TYPE_BYTE_ARRAY, value));
    }

    /**
     * Integers become 'I', strings 'S', string arrays or collections 'A', byte arrays 'R', any
     * other value its text.
     */
    public void setAttributeValue(String tag, Object value) {
        // Integer-like boxes are checked first. Other numbers and characters fall through to text,
        // e.g. Double 1.5 is stored as string "1.5".
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            setIntegerAttributeValue(tag, ((Number) value).longValue());
        } else if (value instanceof String[]) {
            setStringArrayAttributeValue(tag, (String[]) value);
        } else if (value instanceof Collection) {
            List<String> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                // Null elements stay null. Any other element is stored as its text, e.g. a list of
                // 1 and 2 gives {"1", "2"}.
                list.add(o == null ? null : String.valueOf(o));
            }
            setStringArrayAttributeValue(tag, list.toArray(new String[0]));
        } else if (value instanceof byte[]) {
            setByteArrayAttributeValue(tag, (byte[]) value);
        } else {
            // A null value is stored as a string attribute with no value. It reads back as null
            // and is written with length -1.
            setStringAttributeValue(tag, value == null ? null : String.valueOf(value));
        }
    }

    @Override
    public IDatasets getEventDatas() {
        // Returns the live instance, not a copy.
        return datasets;
    }

    @Override
    public void putEventData(IDataset dataset) {
        // Removing the raw "8" keeps the datasets as the body's only form.
        attributes.remove(MESSAGE_BODY_BYTE);
        datasets.putDataset(dataset);
    }

    @Override
    public void putEventDatas(IDatasets source) {
        attributes.remove(MESSAGE_BODY_BYTE);
        // Each dataset reference is copied into a fresh list. A null source leaves the body empty.
        datasets = new CommonDatasets();
        for (int i = 0; source != null && i < source.getDatasetCount(); i++) {
            datasets.putDataset(source.getDataset(i));
        }
    }

    @Override
    public void removeEventBody() {
        attributes.remove(MESSAGE_BODY_BYTE);
        datasets = new CommonDatasets();
        // The text body travels apart from "8", as its own string in the layout.
        eventBody = null;
    }

    @Override
    public boolean isTimestampOn() {
        return timestampOn;
    }

    /** Switches on the recording of timestamps, which then travel with the event. */
    public void setTimestampOn(boolean timestampOn) {
        this.timestampOn = timestampOn;
    }

    @Override
    public void addTimestamp(long time, String label) {
        timestamps.add(new Timestamp(time, label));
    }

    public List<Timestamp> getTimestamps() {
        return Collections.unmodifiableList(timestamps);
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes means events of different subclasses are never equal, even with
        // equal fields.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        AbstractEvent e = (AbstractEvent) o;
        return eventType == e.eventType && returnCode == e.returnCode && timestampOn == e.timestampOn
                && Objects.equals(serviceId, e.serviceId) && Objects.equals(serviceAlias, e.serviceAlias)
                && Objects.equals(errorNo, e.errorNo) && Objects.equals(errorInfo, e.errorInfo)
                && attributes.equals(e.attributes) && datasets.equals(e.datasets)
                && Objects.equals(eventBody, e.eventBody) && timestamps.equals(e.timestamps);
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal events hash alike. Tags are
        // hashed, not the attribute values.
        return Objects.hash(eventType, returnCode, serviceId, serviceAlias, errorNo, attributes.keySet(), eventBody);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + eventType + ", serviceId=" + serviceId + ", alias="
                + serviceAlias + ", returnCode=" + returnCode + ", errorNo=" + errorNo + ", errorInfo=" + errorInfo
                + ", attributes=" + attributes + ", datasets=" + datasets + ", body=" + eventBody + "]";
    }

    /**
     * Pairs a type letter with its value: Long for 'I', String for 'S', String[] for 'A', byte[]
     * for 'R', or null.
     */
    private static final class Attribute {
        final char type;
        final Object value;

        Attribute(char type, Object value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            // deepEquals compares arrays by content, so events read from the same bytes compare
            // equal.
            return o instanceof Attribute && type == ((Attribute) o).type
                    && Objects.deepEquals(value, ((Attribute) o).value);
        }

        @Override
        public int hashCode() {
            // Uses the type only. That agrees with equals, since equal attributes always share
            // their type.
            return type;
        }

        @Override
        public String toString() {
            // Arrays show their contents; byte arrays show only their length.
            return type + ":" + (value instanceof Object[] ? Arrays.toString((Object[]) value)
                    : value instanceof byte[] ? ((byte[]) value).length + " bytes" : value);
        }
    }

    /** A moment (e.g. System.nanoTime()) and what happened then. */
    public static final class Timestamp {
        private final long time;
        private final String label;

        Timestamp(long time, String label) {
            this.time = time;
            this.label = label;
        }

        public long getTime() {
            return time;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Timestamp && time == ((Timestamp) o).time
                    && Objects.equals(label, ((Timestamp) o).label);
        }

        @Override
        public int hashCode() {
            // Uses the time only. That agrees with equals, which also compares the time.
            return Long.hashCode(time);
        }
    }
}
