// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
package org.linphone.core;

import java.nio.ByteBuffer;

public interface LinphoneCoreListener {
    void authInfoRequested(LinphoneCore lc, String realm, String username, String domain);
    void callEncryptionChanged(LinphoneCore lc, LinphoneCall call, boolean encrypted, String authenticationToken);
    void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
    void callStatsUpdated(LinphoneCore lc, LinphoneCall call, LinphoneCallStats stats);
    void configuringStatus(LinphoneCore lc, LinphoneCore.RemoteProvisioningState state, String message);
    void displayMessage(LinphoneCore lc, String message);
    void displayStatus(LinphoneCore lc, String message);
    void displayWarning(LinphoneCore lc, String message);
    void dtmfReceived(LinphoneCore lc, LinphoneCall call, int dtmf);
    void ecCalibrationStatus(LinphoneCore lc, LinphoneCore.EcCalibratorStatus status, int delayMs, Object data);
    void fileTransferProgressIndication(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, int progress);
    void fileTransferRecv(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, byte[] buffer, int size);
    int fileTransferSend(LinphoneCore lc, LinphoneChatMessage message, LinphoneContent content, ByteBuffer buffer, int size);
    void globalState(LinphoneCore lc, LinphoneCore.GlobalState state, String message);
    void infoReceived(LinphoneCore lc, LinphoneCall call, LinphoneInfoMessage info);
    void isComposingReceived(LinphoneCore lc, LinphoneChatRoom room);
    void messageReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneChatMessage message);
    void newSubscriptionRequest(LinphoneCore lc, LinphoneFriend friend, String url);
    void notifyPresenceReceived(LinphoneCore lc, LinphoneFriend friend);
    void notifyReceived(LinphoneCore lc, LinphoneCall call, LinphoneAddress from, byte[] event);
    void notifyReceived(LinphoneCore lc, LinphoneEvent event, String eventName, LinphoneContent content);
    void publishStateChanged(LinphoneCore lc, LinphoneEvent event, PublishState state);
    void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message);
    void show(LinphoneCore lc);
    void subscriptionStateChanged(LinphoneCore lc, LinphoneEvent event, SubscriptionState state);
    void textReceived(LinphoneCore lc, LinphoneChatRoom room, LinphoneAddress from, String message);
    void transferState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state);
    void uploadProgressIndication(LinphoneCore lc, int offset, int total);
    void uploadStateChanged(LinphoneCore lc, LinphoneCore.LogCollectionUploadState state, String info);
}
