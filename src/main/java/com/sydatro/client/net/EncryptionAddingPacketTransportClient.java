/*
 * Wraps another PacketTransport so that every packet sent is encrypted and every packet received
 * is decrypted, while all other calls pass straight to the wrapped transport. start must run
 * before send or receive, because the ciphers stay null until it finishes. start does a
 * Diffie-Hellman exchange in a fixed order: it receives the server's public key, builds a key pair
 * from that key's parameters, sends the client's public key back, then derives one DES key that
 * feeds both ciphers.
 */
package com.sydatro.client.net;

import com.sydatro.log.LoggingContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Adds encryption.
 */
public class EncryptionAddingPacketTransportClient implements PacketTransport {
    protected final LoggingContext log=LoggingContext.Factory.create(getClass(), this);
    
    /**
     * Transport that carries the traffic; this class only changes the payloads passing through it.
     */
    private final PacketTransport _nextHop;
    /**
     * Assigned only by start; toString reads a null value here as negotiation still in progress.
     */
    private Cipher _encryptingCipher;
    private Cipher _decryptingCipher;
    
    public EncryptionAddingPacketTransportClient(PacketTransport nextHop) {
        _nextHop=nextHop;
        log.debugCall("<init>");
    }
    
    public void start() throws IOException {
        log.debugCall("start");
        _nextHop.start();
        try {
            final KeyPairGenerator kpgen=KeyPairGenerator.getInstance("DiffieHellman");
            final KeyAgreement keyAgreement=KeyAgreement.getInstance("DiffieHellman");
            final KeyFactory kfac=KeyFactory.getInstance("DiffieHellman");
            
            log.debug("start: waiting for server public key");
            // The first packet after starting must be the server's X.509-encoded public key;
            // passing null means no incoming stats are recorded for it.
            ByteBuffer serverKeyBB=_nextHop.receive(null);
            byte[] serverKeyEnc=new byte[serverKeyBB.remaining()];
            serverKeyBB.get(serverKeyEnc);
            log.debug("start: got server public key, "+serverKeyEnc.length+" bytes");

            X509EncodedKeySpec x509KeySpec=new X509EncodedKeySpec(serverKeyEnc);
            PublicKey serverPublicKey=kfac.generatePublic(x509KeySpec);
            log.debug("start: generating key pair");
            // The client's key pair must use the server's group parameters, or doPhase below
            // cannot combine the two keys.
            kpgen.initialize(((DHPublicKey)serverPublicKey).getParams());
            KeyPair kp=kpgen.generateKeyPair();
            keyAgreement.init(kp.getPrivate());
            byte[] key=kp.getPublic().getEncoded();
            log.debug("start: sending public key to server, "+key.length+" bytes");
            _nextHop.send(ByteBuffer.wrap(key).order(ByteOrder.LITTLE_ENDIAN));

            // True marks this as the final phase, since two parties need only one phase.
            keyAgreement.doPhase(serverPublicKey, true);
            SecretKey myKey=keyAgreement.generateSecret("DES");
            
            // Encryption and decryption use separate cipher objects because one Cipher holds a
            // single mode and its own state.
            _encryptingCipher=Cipher.getInstance("DES/ECB/PKCS5Padding");
            _encryptingCipher.init(Cipher.ENCRYPT_MODE, myKey);
            _decryptingCipher=Cipher.getInstance("DES/ECB/PKCS5Padding");
            _decryptingCipher.init(Cipher.DECRYPT_MODE, myKey);
        } catch (GeneralSecurityException e) {
            log.warn("start: failed to negotiate encryption keys: "+e);
            log.debug("start: failed to negotiate encryption keys",e);
            // Only the message is passed on; the cause is kept in the debug log alone.
            throw new IOException("failed to negotiate encryption keys");
        }
    }

    public TransportFeatures getFeatures() {
        return _nextHop.getFeatures();
    }

    @Override
    public boolean isSecure() {
        // Single DES over an unauthenticated key exchange does not make the link secure.
        return _nextHop.isSecure();
    }

    @Override
    public boolean isSlowLinkDetectionAvailable() {
        return _nextHop.isSlowLinkDetectionAvailable();
    }

    @Override
    public void setSlowLinkThreshold(int slowLinkThresholdMillis) {
        _nextHop.setSlowLinkThreshold(slowLinkThresholdMillis);
    }

    @Override
    public boolean isSlowLinkDetected() {
        return _nextHop.isSlowLinkDetected();
    }

    @Override
    public void addSlowLinkListener(final SlowLinkListener listener) {
        // The adapter swaps in this object as the source, so listeners see the encrypting layer
        // rather than the inner transport.
        _nextHop.addSlowLinkListener(new SlowLinkListener() {
            public void packetTransportSlowLinkStatusChanged(PacketTransport source, boolean slow) {
                listener.packetTransportSlowLinkStatusChanged(EncryptionAddingPacketTransportClient.this,slow);
            }
        });
    }

    @Override
    public boolean isClosed() {
        return _nextHop.isClosed();
    }

    @Override
    public void close() {
        _nextHop.close();
    }

    @Override
    public ByteBuffer receive(com.sydatro.client.net.IncomingStatsCollector ISC) throws IOException {
        log.debug("receive: blocking for input");
        ByteBuffer in=_nextHop.receive(ISC);
        if (log.isDebugEnabled())
            log.debug("receive: got "+in+" to be decrypted");
        final int length=in.remaining();
        // getOutputSize gives an upper bound, so the flip below trims the limit to the real
        // plaintext length; the byte order is copied from the input.
        final ByteBuffer out=ByteBuffer.allocate(_decryptingCipher.getOutputSize(length)).order(in.order());
        try {
            _decryptingCipher.doFinal(in, out);
            out.flip();
        } catch (GeneralSecurityException e) {
            log.debug("receive: rethrowing",e);
            throw new IOException("receive error: "+e);
        }
        // Reports the decrypted size, which is smaller than the ciphertext size because padding is
        // removed.
        if (ISC!=null)
            ISC.incomingPacketDecrypted(out.remaining());
        if (log.isDebugEnabled())
            log.debug("receive: returning "+out);
        return out;
    }

    @Override
    public void send(ByteBuffer buffer) throws IOException {
        log.debugCall("send",buffer);
        final int length=buffer.remaining();
        final int olength=_encryptingCipher.getOutputSize(length);
        // Ten bytes are left unwritten ahead of the ciphertext. For example, 5 bytes of plaintext
        // pad to one 8-byte block, so out has capacity 18 and the ciphertext fills positions 10 to
        // 17.
        final int bufferOffset=10;
        final ByteBuffer out=ByteBuffer.allocate(bufferOffset + olength).order(buffer.order());
        out.position(bufferOffset);
        try {
            _encryptingCipher.doFinal(buffer, out);
            // flip sets the limit to the end of the ciphertext and the position to 0, so the
            // position is moved back past the reserved bytes and only ciphertext is sent.
            out.flip();
            out.position(bufferOffset);
        } catch (GeneralSecurityException e) {
            log.debug("send: rethrowing",e);
            throw new IOException("send error: "+e);
        }
        if (log.isDebugEnabled())
            log.debug("send: sending "+out);
        _nextHop.send(out);
    }

    public String toString() {
        // Shows the wrapped transport followed by the cipher algorithm, or CRYPT-NEGOT before
        // start has built the ciphers.
        String cipherName=_encryptingCipher==null?"CRYPT-NEGOT":_encryptingCipher.getAlgorithm();
        return _nextHop+" + "+cipherName;
    }
}
