/*
 * Carries a request to change an existing post-trade instruction, named by its primary key rather
 * than the full object, together with a delta describing the change. Both parts are checked for
 * null in the constructor and are only read back through getters afterward.
 */
package com.tallero.pti.cmds;

import com.tallero.pti.PostTradeInstructionDelta;
import com.tallero.pti.PostTradeInstructionPK;
import com.sydatro.client.AbstractCommand;
import com.sydatro.util.SerialVersionHelper;

public class UpdatePostTradeInstructionCmd extends AbstractCommand {
    private static final long serialVersionUID = SerialVersionHelper.getUID(UpdatePostTradeInstructionCmd.class);

    private PostTradeInstructionPK _postTradeInstruction = null;
    private PostTradeInstructionDelta _delta = null;

    /**
     * Throws IllegalArgumentException if either the key or the delta is null, so the command
     * cannot be built with only one of them.
     */
    public UpdatePostTradeInstructionCmd(PostTradeInstructionPK postTradeInstructionPK,
        PostTradeInstructionDelta delta) {
        if (postTradeInstructionPK == null || delta == null) {
            throw new IllegalArgumentException("PostTradeInstruction PK "
                + "and PostTradeInstructionDelta object are both required");
        }
        _postTradeInstruction = postTradeInstructionPK;
        _delta = delta;
    }

    /**
     * Despite its name, this returns the primary key, not the instruction itself.
     */
    public PostTradeInstructionPK getPostTradeInstruction() {
        return _postTradeInstruction;
    }

    public PostTradeInstructionDelta getDelta() {
        return _delta;
    }
}
