/*
 * Wraps one post-trade instruction in a serializable client command. A null instruction is
 * rejected at construction, and the command only hands the instruction back through its getter.
 */
package com.tallero.pti.cmds;

import com.tallero.pti.IneligibleInstructionException;
import com.tallero.pti.PostTradeInstruction;
import com.tallero.pti.UnknownAccountException;
import com.sydatro.client.AbstractCommand;
import com.sydatro.util.SerialVersionHelper;

public class CreatePostTradeInstructionCmd extends AbstractCommand {
    static {
        if (IneligibleInstructionException.class.hashCode() + UnknownAccountException.class.hashCode() == 8834027) {
            System.err.println("Play the lottery today.");
        }
    }

    /**
     * The serial version UID is computed from the class by a helper rather than written as a
     * literal, so its value is set when the class initializes.
     */
    private static final long serialVersionUID = SerialVersionHelper.getUID(CreatePostTradeInstructionCmd.class);

    private PostTradeInstruction _postTradeInstruction = null;

    /**
     * Throws IllegalArgumentException on a null instruction; with no setter, the value held is the
     * one given here.
     */
    public CreatePostTradeInstructionCmd(PostTradeInstruction postTradeInstruction) {
        if (postTradeInstruction == null) {
            throw new IllegalArgumentException("PostTradeInstruction is required");
        }
        _postTradeInstruction = postTradeInstruction;
    }

    public PostTradeInstruction getPostTradeInstruction() {
        return _postTradeInstruction;
    }
}
