package com.wellebex.jrescloud.rpc.def.manager;

import lombok.Data;

/**
 * One debug switch of a function: capture calls whose field (tag, or dataset index) matches the
 * value under the formula.
 */
@Data
public class DebugInfo {

    private String functionId;

    private String tag;

    private String index;

    private String value;

    private String formula;
}
