/*
 * Turns a flat property map into typed registry settings: the constructor reads hs.registry.* keys
 * with defaults, runs the secret part of the authority through EncryptWrappedUtils, then
 * compatibleWithLowVersion lets hs.mvc.* keys override those results. The map itself is kept and
 * handed out by getProperties, which is where AppConfig reads its own keys. Fields are computed
 * once; later edits through setProperty or setProperties do not update them.
 */
package com.wellebex.jrescloud.registry.entity;

import com.wellebex.jrescloud.common.util.EncryptWrappedUtils;
import com.wellebex.jrescloud.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterConfig {

    /**
     * Splits on runs of commas with surrounding whitespace, so "com.a , com.b,,com.c" yields
     * com.a, com.b and com.c.
     */
    private final static Pattern SPLIT_PATTERN = Pattern.compile("\\s*[,]+\\s*");

    private static final Logger logger = LoggerFactory.getLogger(RegisterConfig.class);

    private Map<String, Object> properties;

    /** 注册端口 */
    public static final String HS_REGISTRY_PORT = "hs.registry.port";
    /** 上下文 */
    public static final String HS_REGISTRY_CONTEXT = "hs.registry.context";
    /** 条件 */
    public static final String HS_REGISTRY_CONDITION = "hs.registry.condition";

     /** hs.registry.enable */
     public static final String HS_REGISTRY_ENABLE = "hs.registry.enable";
     /** hs.registry.loader */
     public static final String HS_REGISTRY_LOADER = "hs.registry.loader";
     /** hs.registry.scanner */
     public static final String HS_REGISTRY_SCANNER = "hs.registry.scanner";
     /** hs.registry.scanpackage */
     public static final String HS_REGISTRY_SCAN_PACKAGE = "hs.registry.scanpackage";
     /** hs.registry.registry */
     public static final String HS_REGISTRY_REGISTRY = "hs.registry.registry";
     /** hs.registry.authority */
     public static final String HS_REGISTRY_AUTHORITY = "hs.registry.authority";
     /** hs.registry.basePath */
     public static final String HS_REGISTRY_BASE_PATH = "hs.registry.basePath";
     /** hs.registry.persistence */
     public static final String HS_REGISTRY_PERSISTENCE = "hs.registry.persistence";
     /** hs.registry.pattern */
     public static final String HS_REGISTRY_PATTERN = "hs.registry.pattern";

     private int     port;
     private boolean enable;
     private String  loader;
     private String  scanner;
     private String[] scanPackages;
     private String  registry;
     private String  authority;
     private String  basePath;
     private boolean persistence;
     private String  pattern;

     /**
      * A null map is replaced by an empty HashMap, so every field then takes its default.
      */
     public RegisterConfig(Map<String, Object> properties) {
         if (null == properties) {
             properties = new HashMap<>();
         }
         this.properties = properties;

         // The value must be an Integer; a String such as "8081" throws ClassCastException. An
         // absent key gives -1.
         this.port = (Integer) properties.getOrDefault(HS_REGISTRY_PORT, -1);
         // Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" disable;
         // the value must be a String.
         this.enable = Boolean.valueOf((String) properties.getOrDefault(HS_REGISTRY_ENABLE, "true"));
         this.loader = ((String) properties.getOrDefault(HS_REGISTRY_LOADER, "spring"));
         this.scanner = ((String) properties.getOrDefault(HS_REGISTRY_SCANNER, "spring,rpc-spring"));
         String scanPackageStr = ((String) properties.get(HS_REGISTRY_SCAN_PACKAGE));
         if (StringUtils.isNotEmpty(scanPackageStr)) {
             // scanPackages stays null when the key is absent or empty.
             this.scanPackages = SPLIT_PATTERN.split(scanPackageStr);
         }
         this.registry = ((String) properties.getOrDefault(HS_REGISTRY_REGISTRY, "zookeeper"));
         // Expects "user:secret", where only the part after the first ':' goes through
         // EncryptWrappedUtils. With no ':' the index fails, the catch logs, and the raw value is
         // kept. A secret may itself contain ':'.
         String authority = ((String) properties.get(HS_REGISTRY_AUTHORITY));
         if (StringUtils.isNotEmpty(authority)) {
             try {
                 String[] strs = authority.split(":", 2);
                 authority = strs[0] + ":" + EncryptWrappedUtils.getEncryptWrappedValue(strs[1]);
             } catch (Exception e) {
                 // only the user part is logged, never the password
                 logger.error("Password decryption failed!authority:[{}]", authority.split(":")[0]);
             }
             // Reached after success or a caught failure alike; when the property is absent or
             // empty the field stays null.
             this.authority = authority;
         }
         this.basePath = ((String) properties.getOrDefault(HS_REGISTRY_BASE_PATH, "/registry"));
         this.persistence = Boolean.valueOf((String) properties.getOrDefault(HS_REGISTRY_PERSISTENCE, "false"));
         this.pattern = ((String) properties.get(HS_REGISTRY_PATTERN));

         // Runs last so any hs.mvc.* key that is present overrides the hs.registry.* value read
         // above.
         compatibleWithLowVersion(properties);
     }

     /**
      * Uses containsKey, so a key mapped to null still overrides: hs.mvc.loader mapped to null
      * sets loader to null, and hs.mvc.enable mapped to null sets enable false. Only scanpackage
      * and authority ignore empty values and keep the earlier result. No hs.mvc key exists here
      * for the port.
      */
     private void compatibleWithLowVersion(Map<String, Object> properties) {
         if (properties.containsKey("hs.mvc.enable")) {
             this.enable = Boolean.valueOf((String)properties.get("hs.mvc.enable"));
         }
         if (properties.containsKey("hs.mvc.loader")) {
             this.loader = (String)properties.get("hs.mvc.loader");
         }
         if (properties.containsKey("hs.mvc.scanner")) {
             this.scanner = (String)properties.get("hs.mvc.scanner");
         }
         if (properties.containsKey("hs.mvc.scanpackage")) {
             String scanPackageStr = (String)properties.get("hs.mvc.scanpackage");
             if (StringUtils.isNotEmpty(scanPackageStr)) {
                 this.scanPackages = SPLIT_PATTERN.split(scanPackageStr);
             }
         }
         if (properties.containsKey("hs.mvc.registry")) {
             this.registry= (String)properties.get("hs.mvc.registry");
         }
         if (properties.containsKey("hs.mvc.authority")) {
             String authority = (String)properties.get("hs.mvc.authority");
             if (StringUtils.isNotEmpty(authority)) {
                 // Stored as given, without the EncryptWrappedUtils step applied to
                 // hs.registry.authority.
                 this.authority =authority;
             }
         }
         if (properties.containsKey("hs.mvc.basePath")) {
             this.basePath = (String)properties.get("hs.mvc.basePath");
         }
         if (properties.containsKey("hs.mvc.persistence")) {
             this.persistence = Boolean.valueOf((String)properties.get("hs.mvc.persistence"));
         }
         if (properties.containsKey("hs.mvc.pattern")) {
             this.pattern = (String)properties.get("hs.mvc.pattern");
         }
     }

     /**
      * Casts unchecked to whatever type the caller assigns to, so a mismatch surfaces as
      * ClassCastException at the call site, not here.
      */
     public <T> T getProperty(String key) {
         return (T) this.properties.get(key);
     }

     /**
      * Writes into the shared map, visible to anything that reads it later such as a new
      * AppConfig, but the typed fields here are not recomputed.
      */
     public void setProperty(String key, Object value) {
         this.properties.put(key, value);
     }

     /**
      * Returns the map passed to the constructor (or the empty one created for null), not a copy.
      */
     public Map<String, Object> getProperties() {
         return properties;
     }

     /**
      * Replaces the map without re-reading any field.
      */
     public void setProperties(Map<String, Object> properties) {
         this.properties = properties;
     }

     public int getPort() {
         return port;
     }

     public void setPort(int port) {
         this.port = port;
     }

     public boolean isEnable() {
         return this.enable;
     }

     public void setEnable(boolean enable) {
         this.enable = enable;
     }

     public String getLoader() {
         return this.loader;
     }

     public void setLoader(String loader) {
         this.loader = loader;
     }

     public String getScanner() {
         return this.scanner;
     }

     public void setScanner(String scanner) {
         this.scanner = scanner;
     }

     public String[] getScanPackages() {
         return this.scanPackages;
     }

     public void setScanPackages(String[] scanPackages) {
         this.scanPackages = scanPackages;
     }

     public String getRegistry() {
         return this.registry;
     }

     public void setRegistry(String registry) {
         this.registry = registry;
     }

     public String getAuthority() {
         return this.authority;
     }

     public void setAuthority(String authority) {
         this.authority = authority;
     }

     public String getBasePath() {
         return this.basePath;
     }

     public void setBasePath(String basePath) {
         this.basePath = basePath;
     }

     public boolean isPersistence() {
         return this.persistence;
     }

     public void setPersistence(boolean persistence) {
         this.persistence = persistence;
     }

     public String getPattern() {
         return this.pattern;
     }

     public void setPattern(String pattern) {
         this.pattern = pattern;
     }
}
