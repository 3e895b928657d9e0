/*
 * Builds the fixed command replies used by the t2 commands. Each call creates a fresh
 * CommonDatasets holding one dataset with a title column, an info column and a single row.
 * getResultFail sets title to "error" and getResultSuccess sets it to "ok", each with a matching
 * message in info.
 */
package com.wellebex.jrescloud.rpc.def.manager.command.t2;

import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;

public class T2CommandUtils {

	public static IDatasets getResultFail() {
		IDatasets dss = new CommonDatasets();
		IDataset dataset = DatasetService.getInstace().getDataset();
		dataset.addColumn("title", 83);
		dataset.addColumn("info", 83);
		dataset.appendRow();
		dataset.updateString("title", "error");
		dataset.updateString("info", "执行命令出错");
		dss.putDataset(dataset);
		return dss;
	}

	public static IDatasets getResultSuccess() {
		IDatasets dss = new CommonDatasets();
		IDataset dataset = DatasetService.getInstace().getDataset();
		dataset.addColumn("title", 83);
		dataset.addColumn("info", 83);
		dataset.appendRow();
		dataset.updateString("title", "ok");
		dataset.updateString("info", "执行命令成功");
		dss.putDataset(dataset);
		return dss;
	}
}
