/*
 * Answers trace queries from DebugTraceCache as T2 datasets, returning null instead of an empty
 * dataset when nothing matches. execute picks the cache call from the optional "params" dataset.
 * One getIDatasets overload wraps a flat DebugTrace list, the other wraps a map of lists. Both
 * build their rows through getList, getT2Dataset and appendValue.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t2;

import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.rpc.def.manager.DebugTrace;
import com.wellebex.jrescloud.rpc.def.manager.cache.DebugTraceCache;
import com.wellebex.jrescloud.rpc.def.manager.command.ICommand;

import java.util.List;
import java.util.Map;

/**
 * 根据traceId查询调用链信息
 * 
 */
public class GetTraceCommand implements ICommand<IDatasets> {

	/**
	 * This value of num switches the query to DebugTraceCache.getAll.
	 */
	private static final String ALL = "all";

	@Override
	public String getName() {
		return "getTrace_t2";
	}

	@Override
	public String getDescription() {
		return "Get API trace information.";
	}

	@Override
	public IDatasets execute(final Map<String, Object> params) {
		IDataset dsParams = (IDataset) params.get("params");
		if (null == dsParams) {
			List<DebugTrace> list = DebugTraceCache.get(null, 0);
			return getIDatasets(list);
		}
		String traceId = dsParams.getString("traceId");
		String numStr = dsParams.getString("num");
		int num = 0;
		// A missing or empty num keeps num at 0 but still passes the given traceId.
		if (null == numStr || numStr.length() <= 0) {
			return getIDatasets(DebugTraceCache.get(traceId, num));
		}
		if (ALL.equals(numStr)) {
			return getIDatasets(DebugTraceCache.getAll());
		}
		// Any non-numeric num other than "all", such as "ten", falls back to 0.
		try {
			num = Integer.parseInt(numStr);
		} catch (Exception e) {
			num = 0;
		}
		return getIDatasets(DebugTraceCache.get(traceId, num));
	}

	private IDatasets getIDatasets(final List<DebugTrace> list) {
		if (null == list || list.size() == 0) {
			return null;
		}
		IDatasets dss = new CommonDatasets();
		IDataset ds = getList(list);
		dss.putDataset(ds);
		return dss;
	}

	/**
	 * Builds one column per trace id and a single row, where each cell holds that id's traces as a
	 * sub-dataset. A key mapped to an empty list gets a null sub-dataset from getList.
	 */
	private IDatasets getIDatasets(final Map<String, List<DebugTrace>> map) {
		if (null == map || map.isEmpty()) {
			return null;
		}
		IDatasets dss = new CommonDatasets();
		IDataset ds = DatasetService.getInstace().getDataset();
		for (String key : map.keySet()) {
			ds.addColumn(key, 80);
		}
		ds.appendRow();
		for (Map.Entry<String, List<DebugTrace>> entry : map.entrySet()) {
			ds.updateSubDataset(entry.getKey(), getList(entry.getValue()));
		}
		dss.putDataset(ds);
		return dss;
	}

	private IDataset getList(final List<DebugTrace> list) {
		if (null == list || list.size() == 0) {
			return null;
		}
		IDataset ds = getT2Dataset();
		for (DebugTrace debugTrace : list) {
			appendValue(ds, debugTrace);
		}
		return ds;
	}

	/**
	 * Declares the eight trace columns that appendValue fills; a column name must match its update
	 * call there.
	 */
	private IDataset getT2Dataset() {
		IDataset dataset = DatasetService.getInstace().getDataset();
		dataset.addColumn("traceId", 83);
		dataset.addColumn("timestamp", 76);
		dataset.addColumn("type", 83);
		dataset.addColumn("functionId", 83);
		dataset.addColumn("api", 83);
		dataset.addColumn("returnCode", 83);
		dataset.addColumn("value", 83);
		dataset.addColumn("event", 83);
		return dataset;
	}

	private IDataset appendValue(final IDataset ds, final DebugTrace trace) {
		if (ds == null) {
			return null;
		}
		if (trace == null) {
			return null;
		}
		// Each trace becomes one appended row. The byte type is stored as decimal text, e.g. -56
		// becomes "-56".
		ds.appendRow();
		ds.updateString("traceId", trace.getTraceId());
		ds.updateString("type", String.valueOf(trace.getType()));
		ds.updateLong("timestamp", trace.getTimestamp());
		ds.updateString("functionId", trace.getFunctionId());
		ds.updateString("api", trace.getApi());
		ds.updateString("returnCode", trace.getReturnCode());
		ds.updateString("value", trace.getValue());
		ds.updateString("event", trace.getEvent());
		return ds;
	}
}
