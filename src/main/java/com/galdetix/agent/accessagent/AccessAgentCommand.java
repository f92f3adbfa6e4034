/*
 * A single action with no arguments, run by an access agent invoker.
 */
package com.galdetix.agent.accessagent;

public interface AccessAgentCommand
{
    void execute();
}
