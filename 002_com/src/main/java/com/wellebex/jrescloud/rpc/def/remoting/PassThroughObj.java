/*
 * Holds a message body with a compression flag and turns it into datasets. getData copies the body
 * and LZO-decompresses the copy when compressType is positive. It then hands the bytes and charset
 * to PackService and collects every dataset from the resulting pack into one CommonDatasets.
 */
package com.wellebex.jrescloud.rpc.def.remoting;

import com.wellebex.jrescloud.common.t2.dataset.CommonDatasets;
import com.wellebex.jrescloud.common.t2.dataset.IDatasets;
import com.wellebex.jrescloud.common.t2.event.IPack;
import com.wellebex.jrescloud.common.t2.event.PackService;
import com.wellebex.jrescloud.common.t2.util.jvcompress.MInt;
import com.wellebex.jrescloud.common.t2.util.jvcompress.lzo.MiniLZO;

import java.util.Arrays;

public class PassThroughObj {

	/**
	 * Zero or any negative value means the body is plain; any positive value makes isCompressed
	 * true.
	 */
	private int compressType;//0未压缩
	
	private byte[] msgBody;

	// 解压缓冲区相对原始数据的倍数
	private static final int TIMES = 3;


	public int getCompressType() {
		return compressType;
	}


	public void setCompressType(int compressType) {
		this.compressType = compressType;
	}


	public byte[] getMsgBody() {
		return msgBody;
	}


	public void setMsgBody(byte[] msgBody) {
		this.msgBody = msgBody;
	}

	@Override
	public String toString() {
		return "PassThroughObj [compressType=" + compressType + ", msgBody=" + Arrays.toString(msgBody) + "]";
	}

	public PassThroughObj(int compressType, byte[] msgBody) {
		super();
		this.compressType = compressType;
		this.msgBody = msgBody;
	}
	
	public PassThroughObj(byte[] msgBody) {
		this.msgBody = msgBody;
	}
	
	public PassThroughObj() {
	}
	
	
	
	public boolean isCompressed() {
		return compressType>0;
	}
	
	/**
	 * 获取数据
	 */
	public IDatasets getData(String charset) {
		
		CommonDatasets dss = null;
		// Working on a copy leaves msgBody itself untouched by decompression.
		byte[] tempMsgBody = Arrays.copyOf(msgBody, msgBody.length);
		if (isCompressed()) {//解压缩
			// The first attempt guesses three times the packed size, e.g. a 300-byte buffer for a
			// 100-byte body; if the reported output length is larger, a buffer of exactly that
			// length is allocated and decompression runs again.
			byte[] tmp = new byte[tempMsgBody.length * TIMES];
			MInt outLen = new MInt();
			int stat = MiniLZO.lzo1x_decompress(tempMsgBody, tempMsgBody.length, tmp, outLen);
			if (outLen.v > tempMsgBody.length * TIMES) {
				tmp = new byte[outLen.v];
				stat = MiniLZO.lzo1x_decompress(tempMsgBody, tempMsgBody.length, tmp, outLen);
			}

			// On a nonzero status nothing is unpacked and null is returned.
			if (stat == 0) {
				// Trims the result to the reported length so the packer sees no trailing buffer
				// bytes.
				tempMsgBody = new byte[outLen.v];
				System.arraycopy(tmp, 0, tempMsgBody, 0, tempMsgBody.length);
				tmp = null;
			} else {
				tempMsgBody = null;
			}
		}
		
		if (tempMsgBody != null) {
			//解包
			if (dss==null) {
				dss = new CommonDatasets();
			}
			IPack pack = PackService.getPacker(tempMsgBody, charset);
			int datasetCount = pack.getDatasetCount();
			for (int i = 0; i < datasetCount; i++) {
				dss.putDataset(pack.getDataset(i));
			}
	
		}
		
		return dss;
	}
	
	
	
}
