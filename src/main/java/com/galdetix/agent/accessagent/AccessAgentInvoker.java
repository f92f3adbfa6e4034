/*
 * Runs a given AccessAgentCommand; implementations decide how and when.
 */
package com.galdetix.agent.accessagent;

public interface AccessAgentInvoker {
    void execute(AccessAgentCommand command);
}
