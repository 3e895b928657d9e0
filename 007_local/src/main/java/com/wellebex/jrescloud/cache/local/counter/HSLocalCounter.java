package com.wellebex.jrescloud.cache.local.counter;

import com.wellebex.jrescloud.cache.api.HSCounter;
import com.wellebex.jrescloud.cache.util.ExceptionFilter;
import com.wellebex.jrescloud.cache.util.ValueFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import top.thinkin.lightd.db.DB;
import top.thinkin.lightd.db.RKv;

/**
 * 本地缓存计数器实现
 */
public class HSLocalCounter implements HSCounter {
	
	private static final Logger LOGGER=LoggerFactory.getLogger(HSLocalCounter.class);
	
	private DB db;


	private RKv kv=null;
	
	
	public HSLocalCounter(DB db){
		this.db=db;
		this.kv=db.getrKv();
	}
  
	
	/**
	 * 递增计数，缺省为1，top-level count default delta=1 and initial=0
	 * @param key key
	 * @return 增长后的计数
	 */
	@Override
	public long counter(String key) {
		// Same as counter(key, 1, 0, 0): add 1 from 0 with no expiry.
		return counter(key,1L);
	}

	/**
	 * 需要增长的大小, top-level count initial=0
	 * @param key   key
	 * @param delta  增长的大小
	 * @return 增长后的计数
	 */
	@Override
	public long counter(String key, long delta) {
		return counter(key, delta,0L);
	}

	/**
	 * 计数器增长
	 * @param key      key
	 * @param delta     增长的大小
	 * @param initial  缺省的启始计数
	 * @return 增长后的计数
	 */
	@Override
	public long counter(String key, long delta, long initial) {
		return counter(key, delta, initial,0L);
	}

	/**
	 * 计数器增长
	 * @param key       key
	 * @param delta      增长的大小
	 * @param initial  缺省的启始计数
	 * @param expiry   多久后失效，0表示不失效，小于0返回-1
	 * @return 增长后的计数
	 */
	@Override
	public long counter(String key, long delta, long initial, long expiry) {
		// The prefixed key is what the store sees, so the long and double overloads read and
		// update the same counter for one key.
		String keyStr = ValueFilter.prefixKey(key);
		try{
				// Expiry 0 means no expiry and a positive expiry sets one; a negative expiry skips
				// both branches and returns -1.
				if(expiry==0){
					// Delta, initial and expiry are narrowed to int before they reach the store.
					return  kv.incrNoTtl(keyStr, (int)delta, (int) initial);
				}else if(expiry>0){
					return  kv.incr(keyStr, (int)delta, (int) initial, (int) expiry);
				}
		}catch (Exception e){
			// If checkException returns normally, the error is logged and -1 is returned as the
			// count.
			ExceptionFilter.checkException(e);
			LOGGER.error("HSRedisCounter: ",e);
			return -1;
		}
		return -1L;
	}

	/**
	 * 计数器增长
	 * @param key       key
	 * @param delta      增长的大小
	 * @param initial  缺省的启始计数
	 * @param expiry   多久后失效，0表示不失效，小于0返回0
	 * @return 增长后的计数
	 */
	@Override
	public double counter(String key, double delta, double initial, long expiry) {
		String keyStr = ValueFilter.prefixKey(key);
		try{
			if(expiry==0){
				// The int casts drop fractions, e.g. delta 2.9 with initial 0.5 adds 2 starting
				// from 0.
				return  kv.incrNoTtl(keyStr, (int)delta, (int) initial);
			}else if(expiry>0){
				return  kv.incr(keyStr, (int)delta, (int) initial, (int) expiry);
			}
		}catch (Exception e){
			ExceptionFilter.checkException(e);
			LOGGER.error("HSRedisCounter: ",e);
			return -1;
		}
		// Reached only for a negative expiry; unlike the long overload, this returns 0.
		return 0;
	}
	

	@Override
	public double counter(String key, double delta) {
		// Chains to initial 0.0 and then expiry 0, so this counter never expires.
		return counter(key, delta,0.0);
	}

	@Override
	public double counter(String key, double delta, double initial) {
		return counter(key, delta, initial,0);
	}


}
