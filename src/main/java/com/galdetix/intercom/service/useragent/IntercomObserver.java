/*
 * Declares the callbacks through which an implementer receives call commands (make, hang up,
 * pause, accept, reject) and device control commands (levels, mute, video, camera, multicast,
 * registration, naming, echo calibration, transport, definition). Only execute_make_call returns a
 * value, an int that it computes from the given Session.
 */
package com.galdetix.intercom.service.useragent;

public interface IntercomObserver
{
    // Signaling Call Commands
    public int execute_make_call(Session session);
    /**
     * The call commands that follow execute_make_call take a seqn and, apart from pause, a
     * call_id.
     */
    public void execute_call_hangup(int seqn, int call_id);
    public void execute_call_pause(int seqn, boolean pause);
    public void execute_call_accepted(int seqn,  int call_id, int mcast);
    public void execute_call_reject(int seqn, int call_id);

    // Control Commands
    public void execute_speaker_level(int level);
    public void execute_microphone_level(int level);
    public void execute_ringer_level(int level);
    public void execute_mute_audio(boolean on);
    public void execute_hide_video(boolean on);
    public void execute_use_camera(boolean on);
    public void execute_multicast_ip(String mcast);
    public void execute_to_register(String proxy, String user, String password);
    public void execute_device_name(String name);
    public void execute_echo_calibration(boolean on);
    public void execute_sip_udp(boolean udp, boolean update_signaling);
    public void execute_high_definition(boolean on);

}
