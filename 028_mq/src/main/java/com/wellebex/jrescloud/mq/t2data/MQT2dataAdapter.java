/*
 * Converts dataset objects (IDataset and IDatasets) to and from JSON, but only when the dataset
 * classes can be loaded. support() probes for those classes once and caches the result, and every
 * other method checks it first, returning false or null when they are missing.
 */
package com.wellebex.jrescloud.mq.t2data;

import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.util.DatasetUtil;

public class MQT2dataAdapter {
	private MQT2dataAdapter(){}
	
	/**
	 * Null until the first support() call, then fixed at that probe's result for the rest of the
	 * run.
	 */
	private static Boolean supportFlag=null;
	
	public static boolean support(){
		if(supportFlag==null){
			try {
				Class.forName("com.wellebex.jrescloud.common.t2.dataset.IDataset");
				Class.forName("com.wellebex.jrescloud.common.t2.util.DatasetUtil");
				supportFlag=true;
			} catch (Exception e) {
				supportFlag=false;
			} 
		}
		return supportFlag;
	}
	
	public static boolean isT2Data(Object obj){
		if(!support())
			return false;
		return (obj instanceof IDataset) || (obj instanceof IDatasets);
	}
	
	public static String transT2Data2Json(Object obj,String charset){
		if(!isT2Data(obj))
			return null;
		
		if(obj instanceof IDataset){
			return DatasetUtil.dataset2Json((IDataset)obj, charset);
		}
		if(obj instanceof IDatasets){
			return DatasetUtil.datasets2Json((IDatasets)obj, charset);
		}
		return null;
	}
	
	public static Object transByteArray2T2Data(Class<?> clazz,byte[] bytes,String charset) throws Exception{
		if(!support())
			return null;
		// IDataset is tested before IDatasets, so a class assignable to both is parsed as a single
		// dataset, and one assignable to neither yields null. Only the IDatasets branch decodes
		// the bytes with charset itself before parsing.
		if(IDataset.class.isAssignableFrom(clazz)){
			return DatasetUtil.json2Dataset(bytes, charset);
		}
		if(IDatasets.class.isAssignableFrom(clazz)){
			String json=new String(bytes,charset);
			return DatasetUtil.json2Datasets(json, charset);
		}
		return null;
	}


	public static Object transJson2T2Data(Class<?> clazz,String json,String charset) throws Exception{
		if(!support())
			return null;
		if(IDataset.class.isAssignableFrom(clazz)){
			return DatasetUtil.json2Dataset(json, charset);
		}
		if(IDatasets.class.isAssignableFrom(clazz)){
			return DatasetUtil.json2Datasets(json, charset);
		}
		return null;
	}
}
