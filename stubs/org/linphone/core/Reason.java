// Stand-in for the linphone SIP library (org.linphone), written for this project from its calls: not a SIP stack.
// Each reason carries the SIP status code and phrase a call failing for it reports.
package org.linphone.core;

public enum Reason {
    None(0, null), NoResponse(408, "Request Timeout"), BadCredentials(401, "Unauthorized"),
    Declined(603, "Decline"), NotFound(404, "Not Found"), NotAnswered(480, "Temporarily Unavailable"),
    Busy(486, "Busy Here"), Media(415, "Unsupported Media Type"), IOError(503, "Service Unavailable"),
    DoNotDisturb(600, "Busy Everywhere"), Unauthorized(401, "Unauthorized"), NotAcceptable(488, "Not Acceptable Here"),
    NoMatch(481, "Call/Transaction Does Not Exist"), MovedPermanently(301, "Moved Permanently"), Gone(410, "Gone"),
    TemporarilyUnavailable(480, "Temporarily Unavailable"), AddressIncomplete(484, "Address Incomplete"),
    NotImplemented(501, "Not Implemented"), BadGateway(502, "Bad Gateway"), ServerTimeout(504, "Server Time-out"),
    Unknown(400, "Bad Request");

    final int code;
    final String phrase;

    Reason(int code, String phrase) {
        this.code = code;
        this.phrase = phrase;
    }
}
