/*
 * Builds and parses one-line intercom text messages of the form "0<type><4 hex digit sequence>
 * [error] <name> params...", ended by CRLF when built. Outgoing messages are built with a
 * constructor plus add_param calls, then rendered by toString or toPrint through form. Incoming
 * text goes through parse, which tokenizes with split_mib, reads the type and sequence from the
 * first token, and returns null when the type or name is not in the static whitelists. The static
 * seq_num counter is shared by every instance and is read the first time an instance without a
 * sequence number is rendered.
 */
package com.galdetix.intercom.service.signaling;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// IntercomMib is a wrapper for an intercom api mib / macro
public class IntercomMib {
    // c4 intercom mib types
    public static final String resp_typ = "r"; // response
    public static final String get_typ = "g"; // get
    public static final String set_typ = "s"; // set
    public static final String trap_typ = "t"; // trap
    public static final String invoke_typ = "i"; // invoke
    public static final String bin_typ = "b"; // bin
    public static final String unk_typ = "u"; // unknown
    /**
     * Allowed type letters; unk_typ is left out, so "u" messages are neither formed nor accepted
     * by parse.
     */
    public static final ArrayList<String> c4_mib_type = new ArrayList<String>();

    static {
        c4_mib_type.add(resp_typ);
        c4_mib_type.add(get_typ);
        c4_mib_type.add(invoke_typ);
        c4_mib_type.add(set_typ);
        c4_mib_type.add(trap_typ);
        c4_mib_type.add(bin_typ);
    }

    // c4 intercom mibs
    public static final String err_mib = "c4.ic.err";
    public static final String ping_mib = "c4.ic.ping";
    public static final String ready_mib = "c4.ic.ready";
    public static final String dev_name_mib = "c4.ic.devname";
    public static final String sip_proxy_mib = "c4.ic.sipproxy";
    public static final String session_mib = "c4.ic.sip.session";
    public static final String sip_invite_mib = "c4.ic.sip.invite";
    public static final String sip_call_mib = "c4.ic.sip.call";
    public static final String sip_fork_mib = "c4.ic.sip.fork";
    public static final String sip_monitor_mib = "c4.ic.sip.monitor";
    public static final String sip_accept_mib = "c4.ic.sip.accept";
    public static final String sip_hangup_mib = "c4.ic.sip.hangup";
    public static final String sip_reject_mib = "c4.ic.sip.reject";
    public static final String sip_hold_mib = "c4.ic.sip.hold";
    public static final String sip_resume_mib = "c4.ic.sip.resume";
    public static final String ringer_gain_mib = "c4.ic.rngrgain";
    public static final String speaker_gain_mib = "c4.ic.spkrgain";
    public static final String microphone_gain_mib = "c4.ic.micrgain";
    public static final String use_camera_mib = "c4.ic.usecamera";
    public static final String kill_camera_mib = "c4.ic.killcamera";
    public static final String mute_audio_mib = "c4.ic.muteaudio";
    public static final String hide_ui_mib = "c4.ic.hideui";
    public static final String echo_cal_mib = "c4.ic.echocalibration";
    public static final String high_def_mib = "c4.ic.highdefinition";
    public static final String sip_udp_mib = "c4.ic.sip.udp";
    public static final String sip_multicast_mib = "c4.ic.sip.multicast";

    public static final int regular_call = 0; // call peer
    public static final int broadcast_call = 1; // call broadcast
    public static final int monitor_call = 2; // call monitor / camera
    public static final int forking_call = 3; // call fork
    public static final int lobby_call = 4; // call lobby
    public static final int external_call = 5; // call external number
    private static final String ESCAPE = "\\";
    private static final String QUOTE = "\"";
    private static final String CRLF = "\r\n";
    private static final String SP = " ";
    private static final String DEF_ERRN = "";
    /**
     * Marks an instance whose sequence number has not been assigned yet; get_formatted_seq_num
     * replaces it on first rendering.
     */
    private static final Integer DEF_SEQN = Integer.valueOf(-1);
    private static final Integer MAX_SEQN = Integer.valueOf(65535);
    /**
     * Shared counter behind automatic sequence numbers; assigned values run 1 to 65535 and then
     * wrap.
     */
    public static int seq_num = 0;
    private String mib_type_ = unk_typ;
    private Integer mib_seqn_ = DEF_SEQN;
    private String mib_ = ping_mib;
    private String mib_error_ = DEF_ERRN;
    /**
     * Parameters already rendered as text, appended in insertion order after the name, separated
     * by single spaces.
     */
    ArrayList<String> params_;

    /**
     * Keeps the given sequence number, so rendering reuses it instead of drawing from seq_num;
     * parse builds instances this way.
     */
    public IntercomMib(String type, Integer sNum, String mib) {
        mib_type_ = type;
        mib_seqn_ = sNum;
        mib_ = mib;
        params_ = new ArrayList<String>();
    }

