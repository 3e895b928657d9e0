/*
 * Maps the ordered values of a request or response onto T2 datasets and back. encode walks the
 * values once, gathering simple values and bean fields into one row map and every array,
 * collection or dataset value into a separate list. It then emits the row dataset first, only when
 * usesRow finds a value that belongs there, followed by the others. decode reads the same layout
 * with a cursor that starts after dataset 0 when the row is used. Both directions pick the same
 * shared ObjectMapper by the camel-case flag, so names and dates convert alike, and rows and
 * toDataset bridge datasets and maps, recursing into sub-datasets.
 */
package com.wellebex.jrescloud.rpc.t2.definition.parameter;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.util.ParamNameUtils;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.t2.base.TypeContainer;
import com.wellebex.jrescloud.rpc.t2.definition.type.complex.ParamType;
import com.wellebex.jrescloud.rpc.t2.definition.type.primitive.PrimitiveType;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between the datasets of a T2 message and the Java values of a request or response
 * (a {@link Parameter} whose {@link ParamType} lists the values). The layout:
 * <ul>
 * <li>simple values (primitives, text, numbers, dates, enums) are columns of the first row of
 * dataset 0, named by their transport name; the fields of a bean value are columns of that row
 * too;</li>
 * <li>each array or collection value is a dataset of its own (one row per element), and an
 * IDataset value is passed as it is, in the order of the values, after dataset 0 when that row
 * is used;</li>
 * <li>a single IDatasets value is the whole body.</li>
 * </ul>
 * Nested lists travel as sub-datasets.
 */
public class ParameterConvertor {

	/**
	 * Built once and shared by all calls; copy() keeps the enabled feature off the mapper
	 * JsonUtils returns, and UNWRAP_SINGLE_VALUE_ARRAYS lets a one-element list such as [5]
	 * convert to a scalar 5.
	 */
	private static final ObjectMapper CAMEL_CASE_MAPPER = JsonUtils.getCloudObjectMapper(true).copy()
			.enable(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS);
	private static final ObjectMapper SNAKE_CASE_MAPPER = JsonUtils.getCloudObjectMapper(false).copy()
			.enable(DeserializationFeature.UNWRAP_SINGLE_VALUE_ARRAYS);

	/** The name of a value on the wire: its Java name, or in snake_case when camel case is off. */
	public static String getTransportName(boolean isCamelCase, Parameter parameter) {
		return isCamelCase ? parameter.getName() : ParamNameUtils.camelCase2Underscore(parameter.getName());
	}

	/**
	 * Rebuilds the argument array, one slot per declared sub-parameter in declaration order, so a
	 * short or empty message still yields an array of full length with null or zero slots.
	 */
	public static Object[] decode(IDatasets dss, Parameter parameter, String charset, boolean camelCase) {
		// The parameter's type must be a ParamType; any other DataType fails this cast.
		List<Parameter> params = ((ParamType) parameter.getType()).getSubTypes();
		ObjectMapper mapper = mapper(camelCase);
		Object[] values = new Object[params.size()];
		// A null body counts as zero datasets, so every dataset and array value decodes as null
		// (an IDatasets value receives the null itself).
		int count = dss == null ? 0 : dss.getDatasetCount();
		boolean rowUsed = usesRow(params);
		Map<String, Object> row = null;
		// Only the first row of dataset 0 is read; an empty dataset 0 leaves row null, which nulls
		// every row-borne value below.
		if (rowUsed && count > 0) {
			List<Map<String, Object>> rows = rows(dss.getDataset(0));
			row = rows.isEmpty() ? null : rows.get(0);
		}
		// Cursor over the remaining datasets: for (int id, List items, IDataset extra) items comes
		// from dataset 1 and extra from dataset 2; with no row value, (List, IDataset) read
		// datasets 0 and 1.
		int next = rowUsed ? 1 : 0;
		for (int i = 0; i < params.size(); i++) {
			Parameter param = params.get(i);
			Class<?> type = param.getParameterType();
			Object value;
			// The whole body is handed over and the cursor does not move.
			if (IDatasets.class.equals(type)) {
				value = dss;
			} else if (IDataset.class.equals(type)) {
				value = next < count ? dss.getDataset(next++) : null;
			} else if (param.isArray()) {
				value = next < count ? toList(rows(dss.getDataset(next++)), param, mapper) : null;
			} else if (row == null) {
				value = null;
			} else if (isSimple(type)) {
				// A missing column gives null from row.get, which then converts to null.
				value = mapper.convertValue(row.get(getTransportName(camelCase, param)), javaType(param));
			} else {
				// A bean is converted from the whole row, so columns belonging to other values are
				// in the map as well.
				value = mapper.convertValue(row, javaType(param));
			}
			// A primitive slot gets its default from a fresh one-element array, e.g. 0 for int or
			// false for boolean, because reflection cannot pass null for a primitive parameter.
			if (value == null && type.isPrimitive()) {
				value = Array.get(Array.newInstance(type, 1), 0);
			}
			values[i] = value;
		}
		return values;
	}

