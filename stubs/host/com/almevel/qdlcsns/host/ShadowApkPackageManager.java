/*
 * Android's getPackageArchiveInfo is replaced here. Every entry outside META-INF is read fully so
 * that the JDK checks its v1 signature, and the first certificate of each signer is kept. Unlike
 * Android, this ignores flags, skips v2/v3 signatures, and fills only signatures, not packageName
 * or versionCode.
 */
package com.almevel.qdlcsns.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The device's part that Robolectric lacks: getPackageArchiveInfo answers with the APK's v1
 * (jarsigner) signer certificates, read with the JDK, as Android's package parser would; null for an
 * unreadable APK or one with an unsigned entry. Registered in robolectric.properties.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowApkPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        Set<Signature> signatures = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                if (entry.getCodeSigners() == null) {
                    return null;
                }
                for (CodeSigner signer : entry.getCodeSigners()) {
                    signatures.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
            }
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            return null;
        }
        if (signatures.isEmpty()) {
            return null;
        }
        PackageInfo info = new PackageInfo();
        info.signatures = signatures.toArray(new Signature[0]);
        return info;
    }
}
