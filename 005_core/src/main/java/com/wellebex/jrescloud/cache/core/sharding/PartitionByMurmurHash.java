/*
 * Maps a string key to a partition from 0 to n-1 by MurmurHash3 32-bit over its UTF-8 bytes. init
 * must run first, because calculate divides by partitionNum, and 0 throws ArithmeticException.
 */
package com.wellebex.jrescloud.cache.core.sharding;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * 默认分片算法: MurmurHash3 (32 bit) of the key, mapped onto the partitions 0..n-1
 */
public class PartitionByMurmurHash extends AbstractPartitionAlgorithm {

    private static final long serialVersionUID = 1L;

    private int partitionNum;

    @Override
    public void init(int size) {
        this.partitionNum = size;
    }

    @Override
    public Integer calculate(String hashKey) {
        int hash = Hashing.murmur3_32_fixed().hashString(hashKey, StandardCharsets.UTF_8).asInt();
        // floorMod keeps negative hashes in range; for example, hash -7 with 4 partitions gives 1,
        // where % would give -3.
        return Math.floorMod(hash, partitionNum);
    }

    @Override
    public int getPartitionNum() {
        return partitionNum;
    }
}
