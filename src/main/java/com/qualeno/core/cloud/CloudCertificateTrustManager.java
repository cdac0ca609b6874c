package com.qualeno.core.cloud;

import com.qualeno.core.auth.CloudConfigurationStore;
import com.qualeno.core.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds trust managers from a key store file. The file is written once from the bundled "/cert"
 * resource, and later calls reuse it as it is.
 */
public class CloudCertificateTrustManager {

	/** The resource path of the certificate to load. */
	private static final String CERTIFICATE_PATH = "/cert";

	/** The password to use when generating the key store. */
	private static final String KEY_STORE_PASSWORD = "cloudy";

	/**
	 * Loads the certificate from the resources file. If the file has not already been created, create the
	 * key store file.
	 * @param store The configuration store providing the path to the key store.
	 * @return An array of trust managers that trust the certificates in the key store.
	 */
	public static TrustManager[] loadTrustManagers(CloudConfigurationStore store) {

		Log.d(store.getKeyStorePath());
		// If this keystore file does not exist, create it.
		if (!fileExists(store.getKeyStorePath())) {
			try {
				createKeyStoreFile(store.getKeyStorePath());
			} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException |
                    IOException e) {
                // Creation failure is only logged. Loading below then fails and an empty array is
                // returned.
                Log.e(e, "Exception in Load Key Managers");
			}
		}

		// Load the trust manager
		TrustManagerFactory trustFactory = null;
		try {
			// Retrieve the key store.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The same password is used here as when the file was written. Otherwise load fails.
            try (FileInputStream keyStoreIn = new FileInputStream(store.getKeyStorePath())) {
                keyStore.load(keyStoreIn, KEY_STORE_PASSWORD.toCharArray());
            }

			// Create a trust manager factory based on the key store we just created.
			trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustFactory.init(keyStore);
		} catch (NoSuchAlgorithmException | CertificateException | IOException
				| KeyStoreException e) {
			Log.e(e.toString());
		}
		// Callers always get an array, never null. It is empty when anything above failed.
		return trustFactory != null ? trustFactory.getTrustManagers() : new TrustManager[0];
	}

	/**
	 * Creates the KeyStore file based on the provided certificate file.
	 * @param keyStorePath The path to store the key store file in.
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private static void createKeyStoreFile(String keyStorePath) throws IOException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException {
		// With a null path nothing is created or written.
		if (keyStorePath != null) {
			// Retrieve the certificate from the resources folder
			Certificate certificate = null;
			InputStream inStream = CloudCertificateTrustManager.class.getResourceAsStream(CERTIFICATE_PATH);

			// Create a key store and add the certificate to it.
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null initialises an empty key store, which is required before any entry
			// can be added.
			keyStore.load(null, null);

			if (inStream != null) {
				// Once we have the certificate, create an input stream with it.
				try (BufferedInputStream bin = new BufferedInputStream(inStream)) {

					// Set everything to an x509 certificate
					CertificateFactory cf = CertificateFactory.getInstance("X.509");

					// Generate the certificate
					while (bin.available() > 0) {
						certificate = cf.generateCertificate(bin);
						keyStore.setCertificateEntry("SGCert", certificate);
					}

					keyStore.setCertificateEntry("SGCert", certificate);
				}
			}
			// Save the key store in the storage folder
			try (FileOutputStream keyStoreOut = new FileOutputStream(keyStorePath)) {
				keyStore.store(keyStoreOut, KEY_STORE_PASSWORD.toCharArray());
			} catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
				new File(keyStorePath).delete();
				throw e;
			}
		}
	}

	/**
	 * Determines if the key store file exists.
	 * @param keyStorePath The path to the key store file.
	 * @return True if the keystore file exists, false otherwise.
	 */
	private static boolean fileExists(String keyStorePath) {
		File keyStoreFile = new File(keyStorePath);
		return keyStoreFile.exists();
	}
}