	/**
	 * With packTypeDs the cells keep their types (int, long, double columns...); otherwise every
	 * scalar travels as text.
	 */
	public static IDatasets encode(String methodName, Object[] values, Parameter parameter, String charset,
			boolean camelCase, boolean packTypeDs) {
		List<Parameter> params = ((ParamType) parameter.getType()).getSubTypes();
		if (values == null) {
			values = new Object[0];
		}
		// A lone IDatasets value is returned as it is rather than wrapped in a new CommonDatasets.
		if (params.size() == 1 && values.length == 1 && values[0] instanceof IDatasets) {
			return (IDatasets) values[0];
		}
		ObjectMapper mapper = mapper(camelCase);
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		boolean rowHasValue = false;
		List<IDataset> others = new ArrayList<IDataset>();
		// Stops at the shorter of the two lists: extra values are ignored and missing trailing
		// values add nothing.
		for (int i = 0; i < params.size() && i < values.length; i++) {
			Parameter param = params.get(i);
			Class<?> type = param.getParameterType();
			Object value = values[i];
			// An IDatasets among several values is flattened: each of its datasets is appended in
			// order.
			if (value instanceof IDatasets) {
				IDatasets datasets = (IDatasets) value;
				for (int j = 0; j < datasets.getDatasetCount(); j++) {
					others.add(datasets.getDataset(j));
				}
			} else if (value instanceof IDataset) {
				others.add((IDataset) value);
			} else if (IDataset.class.equals(type) || IDatasets.class.equals(type)) {
				others.add(DatasetService.getDefaultInstance().getDataset());
			} else if (param.isArray()) {
				// A null array also yields an empty dataset, since elementRows returns no rows for
				// null.
				others.add(toDataset(elementRows(value, param, camelCase, mapper), packTypeDs));
			} else if (isSimple(type)) {
				// A Date goes through the mapper so it takes the mapper's form instead of the
				// String.valueOf text toDataset would otherwise write.
				row.put(getTransportName(camelCase, param),
						value instanceof Date ? mapper.convertValue(value, Object.class) : value);
				// A null value still adds its key, so the column exists, but it does not count as
				// content.
				rowHasValue |= value != null;
			} else if (value != null) {
				// Bean fields merge into the same row; a field whose name equals another value's
				// key overwrites it, the later value winning.
				row.putAll(toMap(value, mapper));
				rowHasValue = true;
			}
		}
		CommonDatasets result = new CommonDatasets();
		// With every row value null the row dataset is empty, so decode finds no row and returns
		// null for each of those values.
		if (usesRow(params)) {
			result.putDataset(toDataset(rowHasValue ? Collections.singletonList(row)
					: Collections.<Map<String, Object>>emptyList(), packTypeDs));
		}
		// Appended in value order, which is the order decode's cursor consumes them.
		for (IDataset other : others) {
			result.putDataset(other);
		}
		return result;
	}

