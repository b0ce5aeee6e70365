/*
 * Seals and opens byte blocks with an AES-GCM key held in the Android key store under a
 * caller-chosen alias. The stored form is Base64, without padding, of a 12-byte IV followed by the
 * ciphertext and its tag. createCipher finds or generates the key and sets up the Cipher.
 * encryptBase64 prepends the IV and decryptBase64 splits it off again. Both return null on any
 * failure and delete the alias when the key store reports the key permanently invalidated. hashMD5
 * returns a Base64 MD5 digest.
 */
package com.belrebex.framework;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.Keep;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class FeralCipher
{
	public boolean useFixedIv;

	public final Cipher createCipher(int cipherMode, String keyAlias, byte[] iv) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException
	{
		SecretKey secretKey = null;

		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// The AndroidKeyStore instance must be loaded before aliases can be queried.
		keyStore.load(null);

		// Find our secret key, or make one
		if (keyStore.containsAlias(keyAlias))
		{
			KeyStore.Entry existingEntry = keyStore.getEntry(keyAlias, null);

			// An alias that holds something other than a secret key leaves secretKey null, so a
			// new AES key is generated under that alias.
			if (existingEntry instanceof KeyStore.SecretKeyEntry)
			{
				secretKey = ((KeyStore.SecretKeyEntry)existingEntry).getSecretKey();
			}
		}

		if (secretKey == null)
		{
			KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			// Randomized encryption is required, so the key store picks the IV on encryption; that
			// is why encryption inits with no IV and reads it back afterwards.
			KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.setRandomizedEncryptionRequired(true)
				.build();

			keyGenerator.init(keySpec);
			secretKey = keyGenerator.generateKey();
		}

		Cipher cipher = null;
		this.useFixedIv = false

		;

		if (secretKey != null)
		{
			cipher = Cipher.getInstance("AES/GCM/NoPadding");

			if (cipherMode == Cipher.DECRYPT_MODE)
			{
				// Decryption needs the IV stored in front of the data and a 128-bit tag, matching
				// the 16 tag bytes that encryption appends.
				cipher.init(cipherMode, secretKey, new GCMParameterSpec(128, iv));
			}
			else
			{
				cipher.init(cipherMode, secretKey);
			}
		}

		return cipher;
	}

	@Keep
	public byte[] decryptBase64(String keyAlias, String encryptedBlock)
	{
		byte[] decryptedBlock = null;

		try
		{
			// The flag matches encryptBase64's output, so the same strings round-trip.
			byte[] datablock = Base64.decode(encryptedBlock, Base64.NO_PADDING);

			int ivLength = 12;
			// The first 12 bytes are the IV. A decoded block shorter than 12 bytes gives a
			// negative length to doFinal, which throws, so null is returned.
			byte[] iv = Arrays.copyOf(datablock, ivLength);

			Cipher cipher = this.createCipher(Cipher.DECRYPT_MODE, keyAlias, iv);

			if (cipher != null)
			{
				// Example: a 20-byte plaintext was stored as 48 bytes, so doFinal reads 36 bytes
				// from offset 12 and checks the tag.
				decryptedBlock = cipher.doFinal(datablock, iv.length, datablock.length - iv.length);
			}
		}
		catch (Exception e)
		{
			// Any failure returns null. Only a key that the key store has invalidated for good is
			// deleted, so a new one is made; other failures leave it and what it sealed.
			if (e instanceof KeyPermanentlyInvalidatedException)
			{
				try
				{
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

					keyStore.load(null);
					// After deletion the next createCipher makes a fresh key, and blocks sealed
					// under the old key can no longer be opened.
					keyStore.deleteEntry(keyAlias);
				}
				catch (Exception f)
				{
					f.printStackTrace();
				}
			}

			e.printStackTrace();
		}

		return decryptedBlock;
	}

	@Keep
	public String encryptBase64(String keyAlias, byte[] decryptedBlock)
	{
		String encryptedBlock = null;

		try
		{
			Cipher cipher = this.createCipher(Cipher.ENCRYPT_MODE, keyAlias, null);

			if (cipher != null)
			{
				byte[] iv = null;

				if (this.useFixedIv)
				{
					iv = "!@$abdc0123+".getBytes();
				}
				else
				{
					iv = cipher.getIV();
				}

				// The IV must be exactly 12 bytes
				if (iv.length != 12)
				{
					throw new java.lang.UnknownError();
				}

				// Prepend the IV to the ciphertext
				int ciphertextSize = cipher.getOutputSize(decryptedBlock.length);
				byte[] encryptedPayload = new byte[iv.length + ciphertextSize];
				System.arraycopy(iv, 0, encryptedPayload, 0, iv.length);

				int ciphertextLength = cipher.doFinal(decryptedBlock, 0, decryptedBlock.length, encryptedPayload, iv.length);

				// The ciphertext must fill the buffer exactly
				if (ciphertextLength != ciphertextSize)
				{
					throw new java.lang.UnknownError();
				}

				// Example: 48 bytes encode to exactly 64 Base64 characters, so dropping padding
				// changes nothing here; other lengths lose their trailing '='.
				encryptedBlock = Base64.encodeToString(encryptedPayload, Base64.NO_PADDING);
			}
		}
		catch (Exception e)
		{
			// As with decrypt, a failure returns null and only an invalidated key is deleted.
			if (e instanceof KeyPermanentlyInvalidatedException)
			{
				try
				{
					KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

					keyStore.load(null);
					keyStore.deleteEntry(keyAlias);
				}
				catch (Exception f)
				{
					f.printStackTrace();
				}
			}

			e.printStackTrace();
		}

		return encryptedBlock;
	}

	@Keep
	public String hashMD5(byte[] datablock)
	{
		String hashedBlock = null;

		try
		{
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.update(datablock);

			// The 16-byte digest encodes to 22 characters without padding; a missing MD5 provider
			// returns null instead.
			byte[] hash = messageDigest.digest();

			hashedBlock = Base64.encodeToString(hash, Base64.NO_PADDING);
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return hashedBlock;
	}
}
