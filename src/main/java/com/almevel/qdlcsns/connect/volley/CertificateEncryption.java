package com.almevel.qdlcsns.connect.volley;

import java.io.InputStream;

/**
 * 证书文件加密接口
 */
public interface CertificateEncryption {

    /**
     * 证书文件解密方法
     * @param encryptedStream   加密后的证书文件流
     * @return                  解密后的证书文件流
     */
    InputStream decode(InputStream encryptedStream);
}
