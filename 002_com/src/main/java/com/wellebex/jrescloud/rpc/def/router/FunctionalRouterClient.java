/*
 * Loads function-based routing rules from ZooKeeper through Curator and replaces the contents of
 * FunctionalRouterCache with them. Each child of the rules path holds a JSON rule that names a
 * target (group, service, version, partition, address) and a functions_file list. Every listed
 * name is read as a text file under the rules_file path, split into lines and merged into one
 * whitelist. A rule is kept only when it has an address and a non-empty whitelist. getWatchPaths
 * reports both the rules and rules_file paths.
 */
package com.wellebex.jrescloud.rpc.def.router;

import com.alibaba.dubbo.common.utils.StringUtils;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.wellebex.jrescloud.common.util.JsonUtils;
import com.wellebex.jrescloud.rpc.exception.BaseRpcException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 按功能分流的路由
 *
 */
public class FunctionalRouterClient extends AbstractZkClient {
    private final static Logger log = LoggerFactory.getLogger(FunctionalRouterClient.class);
    private final static String KEY_SERVICE = "service_name";
    private final static String KEY_GROUP = "group";
    private final static String KEY_VERSION = "version";
    private final static String KEY_PARTITION = "partition";
    private final static String KEY_HOST = "host";
    private final static String KEY_ADDR = "addr";
    private final static String KEY_PORT = "port";
    private final static String KEY_FILE_RULES = "functions_file";


    /**
     * This is passed to String.split, so it is a regex; "\r\n" matches only a CR followed directly
     * by LF.
     */
    private final static String SPLIT_REGEX = "\r\n";

    /**
     * configPrefix and then a RulePath suffix are appended to this root; configPrefix "/app" gives
     * "/config/divide_func/app/rules".
     */
    private static final String PREFIX_FIXED = "/config/divide_func";




    public FunctionalRouterClient(CuratorFramework curator, String configPrefix) {
        super(curator, configPrefix);
        this.treeCache = new TreeCache(this.curator, (PREFIX_FIXED +  this.configPrefix));

    }


    @Override
    protected void analysisRules() throws BaseRpcException {
        changeState(2);

        log.info("Loading functional router configuration information.");

        StringBuilder rulesPath = new StringBuilder(PREFIX_FIXED);
        rulesPath.append(this.configPrefix).append(RulePath.RulesPath.getPath());

        List<String> paths = getChild(rulesPath.toString());


        // The new map is fully built before the shared cache is touched, so the cache is only
        // cleared once every child has been read.
        Map<String, FunctionalRouterRule> tempRules = getFunctionalRouterRuleMap(paths);




        // Clearing before putAll drops rules whose nodes were removed, so the cache holds exactly
        // the set just read.
        FunctionalRouterCache.clear();
        FunctionalRouterCache.putAll(tempRules);

        log.info("Loading functional router configuration information end.");


        endPass();

    }

    /**
     * The rules_file path is included because whitelist contents are read from it while the rules
     * are built.
     */
    public Set<String> getWatchPaths() {
        Set<String> paths = new HashSet<>();
        paths.add(PREFIX_FIXED + this.configPrefix +  RulePath.RulesPath.getPath());
        paths.add(PREFIX_FIXED + this.configPrefix + RulePath.FilePath.getPath());

        return paths;
    }

    public TreeCache getTreeCache() {
        return treeCache;
    }



    private Map<String, FunctionalRouterRule> getFunctionalRouterRuleMap(List<String> paths) {

        Map<String, FunctionalRouterRule> tempRules = new ConcurrentHashMap<>();
        if (CollectionUtils.isEmpty(paths)) {
            return tempRules;
        }

        StringBuilder prefix = new StringBuilder(PREFIX_FIXED);
        prefix.append(this.configPrefix).append(RulePath.RulesPath.getPath()).append("/");

        for (String path : paths) {
            JsonNode rootNode = getJsonData(prefix.toString() + path);
            if (null == rootNode) {
                continue;
            }
            FunctionalRouterRule functionalRouterRule = null;
            List<String> whiteListData = getWhiteListRawData(rootNode);

            // A rule with no readable whitelist file is dropped before its fields are parsed.
            if( whiteListData!= null && whiteListData.size()>0 ) {
                functionalRouterRule = parseFunctionalRouterRule(rootNode, whiteListData);
            }

            if (functionalRouterRule == null) {
                continue;

            }
            String key = functionalRouterRule.getAddr();
            key = functionalRouterRule.getGroup() + ":" + functionalRouterRule.getService() + ":" + functionalRouterRule.getVersion() + ":" + functionalRouterRule.getPartition() + ":" + key;
            tempRules.put(key, functionalRouterRule);

        }
        return tempRules;
    }

    /**
     * 找出关联的功能号文件并读取其内容
     *
     * @param rootNode
     */

