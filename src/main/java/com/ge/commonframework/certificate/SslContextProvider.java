/*
 * Builds a TLS SSLContext whose only trust manager applies PinningTrustManager to server chains.
 * The constructor keeps a PEM certificate and a pin list. createSslContext parses the PEM and
 * builds ChainTrustManager, which loads the shared CertificateStore through PinningTrustManager,
 * then initializes the context with it. getSocketFactory and getTrustManager return what the last
 * createSslContext call built, so they must be called after it.
 */
package com.ge.commonframework.certificate;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.ge.commonframework.appliance.ApplianceManager;

public class SslContextProvider
{
	final String certificatePem;
	final String[] pins;

	SSLContext sslContext = null;
	X509TrustManager trustManager = null;

	/*
     * Takes the PEM encoded trusted certificate and the pinned public key hashes.
	 */
	public SslContextProvider( final String certificatePem, final String[] pins )
	{
		this.certificatePem = certificatePem;
		this.pins = pins;
	}

	/*
	 * Creates and returns a new SSL Context which uses a cert-pinning
	 * TrustManager.
	 */
	public SSLContext createSslContext() throws KeyManagementException,
			NoSuchAlgorithmException, CertificateException
	{
        /* create a certificate factory, pass our PEM encoded string via
		 * an encoded byte array */
		CertificateFactory factory = CertificateFactory.getInstance("X509");
		// getBytes uses the platform default charset, which suffices for ASCII PEM text; the
		// factory reads the first certificate in the stream.
		X509Certificate cert = (X509Certificate) factory
				.generateCertificate(new ByteArrayInputStream(certificatePem
                        .getBytes()));

        /* get a trust manager set up to use the given cert */
		Context context = ApplianceManager.getInstance().getContext();
		// Each call builds a new trust manager and reloads the shared CertificateStore, so the
		// store holds only the certificate added by the most recent call.
		trustManager = new ChainTrustManager(context, cert, pins);

        /* finally, get a SSL context using that trust manager */
		sslContext = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered, and a null SecureRandom lets
		// the platform use its default.
		sslContext.init(null, new TrustManager[] { trustManager },
                        null);
		return sslContext;
	}


	/**
	 * @return the SSLSocketFactory initialized in
	 * {@link #createSslContext()}.
	 */
	public SSLSocketFactory getSocketFactory()
	{
		// Throws NullPointerException if createSslContext has not run.
		return sslContext.getSocketFactory();
	}


	/**
	 * @return the X509TrustManager initialized in
	 * {@link #createSslContext()}.
	 */
	public X509TrustManager getTrustManager()
	{
		return trustManager;
	}


	/*
	 * Implementation of X509TrustManager.
	 */
	private class ChainTrustManager implements X509TrustManager
	{
		private final String logTag = "TrustManager: ";

		private PinningTrustManager validator;

		ChainTrustManager( Context context, X509Certificate cert, String[] pinnedHashes )
		{
			validator = new PinningTrustManager();
			// The TrustManagers returned here are not kept; the call is made for its effects of
			// loading the store, setting the pins and clearing the cache.
			validator.createTrustManagers( context, cert, pinnedHashes );
		}


		@Override
		public void checkClientTrusted( X509Certificate[] chain, String authType )
				throws CertificateException
		{
            /* only support server-side certificates. */
		}


		@Override
		public void checkServerTrusted( X509Certificate[] chain, String authType )
				throws CertificateException
		{
			validator.logPublicKeyHashes( chain );

			boolean result = false;

            try
            {
                // A false result and any CertificateException from validateChain both end as the
                // same message, so callers cannot tell the causes apart.
                result = validator.validateChain( chain );

                if( result != true )
                {
                    throw new CertificateException( "invalidCertificate" );
                }
            }
            catch( CertificateException e )
            {
                /* any certificate exception is reported as an invalid certificate */
                throw new CertificateException( "invalidCertificate" );
            }
		}


		@Override
		public X509Certificate[] getAcceptedIssuers()
		{
            /* no accepted issuers are advertised */
            return new X509Certificate[0];
		}
	}
}
