/*
 * A single action with no arguments, run by a remote access agent invoker.
 */
package com.galdetix.agent.remoteaccessagent;

public interface RemoteAccessAgentCommand
{
    void execute();
}
