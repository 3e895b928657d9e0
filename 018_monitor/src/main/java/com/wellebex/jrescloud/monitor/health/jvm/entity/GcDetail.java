/*
 * Holds one garbage-collection event for JSON output: when it happened, its cause, its pause
 * length and text summaries of how each generation's usage and committed size moved. Callers fill
 * it through the setters and the add methods, which may be called once per generation and append
 * to the summaries. Jackson then reads the getters, so the duration appears as text such as "35ms"
 * and the summaries as plain strings.
 */
package com.wellebex.jrescloud.monitor.health.jvm.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.wellebex.jrescloud.monitor.health.jvm.json.LocalDateTimePrintSerializer;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class GcDetail {

    @JsonProperty("occur_time")
    @JsonSerialize(using = LocalDateTimePrintSerializer.class)
    private LocalDateTime occurTime;

    @JsonProperty("gc_cause")
    private String gcCause;

    @JsonProperty("gc_duration")
    private long gcDuration;

    /**
     * Accumulates one fragment per changed generation across calls; it starts empty, so the getter
     * returns "" when no generation changed.
     */
    @JsonProperty("gen_usage_changes_after_gc")
    private StringBuilder genUsageChangesAfterGc = new StringBuilder();

    @JsonProperty("gen_commit_changes_after_gc")
    private StringBuilder genCommitChangesAfterGc = new StringBuilder();

    public String getGcCause() {
        return gcCause;
    }

    /**
     * A recognised cause is stored as its category description, while an unrecognised, null or
     * empty cause is kept exactly as passed, so getGcCause can return either form.
     */
    public void setGcCause(String gcCause) {
        final GcCauseEnum gcCauseEnum = GcCauseEnum.ofName(gcCause);
        if (GcCauseEnum.UNKOWN == gcCauseEnum) {
            this.gcCause = gcCause;
        } else {
            this.gcCause = gcCauseEnum.getDescription();
        }
    }

    public LocalDateTime getOccurTime() {
        return occurTime;
    }

    public void setOccurTime(LocalDateTime occurTime) {
        this.occurTime = occurTime;
    }

    /**
     * Serialised under gc_duration as the number plus "ms", e.g. 35 becomes "35ms"; callers
     * needing arithmetic should use getGcDurationOrigin.
     */
    public String getGcDuration() {
        return gcDuration + "ms";
    }

    /**
     * Excluded from JSON so the raw number is not written alongside the formatted duration.
     */
    @JsonIgnore
    public long getGcDurationOrigin() {
        return gcDuration;
    }

    public void setGcDuration(long gcDuration) {
        this.gcDuration = gcDuration;
    }

    public String getGenUsageChangesAfterGc() {
        return genUsageChangesAfterGc.toString();
    }

    public String getGenCommitChangesAfterGc() {
        return genCommitChangesAfterGc.toString();
    }

    /**
     * 增加代空间使用情况
     *
     * @param genName       代的名称
     * @param beforeUsage   gc前
     * @param afterUsage    gc后
     */
    public void addGenUsageChangesAfterGc(String genName, BigDecimal beforeUsage, BigDecimal afterUsage) {
        String hintInfo = getHintInfo(genName, beforeUsage, afterUsage);
        this.genUsageChangesAfterGc.append(hintInfo);
    }

    /**
     * 增加代空间提交量变化
     *
     * @param genName       代的名称
     * @param beforeCommit  gc前
     * @param afterCommit   gc后
     */
    public void addGenCommitChangesAfterGc(String genName, BigDecimal beforeCommit, BigDecimal afterCommit) {
        String hintInfo = getHintInfo(genName, beforeCommit, afterCommit);
        this.genCommitChangesAfterGc.append(hintInfo);
    }

    protected String getHintInfo(String genName, BigDecimal toCompareValue, BigDecimal comparedValue) {
        // The difference is first minus second, so a positive result means the value fell.
        // stripTrailingZeros keeps e.g. 20.00 printing as 20.
        BigDecimal decreased = toCompareValue.subtract(comparedValue).stripTrailingZeros();
        int compare = decreased.compareTo(new BigDecimal(0));

        // An unchanged generation yields an empty string, so the add methods append nothing for
        // it.
        if (0 == compare) {
            return "";
        }

        StringBuilder hintInfo = new StringBuilder(genName + " changed from " + toCompareValue.toPlainString() + "m");
        hintInfo.append(" to " + comparedValue.toPlainString() + "m");
        // Example: toCompareValue 80 and comparedValue 100.5 give decreased -20.5 and compare -1,
        // producing "Old changed from 80m to 100.5m, increased by 20.5m; ". Swapping the inputs
        // gives "decreased by 20.5m".
        if (compare == -1) {
            hintInfo.append(", increased by " + decreased.multiply(new BigDecimal(-1)).toPlainString() + "m; ");
        } else if (compare == 1) {
            hintInfo.append(", decreased by " + decreased.toPlainString() + "m; ");
        }

        return hintInfo.toString();
    }
}
