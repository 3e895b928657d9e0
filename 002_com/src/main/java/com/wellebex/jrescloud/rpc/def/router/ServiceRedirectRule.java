/*
 * Holds one parsed redirect rule: the source group, service and version it applies to, the
 * destination service, group and version, and the function ids split into exact and wildcard sets.
 * The Jackson property names match the field names.
 */
package com.wellebex.jrescloud.rpc.def.router;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

/**
 * 重定向规则
 *
 */
public class ServiceRedirectRule {
    /**
     * group, service and version together form the cache key built by
     * ServiceRedirectCache.genericRuleKey.
     */
    private String group;
    private String service;
    private String version;
    @JsonProperty("redirectServiceName")
    private String redirectServiceName;
    /**
     * The parser sets this to the source group when dst_group is missing or blank; redirectVersion
     * falls back to version in the same way.
     */
    @JsonProperty("redirectGroup")
    private String redirectGroup;
    @JsonProperty("redirectVersion")
    private String redirectVersion;

    /**
     * Holds ids without * or ? as built by ServiceRedirectClient; wildcardFunctions holds the ids
     * containing either character.
     */
    @JsonProperty("fullMatchFunctions")
    private Set<String> fullMatchFunctions;

    @JsonProperty("wildcardFunctions")
    private Set<String> wildcardFunctions;


    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


    public String getRedirectServiceName() {
        return redirectServiceName;
    }

    public void setRedirectServiceName(String redirectServiceName) {
        this.redirectServiceName = redirectServiceName;
    }

    public String getRedirectGroup() {
        return redirectGroup;
    }

    public void setRedirectGroup(String redirectGroup) {
        this.redirectGroup = redirectGroup;
    }

    public String getRedirectVersion() {
        return redirectVersion;
    }

    public void setRedirectVersion(String redirectVersion) {
        this.redirectVersion = redirectVersion;
    }

    public Set<String> getFullMatchFunctions() {
        return fullMatchFunctions;
    }

    public void setFullMatchFunctions(Set<String> fullMatchFunctions) {
        this.fullMatchFunctions = fullMatchFunctions;
    }

    public Set<String> getWildcardFunctions() {
        return wildcardFunctions;
    }

    public void setWildcardFunctions(Set<String> wildcardFunctions) {
        this.wildcardFunctions = wildcardFunctions;
    }

    @Override
    public String toString() {
        return "ServiceRedirectRule{" +
                "group='" + group + '\'' +
                ", service='" + service + '\'' +
                ", version='" + version + '\'' +
                ", redirectServiceName='" + redirectServiceName + '\'' +
                ", redirectGroup='" + redirectGroup + '\'' +
                ", redirectVersion='" + redirectVersion + '\'' +
                ", fullMatchFunctions=" + fullMatchFunctions +
                ", wildcardFunctions=" + wildcardFunctions +
                '}';
    }

    /**
     * Equality covers only the six name fields, so two rules that differ only in their function
     * sets are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServiceRedirectRule)) return false;
        ServiceRedirectRule that = (ServiceRedirectRule) o;
        return Objects.equals(group, that.group) &&
                Objects.equals(service, that.service) &&
                Objects.equals(version, that.version) &&
                Objects.equals(redirectServiceName, that.redirectServiceName) &&
                Objects.equals(redirectGroup, that.redirectGroup) &&
                Objects.equals(redirectVersion, that.redirectVersion);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal rules hash alike in hash-based collections.
        return Objects.hash(group, service, version, redirectServiceName, redirectGroup, redirectVersion);
    }
}
