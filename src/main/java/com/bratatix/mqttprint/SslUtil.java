/*
 * Builds TLS socket factories from certificate and key files on disk. Both public methods share
 * trustManagerFactory, which loads one CA certificate into an in-memory key store.
 * getSocketFactory also builds a second in-memory store holding the client certificate and the key
 * from readPrivateKey, locked with the same password that decrypts the key. Every call rereads the
 * files and makes a new SSLContext. Only the Bouncy Castle provider registration outlives a call.
 */
package com.bratatix.mqttprint;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

/**
 * Socket factories for TLS to the broker: one-way trusts the CA certificate, two-way also presents
 * the client certificate and its PEM private key.
 */
public class SslUtil {

    /**
     * A null key manager array means the client presents no certificate, and a null SecureRandom
     * lets the context use its default. sslProtocol goes straight to SSLContext.getInstance, so an
     * unknown name throws NoSuchAlgorithmException.
     */
    public static SSLSocketFactory getSocketFactorySingle(String caCrtPath, String sslProtocol) throws Exception {
        SSLContext context = SSLContext.getInstance(sslProtocol);
        context.init(null, trustManagerFactory(caCrtPath).getTrustManagers(), null);
        return context.getSocketFactory();
    }

    public static SSLSocketFactory getSocketFactory(String caCrtPath, String clientCrtPath, String clientKeyPath,
                                                    String password, String sslProtocol) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // load(null, null) turns the store into an empty initialised one; setKeyEntry throws
        // KeyStoreException on a store that was never loaded.
        keyStore.load(null, null);
        // The password is used twice, to decrypt the PEM key and to protect this entry; a null
        // password throws NullPointerException at toCharArray. The chain holds only the client
        // certificate.
        keyStore.setKeyEntry("private-key", readPrivateKey(clientKeyPath, password), password.toCharArray(),
                new Certificate[] {readCertificate(clientCrtPath)});
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // This must be the same password as the entry's, or the key manager cannot recover the
        // key.
        keyManagerFactory.init(keyStore, password.toCharArray());

        SSLContext context = SSLContext.getInstance(sslProtocol);
        context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory(caCrtPath).getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private static TrustManagerFactory trustManagerFactory(String caCrtPath) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);
        // Only this one certificate is trusted, so the JVM's default trust anchors play no part in
        // checking the broker.
        trustStore.setCertificateEntry("ca-certificate", readCertificate(caCrtPath));
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);
        return trustManagerFactory;
    }

    private static Certificate readCertificate(String path) throws Exception {
        try (InputStream in = new FileInputStream(path)) {
            // generateCertificate reads a single certificate in PEM or DER form; any further
            // certificates in the file are ignored.
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /**
     * Reads an OpenSSL PEM key, encrypted with the password or not.
     */
    private static PrivateKey readPrivateKey(String path, String password) throws Exception {
        // The provider is registered process-wide and only when absent, so repeated calls add it
        // once.
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        Object object;
        try (Reader reader = new FileReader(path); PEMParser parser = new PEMParser(reader)) {
            // Only the first PEM object in the file is read.
            object = parser.readObject();
        }
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);
        // The two encrypted forms decrypt to the two plain forms handled below: a traditional
        // OpenSSL key pair becomes a PEMKeyPair, and PKCS#8 becomes a PrivateKeyInfo.
        if (object instanceof PEMEncryptedKeyPair) {
            object = ((PEMEncryptedKeyPair) object).decryptKeyPair(
                    new JcePEMDecryptorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(password.toCharArray()));
        } else if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
            object = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BouncyCastleProvider.PROVIDER_NAME).build(password.toCharArray()));
        }
        if (object instanceof PEMKeyPair) {
            return converter.getKeyPair((PEMKeyPair) object).getPrivate();
        }
        // Any other first object, such as a certificate, fails this cast with ClassCastException.
        return converter.getPrivateKey((PrivateKeyInfo) object);
    }
}
