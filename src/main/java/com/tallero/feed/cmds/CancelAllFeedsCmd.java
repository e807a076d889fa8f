/*
 * A stateless command: readExternal and writeExternal do nothing, so its externalized body is
 * empty and a command read back holds the same content as a freshly constructed one.
 */
package com.tallero.feed.cmds;

import com.sydatro.client.AbstractCommand;
import com.sydatro.util.SerialVersionHelper;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CancelAllFeedsCmd
    extends AbstractCommand
    implements Externalizable
{
    private static final long serialVersionUID = SerialVersionHelper.getUID(CancelAllFeedsCmd.class);


    /**
     * Public no-arg constructor needed by Externalizable to create the instance before
     * readExternal runs.
     */
    public CancelAllFeedsCmd()
    {
    }


    public String toShortString()
    {
        return "CancelAllFeedsCmd";
    }


    public void readExternal(ObjectInput in)
        throws IOException, ClassNotFoundException
    {
    }


    public void writeExternal(ObjectOutput out)
        throws IOException
    {
    }
}
