/*
 * STAND-IN, not the real thing: a stand-in for the hardware security module (HSM) that the DA JCE
 * (modules da-jce-base and da-jce) reaches over TCP. It listens on 127.0.0.1:6006 and answers the
 * packets that com.dalverio.jce.provider.hsmcsp.DAPackage packs. SM1 and SM6 are algorithms that no
 * package implements, so SM4 (BouncyCastle) stands in for both; SM2 and SM3 are real (BouncyCastle).
 * Slot keys and SM3 sessions live in memory only.
 *
 * Start: java -cp <stubs jar>:<bcprov-jdk18on jar> stubs.hsm.HsmServer <password>
 */
package stubs.hsm;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * Request: 4-byte big-endian body length, then the body: cmd, keyNum (ints), key (bytes), data
 * (bytes), mode (int), iv, sessionHead, password, publicKey (bytes), curveNum (int), privateKey
 * (bytes); an int is 4 bytes big-endian, "bytes" is a 4-byte big-endian length and the bytes.
 * Reply: 4-byte big-endian length, a 4-byte code (0 success, else an error code below) and the
 * data. Key status replies carry the status as the code (0 no key, 2 key present). Logout gets no
 * reply: the connection is closed. ECC keys: public X || Y (32 bytes each), private the 32-byte
 * value; ciphertext C1 (65 bytes) || C3 (32) || C2.
 */
public final class HsmServer implements Closeable {

  public static final int PORT = 6006;

  public static final int E_NOT_LOGGED_IN = 101;
  public static final int E_PASSWORD = 102;
  public static final int E_COMMAND = 103;
  public static final int E_SLOT = 104;
  public static final int E_NO_KEY = 105;
  public static final int E_LENGTH = 106;
  public static final int E_KEY = 107;
  public static final int E_CRYPTO = 108;
  public static final int E_SESSION = 109;

