/*
 * Gives a shared agent field to commands that play three roles at once: the action run by
 * execute(), the keypad's result receiver and the agent's verification listener.
 */
package com.galdetix.commonui.accessagent;

import com.galdetix.agent.accessagent.AccessAgentCommand;
import com.galdetix.commonui.dialog.KeypadDialogBase;
import com.galdetix.director.device.AccessAgent;

/**
 * Command gated by the project's access agent: subclasses run their action directly, or show the
 * keypad (as its IKeypadResult) and act once the agent grants or refuses the code. mAgent is null
 * when the project has no access agent.
 */
public abstract class BaseAccessAgentCommand implements AccessAgentCommand, KeypadDialogBase.IKeypadResult,
        AccessAgent.AccessAgentListener {
    /**
     * May be null, so subclasses check it before reading lock flags.
     */
    protected AccessAgent mAgent;

    public BaseAccessAgentCommand(AccessAgent agent) {
        mAgent = agent;
    }
}
