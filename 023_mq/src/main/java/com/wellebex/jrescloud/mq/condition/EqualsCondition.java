/*
 * Matches only when the header map is non-empty and its value for property equals value;
 * StringUtils.equals treats two nulls as equal, so an absent property matches a null value.
 */
package com.wellebex.jrescloud.mq.condition;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class EqualsCondition implements Condition {

        @Override
        public boolean match(Map<String, String> msgHeader, String property, String value) {

            if (null != msgHeader && !msgHeader.isEmpty()) {
                if (StringUtils.equals(msgHeader.get(property), value)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
