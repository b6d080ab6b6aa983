package com.ixtavia.nativeapp.data;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public final class DmCrypto {
  public record Envelope(String iv, String ciphertext) {}

  public record SealedKey(
      String publicKey, String wrappedKey, String wrapSalt, String wrapIv, int wrapIterations) {}

  public record Created(SealedKey sealed, PrivateKey privateKey) {}

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final byte[] ZERO_SALT = new byte[32];

  private DmCrypto() {}

  public static byte[] bytes(String value) {
    return Base64.getDecoder().decode(value);
  }

  public static String base64(byte[] value) {
    return Base64.getEncoder().encodeToString(value);
  }

  private static byte[] utf8(String value) {
    return value.getBytes(StandardCharsets.UTF_8);
  }

  private static byte[] random(int bytes) {
    byte[] data = new byte[bytes];
    RANDOM.nextBytes(data);
    return data;
  }

  private static SecretKey wrapping(String password, byte[] salt, int iterations)
      throws GeneralSecurityException {
    if (salt.length != 16 || iterations < 100_000 || iterations > 5_000_000) {
      throw new GeneralSecurityException("Invalid key parameters");
    }
    char[] normalized =
        Normalizer.normalize(password, Normalizer.Form.NFKC).toCharArray();
    PBEKeySpec spec = new PBEKeySpec(normalized, salt, iterations, 256);
    try {
      return new SecretKeySpec(
          SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
              .generateSecret(spec)
              .getEncoded(),
          "AES");
    } finally {
      Arrays.fill(normalized, '\u0000');
      spec.clearPassword();
    }
  }

  public static Created create(String password, String account)
      throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
    KeyPair pair = generator.generateKeyPair();
    byte[] salt = random(16);
    Envelope wrapped =
        encrypt(
            pair.getPrivate().getEncoded(),
            wrapping(password, salt, 600_000),
            "ixtavia-dm-key|" + account);
    return new Created(
        new SealedKey(
            base64(pair.getPublic().getEncoded()),
            wrapped.ciphertext(),
            base64(salt),
            wrapped.iv(),
            600_000),
        pair.getPrivate());
  }

  public static PrivateKey unlock(SealedKey current, String password, String account)
      throws GeneralSecurityException {
    byte[] raw =
        decrypt(
            new Envelope(current.wrapIv(), current.wrappedKey()),
            wrapping(password, bytes(current.wrapSalt()), current.wrapIterations()),
            "ixtavia-dm-key|" + account);
    try {
      PrivateKey key =
          KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(raw));
      verifyPair(key, current.publicKey());
      return key;
    } finally {
      Arrays.fill(raw, (byte) 0);
    }
  }

  public static PrivateKey importPkcs8(String value, String expectedPublicKey)
      throws GeneralSecurityException {
    if (value == null || value.isBlank()) {
      throw new GeneralSecurityException("Missing PKCS#8 key");
    }
    byte[] raw = bytes(value);
    if (raw.length < 60 || raw.length > 240) {
      Arrays.fill(raw, (byte) 0);
      throw new GeneralSecurityException("Invalid PKCS#8 length");
    }
    try {
      PrivateKey key =
          KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(raw));
      verifyPair(key, expectedPublicKey);
      return key;
    } finally {
      Arrays.fill(raw, (byte) 0);
    }
  }

  public static SealedKey rewrap(
      PrivateKey key,
      String expectedPublicKey,
      String password,
      String account)
      throws GeneralSecurityException {
    verifyPair(key, expectedPublicKey);
    byte[] raw = key.getEncoded();
    if (raw == null) {
      throw new GeneralSecurityException("Key encoding unavailable");
    }
    try {
      byte[] salt = random(16);
      Envelope wrapped =
          encrypt(
              raw,
              wrapping(password, salt, 600_000),
              "ixtavia-dm-key|" + account);
      return new SealedKey(
          expectedPublicKey,
          wrapped.ciphertext(),
          base64(salt),
          wrapped.iv(),
          600_000);
    } finally {
      Arrays.fill(raw, (byte) 0);
    }
  }

  public static void verifyPair(PrivateKey privateKey, String publicKey)
      throws GeneralSecurityException {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    KeyPair probe = generator.generateKeyPair();
    byte[] first = secret(privateKey, probe.getPublic());
    byte[] second = secret(probe.getPrivate(), publicKey(publicKey));
    if (!MessageDigest.isEqual(first, second)) {
      throw new GeneralSecurityException("Mismatched key");
    }
    Arrays.fill(first, (byte) 0);
    Arrays.fill(second, (byte) 0);
  }

  private static PublicKey publicKey(String value) throws GeneralSecurityException {
    byte[] spki = bytes(value);
    if (spki.length != 91) throw new GeneralSecurityException("Invalid P-256 key");
    return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
  }

  private static byte[] secret(PrivateKey privateKey, PublicKey publicKey)
      throws GeneralSecurityException {
    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(privateKey);
    agreement.doPhase(publicKey, true);
    return agreement.generateSecret();
  }

  public static SecretKey conversation(
      PrivateKey privateKey,
      String ownKeyId,
      String peerPublicKey,
      String peerKeyId)
      throws GeneralSecurityException {
    byte[] shared = secret(privateKey, publicKey(peerPublicKey));
    String[] keyIds = {ownKeyId, peerKeyId};
    Arrays.sort(keyIds);
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(ZERO_SALT, "HmacSHA256"));
    byte[] prk = mac.doFinal(shared);
    try {
      mac.init(new SecretKeySpec(prk, "HmacSHA256"));
      mac.update(utf8("ixtavia-dm-v1|" + String.join("|", keyIds)));
      return new SecretKeySpec(mac.doFinal(new byte[] {1}), "AES");
    } finally {
      Arrays.fill(shared, (byte) 0);
      Arrays.fill(prk, (byte) 0);
    }
  }

  public static Envelope encrypt(byte[] plaintext, SecretKey key, String aad)
      throws GeneralSecurityException {
    byte[] iv = random(12);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
    cipher.updateAAD(utf8(aad));
    return new Envelope(base64(iv), base64(cipher.doFinal(plaintext)));
  }

  public static byte[] decrypt(Envelope envelope, SecretKey key, String aad)
      throws GeneralSecurityException {
    byte[] iv = bytes(envelope.iv());
    byte[] ciphertext = bytes(envelope.ciphertext());
    if (iv.length != 12 || ciphertext.length < 16 || ciphertext.length > 7_800) {
      throw new GeneralSecurityException("Invalid envelope");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
    cipher.updateAAD(utf8(aad));
    return cipher.doFinal(ciphertext);
  }

  public static String safety(String first, String second)
      throws GeneralSecurityException {
    String[] fingerprints = {first, second};
    Arrays.sort(fingerprints);
    byte[] hash =
        MessageDigest.getInstance("SHA-256")
            .digest(utf8(String.join("|", fingerprints)));
    List<String> groups = new ArrayList<>();
    for (int grouping = 0; grouping < 6; grouping++) {
      long value = 0;
      for (int byteIndex = 0; byteIndex < 4; byteIndex++) {
        value = (value << 8) | (hash[grouping * 4 + byteIndex] & 255);
      }
      groups.add(String.format(Locale.ROOT, "%05d", value % 100_000));
    }
    return String.join(" ", groups);
  }
}