	private static ObjectMapper mapper(boolean camelCase) {
		return camelCase ? CAMEL_CASE_MAPPER : SNAKE_CASE_MAPPER;
	}

	/**
	 * The declared generic type keeps element types such as List<Foo>; without it the type comes
	 * from TypeContainer by raw class.
	 */
	private static JavaType javaType(Parameter param) {
		return param.getJavaType() != null ? param.getJavaType() : TypeContainer.get(param.getParameterType());
	}

	/** Whether some value travels in the first row of dataset 0. */
	private static boolean usesRow(List<Parameter> params) {
		for (Parameter param : params) {
			Class<?> type = param.getParameterType();
			// Any non-dataset, non-array value, simple or bean, puts the row in dataset 0.
			if (!IDataset.class.equals(type) && !IDatasets.class.equals(type) && !param.isArray()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSimple(Class<?> type) {
		// Anything failing these tests is handled as a bean whose fields spread over the row;
		// java.time types are matched by package name.
		return PrimitiveType.isPrimitive(type) || CharSequence.class.isAssignableFrom(type)
				|| Number.class.isAssignableFrom(type) || Date.class.isAssignableFrom(type) || type.isEnum()
				|| type.getName().startsWith("java.time.");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> toMap(Object value, ObjectMapper mapper) {
		// Uses the same mapper as decode, so field names agree in both directions.
		return mapper.convertValue(value, Map.class);
	}

	/**
	 * Simple elements were written as one-column rows by elementRows, so each row's first cell is
	 * taken, e.g. rows [{tags:a},{tags:b}] give [a, b] before conversion to the declared array or
	 * collection; bean elements convert from their whole row maps.
	 */
	private static Object toList(List<Map<String, Object>> rows, Parameter param, ObjectMapper mapper) {
		JavaType type = javaType(param);
		JavaType element = type.getContentType();
		if (element != null && isSimple(element.getRawClass())) {
			List<Object> cells = new ArrayList<Object>();
			for (Map<String, Object> row : rows) {
				// An empty row stands for a null element, keeping the element count.
				cells.add(row.isEmpty() ? null : row.values().iterator().next());
			}
			return mapper.convertValue(cells, type);
		}
		return mapper.convertValue(rows, type);
	}

	private static List<Map<String, Object>> elementRows(Object value, Parameter param, boolean camelCase,
			ObjectMapper mapper) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (value == null) {
			return rows;
		}
		Collection<?> elements;
		// Arrays are copied through reflection so primitive arrays such as int[] work too; any
		// other value must be a Collection for the cast below.
		if (value.getClass().isArray()) {
			elements = new ArrayList<Object>();
			for (int i = 0; i < Array.getLength(value); i++) {
				((List<Object>) elements).add(Array.get(value, i));
			}
		} else {
			elements = (Collection<?>) value;
		}
		for (Object element : elements) {
			// Null and simple elements become one-cell rows keyed by the parameter's transport
			// name, e.g. tags=[a, b] gives rows {tags:a} and {tags:b}.
			if (element == null || isSimple(element.getClass())) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put(getTransportName(camelCase, param),
						element instanceof Date ? mapper.convertValue(element, Object.class) : element);
				rows.add(row);
			} else {
				rows.add(toMap(element, mapper));
			}
		}
		return rows;
	}

	/** The rows of a dataset as maps; sub-datasets become lists of maps. */
	private static List<Map<String, Object>> rows(IDataset ds) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		if (ds == null) {
			return rows;
		}
		// locate moves the dataset's current row, so the position is saved and restored
		// afterwards; rows and columns count from 1, and a dataset with no current row is left
		// where the loop ends.
		int current = ds.getRow();
		for (int r = 1; r <= ds.getRowCount(); r++) {
			ds.locate(r);
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			for (int c = 1; c <= ds.getColumnCount(); c++) {
				Object value = ds.getValue(c);
				// A sub-dataset cell is turned into a list of row maps by recursion.
				row.put(ds.getColumnName(c), value instanceof IDataset ? rows((IDataset) value) : value);
			}
			rows.add(row);
		}
		if (current > 0) {
			ds.locate(current);
		}
		return rows;
	}

	@SuppressWarnings("unchecked")
	private static IDataset toDataset(List<Map<String, Object>> rows, boolean typed) {
		// Two passes: all columns must be added before any row is appended, so column types are
		// gathered from every row first.
		IDataset ds = DatasetService.getDefaultInstance().getDataset();
		Map<String, Integer> columns = new LinkedHashMap<String, Integer>();
		for (Map<String, Object> row : rows) {
			for (Map.Entry<String, Object> cell : row.entrySet()) {
				// The first non-null value of a column decides its type.
				if (columns.get(cell.getKey()) == null) {
					columns.put(cell.getKey(), cell.getValue() == null ? null : columnType(cell.getValue(), typed));
				}
			}
		}
		for (Map.Entry<String, Integer> column : columns.entrySet()) {
			// A column whose cells are all null becomes a string column.
			ds.addColumn(column.getKey(), column.getValue() == null ? IDataset.TYPE_STRING : column.getValue());
		}
		for (Map<String, Object> row : rows) {
			ds.appendRow();
			for (Map.Entry<String, Object> cell : row.entrySet()) {
				Object value = cell.getValue();
				if (value == null) {
					// A null cell is left unset in the appended row.
					continue;
				}
				// The column's type, not the value's class, decides how each cell is written.
				int type = ds.getColumnType(ds.findColumn(cell.getKey()));
				if (type == IDataset.TYPE_DATASET) {
					// A map cell becomes a one-row sub-dataset, a collection one row per element.
					List<Map<String, Object>> nested = value instanceof Map
							? Collections.singletonList((Map<String, Object>) value)
							: nestedRows((Collection<?>) value);
					ds.updateSubDataset(cell.getKey(), toDataset(nested, typed));
				} else if (type == IDataset.TYPE_STRING) {
					// toPlainString avoids exponent form, e.g. 1E+3 is written as "1000".
					ds.updateString(cell.getKey(), value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
							: String.valueOf(value));
				} else {
					ds.updateValue(cell.getKey(), value);
				}
			}
		}
		return ds;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> nestedRows(Collection<?> elements) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Object element : elements) {
			if (element instanceof Map) {
				rows.add((Map<String, Object>) element);
			} else {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				// Non-map elements go under the column "value", e.g. [1, 2] gives rows {value:1}
				// and {value:2}.
				row.put("value", element);
				rows.add(row);
			}
		}
		return rows;
	}

	private static boolean isNested(Object value) {
		return value instanceof Map || value instanceof Collection;
	}

	private static int columnType(Object value, boolean typed) {
		if (isNested(value)) {
			return IDataset.TYPE_DATASET;
		}
		if (value instanceof byte[]) {
			return IDataset.TYPE_BYTES;
		}
		// Untyped output keeps only sub-datasets and byte arrays; every other scalar becomes text.
		if (!typed) {
			return IDataset.TYPE_STRING;
		}
		// Short and byte values widen into an int column.
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return IDataset.TYPE_INT;
		}
		if (value instanceof Long || value instanceof BigInteger) {
			// A BigInteger goes to a string column, since its value can exceed a long.
			return value instanceof BigInteger ? IDataset.TYPE_STRING : IDataset.TYPE_LONG;
		}
		if (value instanceof Double || value instanceof Float) {
			return IDataset.TYPE_DOUBLE;
		}
		if (value instanceof Character) {
			return IDataset.TYPE_CHAR;
		}
		return IDataset.TYPE_STRING;
	}
}