    /**
     * Leaves the sequence at DEF_SEQN so the first toString or toPrint assigns the next shared
     * number.
     */
    public IntercomMib(String type, String mib) {
        mib_type_ = type;
        mib_seqn_ = DEF_SEQN;
        mib_ = mib;
        params_ = new ArrayList<String>();
    }

    public static String add_quotes(final String param) {
        return QUOTE + param + QUOTE;
    }

    /**
     * Produces "0g000b c4.ic.ping" for a get with sequence 11, "0t000b sa c4.ic.ping" for a trap,
     * and "0r000b 000 c4.ic.ping" for a response without an error, then appends params and CRLF.
     * An unknown type or name gives an empty string with no CRLF.
     */
    private String form(String type, String mib, ArrayList<String> params) {
        String mib_out = "";
        if (is_c4mib_type(type) && is_c4mib(mib)) {
            String num = get_formatted_seq_num();
            if (mib_type_.equals(trap_typ)) {
                StringBuilder str = new StringBuilder();
                str.append(get_formatted_type(type)).append(num).append(SP).append("sa");
                mib_out = str.append(SP).append(mib).toString();
            } else if (mib_type_.equals(resp_typ)) {
                // Only when mib_error_ no longer refers to the DEF_ERRN instance is it written in
                // the error slot; otherwise the literal 000 fills it.
                if (mib_error_ != DEF_ERRN) {
                    StringBuilder str = new StringBuilder();
                    str.append(get_formatted_type(type)).append(num).append(SP);
                    mib_out = str.append(mib_error_).append(SP).append(mib).toString();
                } else {
                    StringBuilder str = new StringBuilder();
                    str.append(get_formatted_type(type)).append(num).append(SP).append("000");
                    mib_out = str.append(SP).append(mib).toString();
                }
            } else {
                mib_out = get_formatted_type(type) + num + SP + mib;
            }
            for (String p : params) {
                mib_out = mib_out + SP + p;
            }
            mib_out = mib_out + CRLF;
        }
        return mib_out;
    }

    /**
     * Has a side effect: the first call on an unnumbered instance advances the shared counter and
     * stores the result, so later toString or toPrint calls repeat the same number. For example,
     * with seq_num at 10 the instance gets 11 and renders "000b".
     */
    private String get_formatted_seq_num() {
        String res = "";
        // Resetting before the increment means 65535 is followed by 1, keeping every value within
        // four hex digits.
        if (seq_num >= MAX_SEQN) {
            seq_num = 0;
        }
        if (mib_seqn_.equals(DEF_SEQN)) {
            ++seq_num;
            mib_seqn_ = seq_num;
        }
        res = String.format("%04x", mib_seqn_);
        return res;
    }

    /**
     * Prefixes the type letter with "0", giving the two-character type field such as "0r";
     * unlisted types become "0u".
     */
    private String get_formatted_type(String type) {
        String type_out = "";
        if (is_c4mib_type(type)) {
            type_out = "0" + type;
        } else {
            type_out = "0u";
        }
        return type_out;
    }

