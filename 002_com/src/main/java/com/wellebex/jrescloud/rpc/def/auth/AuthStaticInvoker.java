package com.wellebex.jrescloud.rpc.def.auth;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.fastjson.JSONObject;
import com.wellebex.jrescloud.common.t2.dataset.DatasetService;
import com.wellebex.jrescloud.common.t2.dataset.IDataset;
import com.wellebex.jrescloud.common.t2.util.DatasetUtil;
import com.wellebex.jrescloud.common.util.SpringUtils;
import com.wellebex.jrescloud.common.util.StringUtils;
import com.wellebex.jrescloud.rpc.api.IRpcProxyFactory;
import com.wellebex.jrescloud.rpc.def.util.RpcUtils;
import com.wellebex.jrescloud.rpc.parameter.T3InvokeParam;

import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthStaticInvoker {
    private static final Logger logger = LoggerFactory.getLogger(AuthStaticInvoker.class);

    private static final String T2PROTOCOL = "t2";
    private static final String T3PROTOCOL = "t3";

    /**
     * Interface name used in t3 generic calls only; the t2 path does not pass it.
     */
    private static final String AUTH_SVS_API = "com.wellebex.jrescloud.rpc.def.auth.service.AuthService";

    /**
     * 认证
     *
     * @param appName         带dep的应用名
     * @param certificateInfo 当前APP的证书明细
     * @param url             目标服的URL
     * @return 认证成功返回令牌，失败返回null
     */
    public static Token identity(String appName, CertificateInfo certificateInfo, URL url) {
        try {
            // Without an IRpcProxyFactory bean no generic call can be made, so authentication
            // yields null.
            IRpcProxyFactory factory = SpringUtils.getBean(IRpcProxyFactory.class);
            if (factory == null) {
                logger.warn("IRpcProxyFactory factory is null!");
                return null;
            }
            // 客户端记录当前时间戳，用来计算二者之间的时间差
            long cTimestamp = System.currentTimeMillis();
            Map<String, Object> parameters = getParameters(appName, certificateInfo, cTimestamp);
            String json = JSONObject.toJSONString(parameters);
            Response response = genericInvoke(factory, url, json);
            // A null or empty message counts as a failed authentication and returns null rather
            // than throwing.
            if (response == null || !StringUtils.isNotEmpty(response.getMessage())) {
                return null;
            }

            // The decrypted message must hold at least four comma-separated fields; too few, or a
            // non-numeric timestamp, throw and are caught below as a failure.
            String message = EncryptionUtils.decryptByRSA(certificateInfo.privateKey, response.getMessage());
            String[] strs = message.split(",");
            String stKey = strs[0];
            String serverToken = strs[1];
            String vasId = strs[2];
            long sTimestamp = Long.valueOf(strs[3]);
            long timeInterval = sTimestamp - cTimestamp;
            logger.info(" [Auth] Authentication succeeded!");
            //生成业务令牌
            return new Token(stKey, serverToken, vasId, sTimestamp, timeInterval);
        } catch (Exception e) {
            logger.error("Authentication failed!", e);
            return null;
        }
        finally {
            // Runs in every outcome and clears all RpcContext attachments, removing the
            // invoke.auth and invoke.auth.host values that setRpcContext placed there along with
            // any others in the current context.
            RpcContext.getContext().clearAttachments();
        }
    }

    private static Map<String, Object> getParameters(String appName, CertificateInfo certificateInfo, long timestamp) throws CertificateEncodingException {
        // The type comes from the cached certificate, not from the certificateInfo argument, and
        // defaults to S when empty.
        String certType = AuthCache.getCertificateInfo().type;
        String type = StringUtils.isEmpty(certType) ? "S":certType;
        // Always an integer from 1 to 99, since Math.random() stays below 1.
        int randomNum = (int) (Math.random() * 99 + 1);
        // The signed text joins name, type, random number, timestamp and a fixed NO_HOST; the same
        // values are also sent as separate fields alongside the Base64 DER certificate.
        String message = appName + "," + type + "," + randomNum + "," + timestamp + ",NO_HOST";
        String signature = EncryptionUtils.sign(certificateInfo.privateKey, message);
        String certificate = new String(Base64.getEncoder().encode(certificateInfo.certificate.getEncoded()));
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("service", appName);
        parameters.put("type", type);
        parameters.put("randomNum", randomNum);
        parameters.put("timestamp", timestamp);
        parameters.put("signature", signature);
        parameters.put("certificate", certificate);
        return parameters;
    }

    /**
     * 泛化调用认证服务
     *
     * @param factory
     * @param url
     * @param json
     * @return 认证服务的响应，协议不支持或调用失败时返回null
     */
    private static Response genericInvoke(IRpcProxyFactory factory, URL url, String json) {
        // The request JSON travels in the RpcContext attachments rather than as call arguments;
        // the t2 call passes only a default dataset.
        setRpcContext(json);
        String protocol = url.getProtocol();
        String genericUrl = getGenericUrl(url);
        String group = url.getParameter("group");
        String service = url.getParameter("application");
        String version = url.getParameter("version");

        try {
            // Only t2 and t3 are supported; any other protocol, or an exception from the call or
            // from parsing its reply, returns null.
            if (T2PROTOCOL.equals(protocol)) {
                IDataset dataset = DatasetService.getDefaultInstance().getDataset();
                IDataset returnRet = factory.genericInvokeT2(genericUrl, service, group, version, AuthEventCodec.AUTH_FUNCTION_ID, dataset);
                return DatasetUtil.dataset2Object(returnRet, Response.class);
            } else if (T3PROTOCOL.equals(protocol)) {
                T3InvokeParam param = new T3InvokeParam(service, AUTH_SVS_API, group, version, AuthEventCodec.AUTH_FUNCTION_ID, RpcUtils.getServiceName(url), null, null, genericUrl, null, null, "");
                String returnRet = factory.genericInvokeT3(param);
                return JSONObject.parseObject(returnRet, Response.class);
            }
        } catch (Exception e) {
            logger.error("Authentication failed!", e);
        }
        return null;
    }

    public static String getGenericUrl(URL url) {
        String protocol = url.getProtocol();
        String address = url.getAddress();
        return protocol + "://" + address;
    }

    private static void setRpcContext(String json) {
        Map<String, String> attachments = RpcContext.getContext().getAttachments();
        attachments.put("invoke.auth", json);
        attachments.put("invoke.auth.host", "NO_HOST");
    }

    //应用名拼接上dep
    public static String getAppWithDepName(String appName, CertificateInfo certificateInfo) {
        String svsName = "";
        // bank.order is returned unchanged; order with certificate dep bank becomes bank.order;
        // .order, with its dot at index 0, becomes bank.order without an extra dot. With a null
        // certificate the name is returned as it is.
        int depNameIdx = appName.lastIndexOf('.');
        if (depNameIdx <= 0 && certificateInfo != null) {
            //应用名中找不到dep，使用当前证书的dep
            svsName = certificateInfo.depSubject;
            if (depNameIdx == -1) {
                svsName = svsName + ".";
            }
            logger.debug("[Auth] No depname found in current app name. Will use certificate dep as default");
        }

        svsName = svsName + appName;
        return svsName;
    }

    //从应用名中获取depname
    public static String getDepName(String appName) {
        String depName = null;
        if (StringUtils.isNotEmpty(appName)) {
            // Keeps everything before the last dot, e.g. bank.sub.order gives bank.sub; an empty
            // name or one without a dot gives null, and a leading dot gives an empty string.
            int depNameIdx = appName.lastIndexOf('.');
            if (depNameIdx > -1) {
                depName = appName.substring(0, depNameIdx);
            }
        }

        return depName;
    }
}
