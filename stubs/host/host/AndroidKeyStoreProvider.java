/*
 * Part of the host stand-in: the device's "AndroidKeyStore" provider, which Robolectric does not
 * have (KeyStore.getInstance("AndroidKeyStore") fails there). Like the device's, it keeps secret
 * keys under an alias for the life of the process (here: in memory), hands out a
 * KeyStore.SecretKeyEntry without a password, and makes AES keys with a KeyGenerator initialised
 * from a KeyGenParameterSpec, which names the alias and the key size (256 bits when unset).
 * ShadowNativeActivity registers it when the host starts.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider
{
	public static final String NAME = "AndroidKeyStore";

	/** The keys of every KeyStore instance, as on the device: one store per process. */
	private static final Map<String, SecretKey> keys = new LinkedHashMap<>();

	public AndroidKeyStoreProvider()
	{
		super( NAME, "1.0", "In-memory stand-in for the device's Android key store" );
		put( "KeyStore." + NAME, Store.class.getName() );
		// Only a key store and an AES key generator are offered here; the device's provider also
		// offers HMAC key generators and key-pair generators.
		put( "KeyGenerator.AES", AesGenerator.class.getName() );
	}

	/** Registers the provider once; a later call finds it registered and does nothing. */
	public static synchronized void install()
	{
		if( Security.getProvider( NAME ) == null )
		{
			Security.addProvider( new AndroidKeyStoreProvider() );
		}
	}

	static synchronized void putKey( String alias, SecretKey key )
	{
		keys.put( alias, key );
	}

	public static final class Store extends KeyStoreSpi
	{
		@Override
		public Key engineGetKey( String alias, char[] password )
		{
			synchronized( AndroidKeyStoreProvider.class )
			{
				return keys.get( alias );
			}
		}

		@Override
		public KeyStore.Entry engineGetEntry( String alias, KeyStore.ProtectionParameter protection )
		{
			// The device's store needs no password for its keys.
			Key key = engineGetKey( alias, null );
			return key == null ? null : new KeyStore.SecretKeyEntry( (SecretKey)key );
		}

		@Override
		public Certificate[] engineGetCertificateChain( String alias )
		{
			return null;
		}

		@Override
		public Certificate engineGetCertificate( String alias )
		{
			return null;
		}

		@Override
		public Date engineGetCreationDate( String alias )
		{
			return null;
		}

		@Override
		public void engineSetKeyEntry( String alias, Key key, char[] password, Certificate[] chain ) throws KeyStoreException
		{
			if( !(key instanceof SecretKey) )
			{
				throw new KeyStoreException( "Only secret keys are kept" );
			}
			putKey( alias, (SecretKey)key );
		}

		@Override
		public void engineSetKeyEntry( String alias, byte[] key, Certificate[] chain ) throws KeyStoreException
		{
			throw new KeyStoreException( "Encoded keys are not accepted" );
		}

		@Override
		public void engineSetCertificateEntry( String alias, Certificate cert ) throws KeyStoreException
		{
			throw new KeyStoreException( "Certificates are not kept" );
		}

		@Override
		public void engineDeleteEntry( String alias )
		{
			synchronized( AndroidKeyStoreProvider.class )
			{
				keys.remove( alias );
			}
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			synchronized( AndroidKeyStoreProvider.class )
			{
				return Collections.enumeration( new java.util.ArrayList<>( keys.keySet() ) );
			}
		}

		@Override
		public boolean engineContainsAlias( String alias )
		{
			synchronized( AndroidKeyStoreProvider.class )
			{
				return keys.containsKey( alias );
			}
		}

		@Override
		public int engineSize()
		{
			synchronized( AndroidKeyStoreProvider.class )
			{
				return keys.size();
			}
		}

		@Override
		public boolean engineIsKeyEntry( String alias )
		{
			return engineContainsAlias( alias );
		}

		@Override
		public boolean engineIsCertificateEntry( String alias )
		{
			return false;
		}

		@Override
		public String engineGetCertificateAlias( Certificate cert )
		{
			return null;
		}

		@Override
		public void engineStore( OutputStream stream, char[] password )
		{
			throw new UnsupportedOperationException( "The key store cannot be written out" );
		}

		@Override
		public void engineLoad( InputStream stream, char[] password )
		{
			// As on the device, the store is loaded with null and holds what was put in it.
			if( stream != null )
			{
				throw new IllegalArgumentException( "The key store is loaded with null" );
			}
		}
	}

	public static final class AesGenerator extends KeyGeneratorSpi
	{
		private KeyGenParameterSpec spec;
		private SecureRandom random;

		@Override
		protected void engineInit( SecureRandom random )
		{
			throw new UnsupportedOperationException( "A KeyGenParameterSpec is needed" );
		}

		@Override
		protected void engineInit( AlgorithmParameterSpec params, SecureRandom random ) throws InvalidAlgorithmParameterException
		{
			if( !(params instanceof KeyGenParameterSpec) )
			{
				throw new InvalidAlgorithmParameterException( "A KeyGenParameterSpec is needed" );
			}
			this.spec = (KeyGenParameterSpec)params;
			this.random = random != null ? random : new SecureRandom();
		}

		@Override
		protected void engineInit( int keysize, SecureRandom random )
		{
			throw new UnsupportedOperationException( "A KeyGenParameterSpec is needed" );
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			if( spec == null )
			{
				throw new IllegalStateException( "Not initialised" );
			}
			// No size is checked here, and the device's AES default of 128 bits is not used; the
			// device accepts only 128, 192 or 256. Purposes, modes and paddings in the spec are
			// ignored. getEncoded on this key returns the raw material, while device keys return
			// null there.
			int size = spec.getKeySize() == -1 ? 256 : spec.getKeySize();
			byte[] material = new byte[size / 8];
			random.nextBytes( material );
			SecretKey key = new SecretKeySpec( material, "AES" );
			putKey( spec.getKeystoreAlias(), key );
			return key;
		}
	}
}