    public static boolean is_c4mib(String value) {
        for (String x : c4_mibs) {
            if (x.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean is_c4mib_type(String type) {
        for (String x : c4_mib_type) {
            if (x.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static boolean is_ipaddr(String ipaddr) {

        String[] parts = ipaddr.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String s : parts) {
            int i = 0;
            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return false;
            }
            if ((i < 0) || (i > 255)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Traces "0r000b 000 c4.ic.ping 01" as type "r", sequence 11, error "000", name "c4.ic.ping"
     * and params ["01"]. Non-response messages have no error token, so the name is tokens[1].
     */
    public static IntercomMib parse(String mib) {
        String[] tokens = split_mib(mib);

        // valid mib, has type, seq and mib name
        if (tokens.length >= 2) {
            // get type
            String type = parse_to_mib_type(tokens[0]);
            // get response, if type is response there will be an error code
            boolean is_response = type.equals(resp_typ);
            // index tracks the last consumed token; it moves past the error token only for
            // responses.
            int index = 0;
            // get seq num
            String seq_num = tokens[index].substring(2);
            String error = DEF_ERRN;
            if (is_response) {
                error = tokens[++index];
            }
            // Returns null when no token remains for the name, such as a response carrying only
            // its type and error.
            if (index + 1 >= tokens.length) {
                return null;
            }
            String name = tokens[++index];
            if (is_c4mib_type(type) && is_c4mib(name)) {
                int sNum = Integer.parseInt(seq_num, 16);// hex to int
                IntercomMib mibm = new IntercomMib(type, sNum, name);
                // gather extra params
                for (++index; index < tokens.length; ++index) {
                    mibm.add_param(tokens[index]);
                }
                if (is_response) {
                    mibm.set_error(error);
                }
                return mibm;
            }
        }
        return null;
    }

    /**
     * Returns the type letter when the text starts with "0" plus a listed letter, e.g. "0s0001"
     * gives "s"; otherwise the input comes back unchanged and later fails is_c4mib_type.
     */
    public static String parse_to_mib_type(String mType) {
        String type = mType;
        Pattern pat = Pattern.compile("^0([r,g,i,s,t,b])"); // type ie; "0r"
        Matcher mat = pat.matcher(mType);
        if (mat.find()) {
            type = mat.group(mat.groupCount());
        }
        return type;
    }

    /**
     * Splits on whitespace but keeps a double-quoted run as one token, then removes every quote
     * and backslash. For example, 0s0001 c4.ic.devname "front door" yields three tokens, the last
     * being front door.
     */
    public static String[] split_mib(String str) {
        // split string on spaces unless theres a quote infront of the space in str
        ArrayList<String> temp = new ArrayList<String>();
        String[] parsed;
        // A token either starts with a non-quote character and runs to the next whitespace, or
        // starts with a quote and lazily ends at the next quote; trailing whitespace is consumed
        // with each match.
        Pattern pat = Pattern.compile("([^\"]\\S*|\".+?\")\\s*");
        Matcher mat = pat.matcher(str);
        while (mat.find()) {
            temp.add(mat.group(1));
        }
        parsed = new String[temp.size()];
        for (int i = 0; i < parsed.length; ++i) {
            // strip quotes and escapes from string
            parsed[i] = strip_escapes(strip_quotes(temp.get(i)));
        }
        return parsed;
    }

    private static String strip_escapes(String str) {
        return str.replace(ESCAPE, "");
    }

    private static String strip_quotes(String str) {
        return str.replace(QUOTE, "");
    }

    /**
     * Booleans are sent as the two-digit hex values 01 and 00.
     */
    public void add_param(boolean b) {
        String param;
        if (b) {
            param = "01";
        } else {
            param = "00";
        }
        params_.add(param);
    }

    public void add_param(String param) {
        params_.add(param);
    }

    public void add_param(int i) {
        add_param(i, 2);
    }

    /**
     * The width is a minimum count of hex digits, not bytes: 10 with 4 gives "000a", 300 with 2
     * gives "12c", and a negative value prints as its two's complement, so -1 gives "ffffffff".
     * Widths other than 2, 4 or 8 fall back to four digits.
     */
    public void add_param(int i, int bytes) {
        String param;
        switch (bytes) {
            case 2:
                param = String.format("%02x", i);
                break;
            case 4:
                param = String.format("%04x", i);
                break;
            case 8:
                param = String.format("%08x", i);
                break;
            default:
                param = String.format("%04x", i);
                break;
        }
        params_.add(param);
    }

    public void add_quoted_param(String param) {
        add_param(IntercomMib.add_quotes(param));
    }

    public String get_error() {
        return mib_error_;
    }

    public String get_mib() {
        return mib_;
    }

    /**
     * Returns a new list, so callers can change it without altering this message's parameters.
     */
    public ArrayList<String> get_params() {
        ArrayList<String> copy = new ArrayList<String>();
        for (String p : params_) {
            copy.add(p);
        }
        return copy;
    }

    public Integer get_seqn() {
        return mib_seqn_;
    }

    public String get_type() {
        return mib_type_;
    }

    public boolean is_equal_mib(String mib) {
        return mib_type_.equals(mib);
    }

    public void set_error(String error) {
        mib_error_ = error;
    }

    /**
     * Same text as toString without the trailing CRLF; because both go through form, whichever is
     * called first fixes the sequence number.
     */
    public String toPrint() {
        String p = form(mib_type_, mib_, params_);
        return p.replace(CRLF, "");
    }

    @Override
    public String toString() {
        return form(mib_type_, mib_, params_);
    }

    static public final ArrayList<String> c4_mibs;
    static {
        c4_mibs = new ArrayList<String>();
        c4_mibs.add(err_mib);
        c4_mibs.add(ping_mib);
        c4_mibs.add(ready_mib);
        c4_mibs.add(dev_name_mib);
        c4_mibs.add(sip_proxy_mib);
        c4_mibs.add(session_mib);
        c4_mibs.add(sip_invite_mib);
        c4_mibs.add(sip_call_mib);
        c4_mibs.add(sip_fork_mib);
        c4_mibs.add(sip_monitor_mib);
        c4_mibs.add(sip_accept_mib);
        c4_mibs.add(sip_hangup_mib);
        c4_mibs.add(sip_reject_mib);
        c4_mibs.add(sip_hold_mib);
        c4_mibs.add(sip_resume_mib);
        c4_mibs.add(ringer_gain_mib);
        c4_mibs.add(speaker_gain_mib);
        c4_mibs.add(microphone_gain_mib);
        c4_mibs.add(use_camera_mib);
        c4_mibs.add(kill_camera_mib);
        c4_mibs.add(mute_audio_mib);
        c4_mibs.add(hide_ui_mib);
        c4_mibs.add(echo_cal_mib);
        c4_mibs.add(high_def_mib);
        c4_mibs.add(sip_udp_mib);
        c4_mibs.add(sip_multicast_mib);
    }
}
