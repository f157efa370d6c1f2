/*
 * Decides whether a server certificate chain is acceptable by combining public key pinning with
 * validity dates. createTrustManagers must run first: it fills the shared CertificateStore, adds
 * the given certificate, records the pins and clears the cache. validateChain builds the linked
 * chain through CertificateChain and needs the SHA-256 public key hash of some certificate in it
 * to equal a pin. It also requires every presented certificate to be within its dates, and caches
 * the leaf on success.
 */
package com.ge.commonframework.certificate;

import android.content.Context;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class PinningTrustManager
{
    /**
     * Holds leaf certificates that already passed validateChain; the set is wrapped as
     * synchronized so handshakes on several threads can read and add to it.
     */
    private Set<X509Certificate> trustedCerts;
    /**
     * Base64 SHA-256 hashes set by createTrustManagers; null before that call.
     */
    private String[] pinnedHashes;
    private final String logTag = "TrustManager: ";

    /**
     * Default constructor
     */
    public PinningTrustManager()
    {
        trustedCerts = Collections.synchronizedSet( new HashSet<X509Certificate>() );
        pinnedHashes = null;
    }

    /**
     * Hashes the Public Key of the given certificate and looks the hash up among the pinned
     * hashes. The certificate is accepted only if a pinned hash matches.
     *
     * @param cert
     * @return true if the public key hash matches one of the pinned hashes, false otherwise
     * @throws CertificateException
     */
    private boolean matchesPin( X509Certificate cert )
            throws CertificateException, NoSuchAlgorithmException
    {
        MessageDigest digester = null;
        String encodedHash = null;

        try
        {
            digester = MessageDigest.getInstance( "SHA256" );
            // getEncoded gives the DER SubjectPublicKeyInfo, so the hash covers the key and its
            // algorithm. Flag 0 is Base64.DEFAULT, which ends the text with a newline that trim
            // removes, leaving 44 characters for the 32-byte digest.
            encodedHash = Base64.encodeToString( digester.digest( cert.getPublicKey().getEncoded() ), 0 )
                    .trim();

            // If pinnedHashes is null, this loop throws, and checkPins turns that into a failed
            // check.
            for( String pin : pinnedHashes )
            {
                // Pins are trimmed as well, so surrounding whitespace in a configured pin does not
                // prevent a match; null entries are skipped.
                if( pin != null && pin.trim().equals( encodedHash ) )
                {
                    return true;
                }
            }

            return false;
        }
        catch( NoSuchAlgorithmException e )
        {
            throw e;
        }
    }

    /**
     * Builds and sanitizes the certificate chain from the provided ones and checks its certificates
     * against the pinned hashes passed in. The chain will consist of the linked certificates
     * provided, plus a trusted issuer from the certificate store if one is found.
     *
     * @param certChain
     * @return true if a certificate of the built chain was accepted, false otherwise or on any error
     * @throws CertificateException
     */
    private boolean checkPins( X509Certificate[] certChain ) throws CertificateException
    {
        boolean isSuccessful = false;

        try
        {
            // Pins are tested against the built chain, not the raw array. Certificates after the
            // first broken link are therefore never matched, while a store issuer appended by
            // buildChain can be.
            X509Certificate[] certificates = CertificateChain
                    .buildChain( CertificateStore.getInstance(), certChain );

            // attempt to match the certs against the pins
            if( certificates != null )
            {
                for( X509Certificate cert : certificates )
                {
                    // The loop stops at the first certificate whose key hash is pinned; one match
                    // anywhere in the chain is enough.
                    if( isSuccessful = matchesPin( cert ) )
                    {
                        break;
                    }
                }

            }
        }
        catch( Exception e )
        {
        }

        return isSuccessful;
    }

    /**
     * Check to see that we current date falls within the validity periods of all the certs.
     *
     * @param certChain
     * @return
     * @throws CertificateExpiredException
     * @throws CertificateNotYetValidException
     */
    private boolean checkDates( X509Certificate[] certChain ) throws CertificateExpiredException,
            CertificateNotYetValidException
    {
        boolean isSuccessful = false;


        // Every presented certificate must be valid at the device's current time; an empty array
        // leaves the result false.
        for( X509Certificate cert : certChain )
        {
            try
            {
                cert.checkValidity();
                isSuccessful = true;
            }
            catch( CertificateExpiredException ignore )
            {
                isSuccessful = false;
                break;
            }
            catch( CertificateNotYetValidException ignore )
            {
                isSuccessful = false;
                break;
            }
        }

        return isSuccessful;
    }

    /**
     * Validate the given certificate chain against the pinned hashes and the validity dates.
     * Chains whose first certificate was already accepted are accepted again.
     *
     * @param certChain
     * @return
     * @throws CertificateException
     */
    public boolean validateChain( X509Certificate[] certChain ) throws CertificateException
    {
        // certChain must contain at least one certificate, since index 0 is read before any other
        // check.
        if( !trustedCerts.contains( certChain[0] ) )
        {
            boolean pinsMatched = checkPins( certChain );
            // Both checks run before the result is decided, so dates are checked even when the
            // pins already failed.
            boolean datesValid = checkDates( certChain );

            if( pinsMatched && datesValid )
            {
                // Only a chain that passes both checks is cached; a failed chain adds nothing and
                // is checked again next time.
                trustedCerts.add( certChain[0] );
            }
            else
            {
                return false;
            }

        }
        return true;
    }

    /**
     * Loads the certificate store, adds {@code certificate} to it, stores the pinned hashes and
     * constructs TrustManagers initialized with the store's KeyStore.
     *
     * @param certificate trusted certificate
     * @param pinnedHashes array of pinned SHA256 public key hashes.
     * @return the TrustManagers created from the certificate store's KeyStore.
     */
    public TrustManager[] createTrustManagers( Context context, X509Certificate certificate,
                                               String[] pinnedHashes )
    {
        try
        {
            // The store is loaded before the certificate is added, because initialize replaces the
            // map and would drop an earlier addition.
            CertificateStore.getInstance().initialize( context );
            CertificateStore.getInstance().addCertificate( certificate );
            this.pinnedHashes = pinnedHashes;
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance( "X509" );

            // The factory uses the keystore as read from assets, so the certificate added above
            // takes part in chain building but not in these TrustManagers.
            trustManagerFactory.init( CertificateStore.getInstance().getKeyStore() );
            final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Clearing the cache makes chains that were accepted under earlier pins be checked
            // again against the new ones.
            trustedCerts.clear();

            return trustManagers;
        }
        catch( Exception e )
        {
            // Any failure, such as a missing algorithm, surfaces as an AssertionError rather than
            // as a checked exception.
            throw new AssertionError( e );
        }
    }


    public void logPublicKeyHashes( X509Certificate[] chain )
    {
        try
        {
            MessageDigest digester = MessageDigest.getInstance( "SHA1" );

            for( X509Certificate cert : chain )
            {
                String hash = Base64.encodeToString( digester.digest( cert.getPublicKey().getEncoded() ),
                                                     0 );
            }

        }
        catch( NoSuchAlgorithmException e )
        {

        }
    }
}
