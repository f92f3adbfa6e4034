/*
 * Runs a given RemoteAccessAgentCommand; implementations decide how and when.
 */
package com.galdetix.agent.remoteaccessagent;

public interface RemoteAccessAgentInvoker {
    void execute(RemoteAccessAgentCommand command);
}
