// Stand-in, not production code: a JCA provider named "AndroidKeyStore" for the JVM host (Robolectric has none).
// It gives SessionVault and OutputDestinationStore what they call: KeyStore.getInstance("AndroidKeyStore") kept in
// memory, and KeyGenerator.getInstance("AES", "AndroidKeyStore") initialised with a KeyGenParameterSpec, which stores
// a software AES key under the spec's keystore alias. The keys are plain SecretKeySpecs, so the default
// AES/GCM/NoPadding (Conscrypt or SunJCE) encrypts with them and picks a random IV.
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class AndroidKeyStoreStandIn extends Provider {
    private final Map<String, Key> keys = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "LiveCanvas stand-in for the Android keystore (software keys in memory)");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(keys);
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new AesGenerator(keys);
            }
        });
    }

    /** Registers the provider once per JVM (a provider from another class loader counts). */
    static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    static final class Store extends KeyStoreSpi {
        private final Map<String, Key> keys;

        Store(Map<String, Key> keys) {
            this.keys = keys;
        }

        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Answers the time of the call rather than when the key was made, unlike the Android
         * keystore, which keeps each entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not supported by the stand-in");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates are not supported by the stand-in");
        }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    static final class AesGenerator extends KeyGeneratorSpi {
        private final Map<String, Key> keys;
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        AesGenerator(Map<String, Key> keys) {
            this.keys = keys;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("the AndroidKeyStore stand-in needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            engineInit(random);
        }

        /** Read by reflection: the spec class may come from another Robolectric sandbox class loader. */
        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
                throws java.security.InvalidAlgorithmParameterException {
            // Only the alias and the key size are read, so purposes, block modes and the other
            // authorisations in the spec are not enforced as the Android keystore enforces them.
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                bits = size > 0 ? size : 256;
            } catch (Exception e) {
                throw new java.security.InvalidAlgorithmParameterException("expected a KeyGenParameterSpec: " + spec, e);
            }
            if (random != null) this.random = random;
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialised");
            byte[] raw = new byte[bits / 8];
            random.nextBytes(raw);
            // A SecretKeySpec exposes its raw bytes through getEncoded, whereas Android keystore
            // keys answer null there because their material stays inside the keystore.
            SecretKey key = new SecretKeySpec(raw, "AES");
            keys.put(alias, key);
            return key;
        }
    }
}