    private List<String> getWhiteListRawData(JsonNode rootNode) {

        // Returns one string per file named in functions_file, in list order, and leaves out
        // missing or empty files; an absent or unreadable functions_file gives an empty list.
        List<String> whiteListRuleRawData = new ArrayList<>();
        JsonNode fileRulesNode = rootNode.get(KEY_FILE_RULES);


        if (null == fileRulesNode) {
            return whiteListRuleRawData;
        }
        List<String> list = null;
        try {
            list = JsonUtils.getObjectMapper().readValue(fileRulesNode.toString(),
                new TypeReference<List<String>>() {
                });
        } catch (Exception e) {
            // A value that cannot be read as a list of strings is only logged at debug level and
            // then handled like an absent one.
            log.debug(e.getMessage(), e);
        }

        if (null == list || list.size() == 0) {
            return whiteListRuleRawData;
        }

        List<String> whiteListRawData = new ArrayList<>();
        for (String l : list) {

            StringBuilder sb = new StringBuilder(PREFIX_FIXED);
            // File names are relative; name "f1.txt" resolves to PREFIX_FIXED + configPrefix +
            // "/rules_file/f1.txt".
            sb.append(this.configPrefix).append(RulePath.FilePath.getPath()).append("/").append(l);

            String whiteFileData = getValueForPath(sb.toString());
            if (StringUtils.isNotEmpty(whiteFileData)) {
                whiteListRawData.add(whiteFileData);
            }
        }
         return whiteListRawData;
    }

    /**
     * 从功能号文件内容中解析接口白名单，\r\n或者\n 作为行分割符
     *
     *
     */

    public Set<String> parseWhiteListFromRaw(String raw) {
        // The text is split on CRLF when it contains one, otherwise on LF, so "a\r\nb\r\n" and
        // "a\nb" both give {a, b}. Empty lines are dropped, lines are not trimmed, duplicates
        // collapse in the set, and raw must not be null.
        Set<String> result = new HashSet<>();
        String[] temp = null;
        if (raw.contains(SPLIT_REGEX)) {
            temp = raw.split(SPLIT_REGEX);
        } else {
            temp = raw.split("\n");
        }
        for (String str : temp) {

            if (null != str && str.length() > 0) {
                result.add(str);
            }
        }
        return result;
    }


    /**
     * 解析规则
     *
     * @param rootNode
     * @param whiteListData
     * @return
     */
    public FunctionalRouterRule parseFunctionalRouterRule(JsonNode rootNode, List<String> whiteListData) {


        // Returns null when there is no whitelist input, no root node or no address, or when every
        // file parses to nothing.
        if (com.alibaba.dubbo.common.utils.CollectionUtils.isEmpty(whiteListData)) {

            return null;
        }

        if (rootNode == null) {
            return null;
        }
        FunctionalRouterRule rule = new FunctionalRouterRule();
        JsonNode groupNode = rootNode.get(KEY_GROUP);
        // Missing text fields become empty strings; asText also yields an empty string for object
        // or array nodes.
        rule.setGroup(null != groupNode ? groupNode.asText() : "");
        JsonNode serviceNode = rootNode.get(KEY_SERVICE);
        rule.setService(null != serviceNode ? serviceNode.asText() : "");
        JsonNode partitionNode = rootNode.get(KEY_PARTITION);
        rule.setPartition(null != partitionNode ? partitionNode.asText() : "");
        JsonNode versionNode = rootNode.get(KEY_VERSION);
        rule.setVersion(null != versionNode ? versionNode.asText() : "");
        JsonNode hostNode = rootNode.get(KEY_HOST);
        rule.setHost(null != hostNode ? hostNode.asText() : "");

        JsonNode portNode = rootNode.get(KEY_PORT);
        Integer port = null;
        // The port is optional. Text such as "8080" is parsed, while "abc" is only logged and the
        // address is then used without a port.
        if ((null != portNode) && (portNode.asText() != null) && (portNode.asText().length() > 0)) {
            try {
                port = Integer.parseInt(portNode.asText());
            } catch (Exception e) {
                log.debug("Rule port is invalid value", e);
            }
        }

        JsonNode addrNode = rootNode.get(KEY_ADDR);
        if ((null != addrNode) && (addrNode.asText() != null) && (addrNode.asText().length() != 0)) {
            rule.setAddr(null == port ? addrNode.asText() : addrNode.asText() + ":" + port);
        } else {
            return null;
        }

        Set<String> whiteList= new HashSet<>();

        for(String whiteListRawString: whiteListData){

            if( StringUtils.isNotEmpty(whiteListRawString)){
                Set<String>  subsetWhiteList = parseWhiteListFromRaw(whiteListRawString);

                if(com.alibaba.dubbo.common.utils.CollectionUtils.isNotEmpty(subsetWhiteList) ){
                    whiteList.addAll(subsetWhiteList);
                }
            }
        }

        if( com.alibaba.dubbo.common.utils.CollectionUtils.isEmpty(whiteList)){
            return null;
        }


        rule.setFieldValue(whiteList);
        return rule;
    }




    /**
     * These are suffixes appended after PREFIX_FIXED and configPrefix; desc is not part of any
     * path.
     */
    public enum RulePath {

        FilePath("/rules_file", "指定功能路由详细文件规则"),
        RulesPath("/rules", "指定功能路由规则");

        private final String path;
        private final String desc;

        RulePath(String path, String desc) {
            this.path = path;
            this.desc = desc;
        }

        public String getPath() {
            return path;
        }

        public String getDesc() {
            return desc;
        }


    }

}
