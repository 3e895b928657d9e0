/*
 * Lombok builds a mutable holder with getters, setters, equality and an all-arguments constructor.
 */
package com.wellebex.jrescloud.rpc.def.util;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Two values returned together.
 */
@Data
@AllArgsConstructor
public class Pair<K, V> {

    private K key;

    private V value;
}
