package com.ge.commonframework.certificate;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

class CertificateChain {

	/**
	 * Checks to see if certificate {@code cert} was issued by certificate {@code issuer}.
	 *
	 * @param issuer potential issuer certificate
	 * @param cert certificate
	 * @return true if the issuer is the certificate's issuer
	 */
	private static boolean isIssuedBy( final X509Certificate issuer, final X509Certificate cert )
	{
		boolean match = false;
		try
		{
			if( issuer.getSubjectX500Principal().equals( cert.getIssuerX500Principal() ) )
			{
				cert.verify( issuer.getPublicKey() );
				match = true;
			}
		}
		catch( final GeneralSecurityException ignore )
		{
                    /* exceptions mean it wasn't a match */
		}

		return match;
	}

	/**
	 * Verifies a certificate chain.  A chain will be accepted if at least one certificate in the
	 * linked part of the chain is directly trusted, or a certificate in the certificate store is
	 * the issuer of the last linked certificate, i.e. it is indirectly trusted.
	 *
	 * @param certificates the to-be-verified certificate chain
	 * @return a sanitized certificate chain if the chain is verified, or null if rejected.
	 */
	public static X509Certificate[] buildChain( CertificateStore certificateStore,
                                                final X509Certificate[] certificates )
	{
		final ArrayList<X509Certificate> chain = new ArrayList<X509Certificate>();
		int i = 0;
		boolean isTrusted = certificateStore.isTrusted( certificates[i] );
		chain.add( certificates[i] );

		/* confirm that each item in the chain was issued by the next cert in the chain,
         * and if any of these certs are directly trusted, the entire chain is trusted */
		for( i = 1; i < certificates.length; i++ )
		{
			if( isIssuedBy( certificates[i], certificates[i - 1] ) )
			{
				isTrusted = certificateStore.isTrusted( certificates[i] ) || isTrusted;
				chain.add( certificates[i] );
			}
			else
			{
				break;
			}
		}

		/* look up the issuer of the last linked cert in the certificate store.  If it is
         * found, the entire chain is indirectly trusted. */
		final X509Certificate trustedIssuer = certificateStore.findIssuer( certificates[i - 1] );

		if( trustedIssuer != null )
		{
            /* the entire chain is now trusted */
			isTrusted = true;

            /* add the next trusted item */
			chain.add( trustedIssuer );
		}

		return isTrusted ? chain.toArray( new X509Certificate[chain.size()] ) : null;
	}
}