  private static final int MAX_REPLY = 2000;
  private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
  private static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2);

  private final byte[] password;
  private final ServerSocket server;
  private final byte[][] slots = new byte[301][];
  private final Map<Integer, SM3Digest> sm3Sessions = new ConcurrentHashMap<>();
  private final AtomicInteger nextSession = new AtomicInteger(1);
  private final AtomicInteger loggedInCount = new AtomicInteger();
  private final SecureRandom random = new SecureRandom();
  private final Thread acceptThread;

  /** Listens on 127.0.0.1:6006 and serves each connection in its own thread until close(). */
  public HsmServer(String password) throws IOException {
    this.password = password.getBytes(StandardCharsets.UTF_8);
    server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
    acceptThread = new Thread(this::acceptLoop, "hsm-stand-in");
    acceptThread.setDaemon(true);
    acceptThread.start();
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("usage: stubs.hsm.HsmServer <password>");
      System.exit(2);
    }
    HsmServer hsm = new HsmServer(args[0]);
    System.out.println("HSM stand-in listening on 127.0.0.1:" + PORT);
    hsm.acceptThread.join();
  }

  /** How many open connections are logged in. */
  public int loggedInConnections() {
    return loggedInCount.get();
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  private void acceptLoop() {
    while (!server.isClosed()) {
      try {
        Socket s = server.accept();
        Thread t = new Thread(() -> serve(s), "hsm-connection");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) {
        // closed
      }
    }
  }

  private void serve(Socket s) {
    boolean loggedIn = false;
    try (Socket socket = s) {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      OutputStream out = socket.getOutputStream();
      while (true) {
        int len = in.readInt();
        if (len < 0 || len > (1 << 20)) {
          return;
        }
        byte[] body = new byte[len];
        in.readFully(body);
        Request r;
        try {
          r = new Request(ByteBuffer.wrap(body));
        } catch (RuntimeException e) {
          reply(out, E_COMMAND, null);
          continue;
        }
        if (r.cmd == 0x12) { // logout
          return;
        }
        if (r.cmd == 0x11) { // login
          boolean accepted = Arrays.equals(r.password, password);
          if (accepted != loggedIn) {
            loggedInCount.addAndGet(accepted ? 1 : -1);
          }
          loggedIn = accepted;
          if (loggedIn) {
            reply(out, 0, "Hello,host!".getBytes(StandardCharsets.US_ASCII));
          } else {
            reply(out, E_PASSWORD, null);
          }
        } else if (!loggedIn) {
          reply(out, E_NOT_LOGGED_IN, null);
        } else {
          handle(r, out);
        }
      }
    } catch (IOException e) {
      // connection gone
    } finally {
      if (loggedIn) {
        loggedInCount.decrementAndGet();
      }
    }
  }

  private void handle(Request r, OutputStream out) throws IOException {
    switch (r.cmd) {
      case 0x21: // SM1 key status
        if (r.keyNum < 1 || r.keyNum > 300) {
          reply(out, E_SLOT, null);
        } else {
          reply(out, slot(r.keyNum) == null ? 0 : 2, null);
        }
        return;
      case 0x22: // SM1 key generation: the packet carries the key
        if (r.keyNum < 1 || r.keyNum > 300) {
          reply(out, E_SLOT, null);
        } else if (r.key.length != 16) {
          reply(out, E_LENGTH, null);
        } else {
          synchronized (slots) {
            slots[r.keyNum] = r.key;
          }
          reply(out, 0, null);
        }
        return;
      case 0x31: // SM1 (SCB2) ECB with a slot's key
      case 0x32:
        if (r.keyNum < 1 || r.keyNum > 300) {
          reply(out, E_SLOT, null);
        } else if (slot(r.keyNum) == null) {
          reply(out, E_NO_KEY, null);
        } else if (r.data.length == 0 || r.data.length % 16 != 0) {
          reply(out, E_LENGTH, null);
        } else {
          reply(out, 0, sm4(r.cmd == 0x31, slot(r.keyNum), null, r.data));
        }
        return;
      case 0x41: // SM6 ECB (mode 0) or CBC (mode 1) with the given key
      case 0x42:
        if (r.key.length != 16 || (r.mode == 1 && r.iv.length != 16) || (r.mode != 0 && r.mode != 1)) {
          reply(out, E_KEY, null);
        } else if (r.data.length == 0 || r.data.length % 16 != 0) {
          reply(out, E_LENGTH, null);
        } else {
          reply(out, 0, sm4(r.cmd == 0x41, r.key, r.mode == 1 ? r.iv : null, r.data));
        }
        return;
      case 0x51: // ECC (SM2) encryption with X || Y
      case 0x52: // ECC (SM2) decryption with the private value
        reply(out, r.cmd == 0x51 ? sm2Encrypt(r) : sm2Decrypt(r));
        return;
      case 0x61: { // SM3 init: the head is the session number (the public key and curve are not used)
        int id = nextSession.getAndIncrement();
        sm3Sessions.put(id, new SM3Digest());
        reply(out, 0, ByteBuffer.allocate(4).putInt(id).array());
        return;
      }
      case 0x62: // SM3 update
      case 0x63: { // SM3 final
        SM3Digest d = r.head.length == 4 ? sm3Sessions.get(ByteBuffer.wrap(r.head).getInt()) : null;
        if (d == null) {
          reply(out, E_SESSION, null);
        } else if (r.cmd == 0x62) {
          d.update(r.data, 0, r.data.length);
          reply(out, 0, null);
        } else {
          sm3Sessions.remove(ByteBuffer.wrap(r.head).getInt());
          byte[] h = new byte[32];
          d.doFinal(h, 0);
          reply(out, 0, h);
        }
        return;
      }
      default:
        reply(out, E_COMMAND, null);
    }
  }

  private byte[] slot(int n) {
    synchronized (slots) {
      return slots[n];
    }
  }

  private byte[] sm2Encrypt(Request r) {
    if (r.publicKey.length != 64 || r.data.length == 0) {
      return error(E_KEY);
    }
    try {
      org.bouncycastle.math.ec.ECPoint q = SM2.getCurve().validatePoint(
          new BigInteger(1, Arrays.copyOfRange(r.publicKey, 0, 32)),
          new BigInteger(1, Arrays.copyOfRange(r.publicKey, 32, 64)));
      SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
      e.init(true, new ParametersWithRandom(new ECPublicKeyParameters(q, SM2_DOMAIN), random));
      return ok(e.processBlock(r.data, 0, r.data.length));
    } catch (Exception e) {
      return error(E_KEY);
    }
  }

  private byte[] sm2Decrypt(Request r) {
    if (r.privateKey.length != 32) {
      return error(E_KEY);
    }
    try {
      SM2Engine e = new SM2Engine(SM2Engine.Mode.C1C3C2);
      e.init(false, new ECPrivateKeyParameters(new BigInteger(1, r.privateKey), SM2_DOMAIN));
      return ok(e.processBlock(r.data, 0, r.data.length));
    } catch (Exception e) {
      return error(E_CRYPTO);
    }
  }

  private static byte[] sm4(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
    BlockCipher c = iv == null ? new SM4Engine() : CBCBlockCipher.newInstance(new SM4Engine());
    CipherParameters p = new KeyParameter(key);
    c.init(encrypt, iv == null ? p : new ParametersWithIV(p, iv));
    byte[] out = new byte[data.length];
    for (int i = 0; i < data.length; i += 16) {
      c.processBlock(data, i, out, i);
    }
    return out;
  }

  private static byte[] ok(byte[] data) {
    return packet(0, data);
  }

  private static byte[] error(int code) {
    return packet(code, null);
  }

  private static byte[] packet(int code, byte[] data) {
    int n = data == null ? 0 : data.length;
    if (8 + n > MAX_REPLY) {
      return packet(E_LENGTH, null);
    }
    ByteBuffer b = ByteBuffer.allocate(8 + n).putInt(4 + n).putInt(code);
    if (data != null) {
      b.put(data);
    }
    return b.array();
  }

  private static void reply(OutputStream out, int code, byte[] data) throws IOException {
    reply(out, packet(code, data));
  }

  private static void reply(OutputStream out, byte[] packet) throws IOException {
    out.write(packet);
    out.flush();
  }

  /** One parsed request body. */
  private static final class Request {
    final int cmd, keyNum, mode, curveNum;
    final byte[] key, data, iv, head, password, publicKey, privateKey;

    Request(ByteBuffer b) {
      cmd = b.getInt();
      keyNum = b.getInt();
      key = bytes(b);
      data = bytes(b);
      mode = b.getInt();
      iv = bytes(b);
      head = bytes(b);
      password = bytes(b);
      publicKey = bytes(b);
      curveNum = b.getInt();
      privateKey = bytes(b);
    }

    private static byte[] bytes(ByteBuffer b) {
      byte[] v = new byte[b.getInt()];
      b.get(v);
      return v;
    }
  }
}
