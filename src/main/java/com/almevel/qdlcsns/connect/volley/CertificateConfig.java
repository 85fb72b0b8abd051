/*
 * Declares certificate settings as interface fields, which are implicitly public static final:
 * store type names for BKS and PKCS12, plus the asset names, passwords and alias of the key and
 * trust stores.
 */
package com.almevel.qdlcsns.connect.volley;

/**
 * 证书信息{密钥存储数据结构类型、密钥存储路径、密钥存储路径密码、信任存储路径、信任存储路径密码}
 */

public interface CertificateConfig {

    String KEY_STORE_TYPE_BKS="bks";
    String KEY_STORE_TYPE_P12="PKCS12";
    String keyStoreFileName="client.key.p12";       //Assets资源文件名
    String keyStorePassword="";                       //绑定密钥密码（证书生成密码）
    String trustStoreFileName="client.truststore";     //Assets资源文件名
    String trustStorePassword="";                     //绑定信任密码（证书默认信任密码）
    String alias=null;                                      //密钥证书别名
}
