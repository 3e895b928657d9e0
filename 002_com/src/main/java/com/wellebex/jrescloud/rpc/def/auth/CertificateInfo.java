/*
 * Plain holder of the local certificate's details in public mutable fields; the auth code reads
 * signature, depSubject, type, privateKey and certificate from it.
 */
package com.wellebex.jrescloud.rpc.def.auth;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

/**
 * 证书信息
 *
 */
public class CertificateInfo {
    public String version;      //证书版本
    public String type;         //证书类型
    public String subject;      //证书主题
    public String signature;    //证书签名
    public String depSubject;   //证书dep
    public String apisHash;
    public PublicKey publicKey; //通信公钥
    /**
     * Signs outgoing authentication requests and decrypts their responses in AuthStaticInvoker.
     */
    public PrivateKey privateKey;
    public X509Certificate certificate;
    public Date startDate;      //证书有效期-开始时间
    public Date endDate;        //证书有效期-结束时间
    public PublicKey rootPublicKey; //根证书公钥
    public String rootSubject;
    public String rootHash;
    public Map<String,X509Certificate> certificates;
}
