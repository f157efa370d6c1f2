/*
 * Keeps one static list of key pins, shared by every check of a server chain in the app.
 */
package com.ge.commonframework.certificate;

/**
 * The pinned public keys: base64 SHA-256 hashes of a certificate's SubjectPublicKeyInfo. A server
 * chain is accepted only if one of its certificates (or the trusted issuer found for it) has one of
 * these keys. The pin is that of the cloud stand-in's CA (stubs/cloud/tls/ca.pem).
 */
public class CertificateConfig {

    /**
     * Each entry is 44 base64 characters, the padded encoding of a 32-byte SHA-256 hash.
     */
    public static String[] pins = {
            "iI5jSCC8PqQHHEbCWo+WblvJTzHoLnDo/9W6WejjieM="
    };
}
