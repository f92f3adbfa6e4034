/*
 * Tracks the remote-access state of a device: whether service connections are allowed, whether it
 * is connected, whether a client-side certificate exists, and whether a check-in succeeded. The
 * allow, disallow, GetState and CheckIn requests are built through CommandFactory and sent via
 * _director. State arrives as variables through onDataToUI, which updates the flags and notifies
 * the one registered listener. getUpdatedInfo asks for fresh state after the base refresh, and
 * command results are parsed by the sending command's own parser.
 */
package com.galdetix.director.device;

import com.galdetix.agent.remoteaccessagent.RemoteAccessAgentCommand;
import com.galdetix.agent.remoteaccessagent.RemoteAccessAgentInvoker;
import com.galdetix.bus.BusProvider;
import com.galdetix.director.command.Command;
import com.galdetix.director.command.CommandFactory;
import com.galdetix.director.command.SendToDeviceCommand;
import com.galdetix.director.data.Variable;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class RemoteAccessAgent extends DirectorDevice implements RemoteAccessAgentInvoker {
    private boolean mIsRemoteAccessAllowed;
    private boolean mIsConnected;
    private boolean mClientSideCertExists;
    private int mCommandResult;
    /**
     * Kept apart from getId(); only setDeviceId changes it, and the commands here address the
     * device by getId().
     */
    private int mDeviceId;
    private RemoteAccessAgentListener mRemoteAccessAgentListener;
    private boolean mIsCheckInSuccessful;

    public RemoteAccessAgent() {
        mIsRemoteAccessAllowed = false;
        mIsConnected = false;
        mClientSideCertExists = false;
        mIsCheckInSuccessful = false;
    }

    public void setRemoteAccessAgentListener(RemoteAccessAgentListener listener) {
        mRemoteAccessAgentListener = listener;
    }

    @Override
    public void getUpdatedInfo() {
        super.getUpdatedInfo();
        sendGetStateCommand();
    }

    @Override
    public void onDataToUI(Variable inVariable, boolean isUpdateDevice) {
        // Each flag is updated only when its tag is present, so a partial update keeps the earlier
        // values of the others.
        HashMap<String, String> variableContents = inVariable.getXmlTagsAndValues();

        String allowServiceConnection = variableContents.get("ServiceConnectionsAllowed");
        String status = variableContents.get("Status");
        String clientSideCertExists = variableContents.get("ClientSideCertExists");

        if (allowServiceConnection != null) {
            mIsRemoteAccessAllowed = "true".equalsIgnoreCase(allowServiceConnection);
        }

        if (clientSideCertExists != null) {
            mClientSideCertExists = "true".equalsIgnoreCase(clientSideCertExists);
        }

        // Status strings other than the three matched leave the connection flag as it was; "Check
        // in successful" also counts as connected and posts CheckInSuccessfulEvent on the bus.
        if (status != null) {
            if ("Connected".equalsIgnoreCase(status)) {
                mIsConnected = true;
            } else if ("Disconnected".equalsIgnoreCase(status)) {
                mIsConnected = false;
            } else if ("Check in successful".equalsIgnoreCase(status)) {
                mIsCheckInSuccessful = true;
                mIsConnected = true;
                BusProvider.getBus().post(new CheckInSuccessfulEvent());
            }
        }

        // Disallowed access overrides the status, e.g. ServiceConnectionsAllowed=false with
        // Status=Connected in one update leaves isConnected false.
        if (!mIsRemoteAccessAllowed) {
            mIsConnected = false;
        }

        // The listener is called after every variable, whether or not any flag changed.
        if (null != mRemoteAccessAgentListener) {
            mRemoteAccessAgentListener.onRemoteAccessChanged(this);
        }


    }

    @Override
    public void onDeviceCommandResult(XmlPullParser inReturnValuesParser, Command inCommandThatSentTheRequest) {
        super.onDeviceCommandResult(inReturnValuesParser, inCommandThatSentTheRequest);

        // Any failure in the command's parser is swallowed, so a malformed result does not reach
        // the caller.
        try {
            inCommandThatSentTheRequest.getParser().parse(inReturnValuesParser);

        } catch (Exception e) {
            // Ignore it
        }
    }

    /**
     * Synchronous and expecting a response of type 12, the same settings as the disallow and
     * CheckIn requests; the agent itself is attached as "device" metadata.
     */
    public void sendAllowServiceConnectionCommand() {
        SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();

        command.setCommand("AllowServiceConnections");
        command.setDeviceOrRoomID(getId());
        command.setAsync(false);
        command.setExpectsResponse(true);
        command.setResponseType(12);
        command.addMetaData("device", this);

        _director.sendCommand(command);
    }

    public void sendDisallowServiceConnectionCommand() {
        SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();

        command.setCommand("DisallowServiceConnections");
        command.setDeviceOrRoomID(getId());
        command.setAsync(false);
        command.setExpectsResponse(true);
        command.setResponseType(12);
        command.addMetaData("device", this);

        _director.sendCommand(command);
    }

    /**
     * Unlike the other three requests here, GetState is sent asynchronously with no response
     * expected.
     */
    public void sendGetStateCommand() {
        SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();

        command.setCommand("GetState");
        command.setDeviceOrRoomID(getId());
        command.setAsync(true);
        command.setExpectsResponse(false);
        command.addMetaData("device", this);

        _director.sendCommand(command);
    }

    public void checkIn() {
        SendToDeviceCommand command = CommandFactory.SendToDeviceProvider.get();

        command.setCommand("CheckIn");
        command.setDeviceOrRoomID(getId());
        command.setAsync(false);
        command.setExpectsResponse(true);
        command.setResponseType(12);
        command.addMetaData("device", this);

        _director.sendCommand(command);
    }

    public boolean isRemoteAccessAllowed() {
        return mIsRemoteAccessAllowed;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public boolean getClientSideCertExists() {
        return mClientSideCertExists;
    }

    public int getCommandResult() {
        return mCommandResult;
    }

    public boolean isCheckInSuccessful() {
        return mIsCheckInSuccessful;
    }

    /**
     * Only stored; within this class the getter is the only reader.
     */
    public void setCommandResult(int commandResult) {
        mCommandResult = commandResult;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(int deviceId) {
        mDeviceId = deviceId;
    }

    /**
     * Carries no data, so subscribers must query the agent for details after a successful
     * check-in.
     */
    public static class CheckInSuccessfulEvent {

    }

    public static interface RemoteAccessAgentListener {
        public void onRemoteAccessChanged(RemoteAccessAgent remoteAccessAgent);
    }

    /**
     * Runs the command at once on the calling thread.
     */
    @Override
    public void execute(RemoteAccessAgentCommand command) {
        command.execute();
    }

}
