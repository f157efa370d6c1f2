/*
 * Holds one process-wide set of trust anchors read from a BKS keystore in the app's assets,
 * indexed by subject name. initialize must run before isTrusted or findIssuer, because both read
 * the certificates map that it fills. Callers use the map to test direct trust by subject and
 * public key, and to find and signature-check the issuer of a certificate. addCertificate extends
 * only the map, while getKeyStore exposes the keystore exactly as loaded.
 */
package com.ge.commonframework.certificate;

import android.content.Context;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;

import javax.security.auth.x500.X500Principal;

public class CertificateStore
{
    /**
     * Null until initialize runs; after that it is the keystore as read from assets, without
     * certificates later passed to addCertificate.
     */
    private KeyStore keyStore = null;

    private static CertificateStore instance = null;

    private CertificateStore()
    {
    }

    /**
     * @return an instance of this class.
     */
    public synchronized static CertificateStore getInstance()
    {
        // The method is synchronized so that concurrent first calls cannot create two stores.
        if( instance == null )
        {
            instance = new CertificateStore();
        }
        return instance;
    }

    /**
     * @return a HashMap<Principal,X509Certificate> containing all the certificates in the
     * given key store.
     */
    private HashMap<Principal, X509Certificate> loadCertificates( KeyStore store )
    {
        HashMap<Principal, X509Certificate> certs = new HashMap<Principal, X509Certificate>();

        try
        {
            for( Enumeration<String> en = store.aliases(); en.hasMoreElements(); )
            {
                String alias = (String) en.nextElement();
                X509Certificate crt = (X509Certificate) store.getCertificate( alias );
                if( crt != null )
                {
                    // Entries are keyed by subject name, so when two aliases share a subject, only
                    // the one enumerated last is kept.
                    certs.put( crt.getSubjectX500Principal(), crt );
                }
            }
        }
        catch( KeyStoreException e )
        {
        }

        return certs;
    }

    /**
     * @return a KeyStore initialized using the cacerts BKS file via the context passed in during the
     * initialize call.
     */
    private KeyStore loadKeyStore( Context context )
    {
        KeyStore store = null;
        try
        {
            // The asset named cacerts is read as a BKS keystore with a null password.
            store = KeyStore.getInstance( "BKS" );
            InputStream bkFileStream = (InputStream) context.getAssets()
                    .open( "cacerts" );
            store.load( bkFileStream, null );

            // clean up
            bkFileStream.close();
        }
        catch( Exception e )
        {
        }

        // On failure the result is null if getInstance failed, or an instance that was never
        // loaded if opening or loading the asset failed.
        return store;
    }

    /**
     * Loads the certificate store using the certificate store located in the provided
     * context's assets.
     * @param context
     */
    public void initialize( Context context )
    {
        KeyStore store = loadKeyStore( context );
        // The map is filled before keyStore is assigned. A second call replaces both, discarding
        // any certificates added since the previous call.
        certificates = loadCertificates( store );
        keyStore = store;
    }

    /**
     * Returns true if {@code certificate} is in the certificate store. If an entry for
     * the subject of the certificate already exists in the store then the certificate is only
     * trusted if it has the same public key.
     *
     * @param certificate certificate to test trust.
     * @return true if the certificate matches one already configured in the store
     */
    public boolean isTrusted( X509Certificate certificate )
    {
        X500Principal subject = certificate.getSubjectX500Principal();
        X509Certificate stored = certificates.get( subject );
        // Both the subject and the public key must match; a certificate whose subject is absent
        // from the map is never trusted.
        if( stored != null && stored.getPublicKey().equals( certificate.getPublicKey() ) )
        {
            return true;
        }

        return false;
    }

    /**
     * @return Returns the keyStore.
     */
    public KeyStore getKeyStore()
    {
        return keyStore;
    }

    /**
     * Returns the possibly null trusted certificate that issued {@code certificate}.
     *
     * @param certificate to be verified
     * @return certificate the verified certificate issuer, or null if none could be found.
     */
    public X509Certificate findIssuer( final X509Certificate certificate )
    {
        // The certificate's issuer name is looked up among stored subject names; a null result
        // means there is no candidate.
        final X509Certificate issuer = certificates.get( certificate.getIssuerX500Principal() );

        if( issuer != null )
        {
            try
            {
                // When the stored entry is the certificate itself, as for a root already in the
                // store, the signature check is skipped and the entry is returned.
                if( !issuer.equals( certificate ) )
                {
                    /* if verify doesn't throw, it's verified */
                    certificate.verify( issuer.getPublicKey() );
                }
            }
            catch( final GeneralSecurityException ignore )
            {
                return null;
            }

        }

        return issuer;
    }

    /**
     * @param certificate add the given X509Certificate to the loaded certificates.
     * @return true if the cert is added successfully.  false otherwise
     */
    public boolean addCertificate( X509Certificate certificate )
    {
        boolean isSuccess = false;
        if( (certificates != null) && (certificate != null) )
        {
            // An existing entry with the same subject is replaced; the certificate is not written
            // into keyStore.
            certificates.put( certificate.getSubjectX500Principal(), certificate );
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Null until initialize runs, which is why addCertificate tests it.
     */
    private HashMap<Principal, X509Certificate> certificates;

}
