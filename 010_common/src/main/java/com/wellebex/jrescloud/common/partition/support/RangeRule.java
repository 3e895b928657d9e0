/*
 * Tests whether an integer lies in an inclusive range. When start is greater than end, nothing
 * matches; new RangeRule(10, 1) rejects every value.
 */
package com.wellebex.jrescloud.common.partition.support;

import lombok.Getter;

/**
 * A closed range of integers: "1-10" matches 1 to 10, both included.
 */
@Getter
public class RangeRule {

    private final int start;

    private final int end;

    public RangeRule(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public boolean isRangeMatch(int value) {
        return value >= start && value <= end;
    }

    @Override
    public String toString() {
        return "[" + start + "-" + end + "]";
    }
}
