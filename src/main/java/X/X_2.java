/*
 * Carries one arbitrary value through Java serialization by writing it with IOUtil.writeObject and
 * reading it back with IOUtil.readObject, then replacing itself with that value through
 * readResolve. A read that fails drains what is left of the object's block before the original
 * exception is rethrown, so the enclosing stream is not left partway through the block.
 */
package X;

import com.sydatro.util.IOUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * I am a wrapper for values to be serialized via {@link IOUtil} inside an
 * {@link java.io.Externalizable} block. On deserialization I resolve back to
 * the wrapped value.
 */
public class X_2 implements Externalizable {

    /**
     * Fixed literal: readers compare it with the value recorded in the stream, so changing it
     * makes streams written earlier unreadable.
     */
    private static final long serialVersionUID = 6092403866909659365L;
    /**
     * The value goes through writeExternal and readExternal, not through default field
     * serialization.
     */
    private transient Object value; // transient so not serialized

    /**
     * Externalizable needs a public no-argument constructor; value stays null until readExternal
     * runs.
     */
    public X_2() {
    }

    /**
     * No copy is made; the reference itself is what writeExternal later writes.
     */
    public X_2(Object valueToWrap) {
        this.value = valueToWrap;
    }

    /**
     * Present the wrapped value to the client.
     */
    public Object readResolve() {
        // Deserialization hands back the wrapped value, so callers never see the holder itself.
        return value;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // RuntimeException is caught as well, so unchecked failures inside IOUtil.readObject also
        // drain the block before they propagate.
        try {
            value = IOUtil.readObject(in);
        } catch (IOException e) {
            // Each failure drains the rest of the block and then rethrows the original exception
            // unchanged.
            endBlockMode(in, e);
            throw e;
        } catch (ClassNotFoundException e) {
            endBlockMode(in, e);
            throw e;
        } catch (RuntimeException e) {
            endBlockMode(in, e);
            throw e;
        }

    }

    private void endBlockMode(ObjectInput in, Exception e) {
        /*
         * If reading our object is aborted, the remaining data of our block
         * is read and ignored, so the caller is not left inside it. Up to
         * 4000 bytes are skipped, or fewer if the stream ends first.
         */
        try {
            // Each readByte consumes one byte; the loop ends early only through the exception
            // caught below.
            for (int i = 0; i < 4000; i++)
                in.readByte(); // EOFException eventually

            // Reached only when 4000 bytes were read without reaching the end of the stream.
            System.out
                    .println("original exception may be masked by IllegalStateException from ObjectInputStream");
            e.printStackTrace(System.out);
        } catch (Exception e1) { // probably EOFException
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Must stay symmetric with IOUtil.readObject in readExternal.
        IOUtil.writeObject(out, value);
    }

}
