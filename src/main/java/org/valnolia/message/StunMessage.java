/*
 * Encodes and decodes STUN messages. Each message has a 20-byte header (2-byte type, 2-byte body
 * length, 16-byte transaction id) followed by type-length-value attributes. parse walks the
 * attributes with the instance field offset, which readAddress also advances. parse fills the
 * address, flag, credential and error fields as it goes. toBytes writes the header and at most one
 * attribute, taken from the first non-null field in a fixed order, then patches in the body
 * length. Because offset is instance state, parse resets it on entry and two parses on one
 * instance must not overlap.
 */
package org.valnolia.message;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;

public class StunMessage {

    private int messageType = BINDING_REQUEST;
    /**
     * Always 16 bytes; the constructor and parse both replace it with a new 16-byte array.
     */
    private byte transactionId[] = new byte[16];
    private InetSocketAddress mappedAddress = null;
    private InetSocketAddress sourceAddress = null;
    private ChangeRequest changeRequest = null;
    private InetSocketAddress changedAddress = null;
    private InetSocketAddress reflectedFrom = null;
    private String username = null;
    private String password = null;
    private ErrorAttribute errorCode = null;
    private InetSocketAddress responseAddress = null;
    /**
     * Read cursor into the buffer being parsed; it only has meaning while parse or readAddress is
     * running.
     */
    private int offset = 0;

	/* STUN Methods */
    public static final int BINDING_REQUEST = 0x0001;
    public static final int BINDING_RESPONSE = 0x0101;
    public static final int BINDING_ERROR_RESPONSE = 0x0111;
    public static final int SHARED_SECRET_REQUEST = 0x0002;
    public static final int SHARED_SECRET_RESPONSE = 0x0102;
    public static final int SHARED_SECRET_ERROR_RESPONSE = 0x0112;

	/* STUN Attributes */
    public static final int MAPPED_ADDRESS = 0x0001;
    public static final int RESPONSE_ADDRESS = 0x0002;
    public static final int CHANGE_REQUEST = 0x0003;
    public static final int SOURCE_ADDRESS = 0x0004;
    public static final int CHANGED_ADDRESS = 0x0005;
    public static final int USERNAME = 0x0006;
    public static final int PASSWORD = 0x0007;
    public static final int MESSAGE_INTEGRITY = 0x0008;
    public static final int ERROR_CODE = 0x0009;
    public static final int UNKNOWN_ATTRIBUTES = 0x000a;
    public static final int REFLECTED_FROM = 0x000b;
    /**
     * Its value is 0x8000 or higher, so parse only reads past it.
     */
    public static final int SOFTWARE = 0x8022;

    /**
     * Fills the transaction id with eight random 16-bit chunks. Math.random() * 65536 gives 0 to
     * 65535, and toTwoBytes splits each chunk big-endian into two bytes, for example 0.5 gives
     * 32768, which becomes 0x80, 0x00.
     */
    public StunMessage() {
        super();
        byte tid[] = new byte[16];
        System.arraycopy(
                toTwoBytes((int) (Math.random() * 65536)), 0, tid, 0, 2);
        System.arraycopy(
                toTwoBytes((int) (Math.random() * 65536)), 0, tid, 2, 2);
        System.arraycopy(
                toTwoBytes((int) (Math.random() * 65536)), 0, tid, 4, 2);
        System.arraycopy(
                toTwoBytes((int) (Math.random() * 65536)), 0, tid, 6, 2);
        System.arraycopy(
                toTwoBytes((int) (Math.random() * 65536)), 0, tid, 8, 2);
        System.arraycopy(
                toTwoBytes((int) (Math.random() * 65536)), 0, tid, 10, 2);
        System.arraycopy(
                toTwoBytes((int) (Math.random() * 65536)), 0, tid, 12, 2);
        System.arraycopy(
                toTwoBytes((int) (Math.random() * 65536)), 0, tid, 14, 2);
        this.transactionId = tid;
    }

    /**
     * Reads the 8-byte value of an address attribute. offset must point just past the attribute
     * header, and the method advances it by exactly 8. The family byte is skipped and never
     * checked, so the four address bytes are always read as IPv4.
     */
    private InetSocketAddress readAddress(byte value[])
    {
        // skip the reserved byte and the address family
        offset++;
        offset++;
        // The port is big-endian, for example bytes 0x1F 0x90 give 8080.
        final int xport = (((value[offset++] & 0xFF) << 8) + (value[offset++] & 0xFF));
        final byte xip[] = new byte[4];
        xip[0] = value[offset++];
        xip[1] = value[offset++];
        xip[2] = value[offset++];
        xip[3] = value[offset++];
        InetAddress address = null;
        try
        {
            // A 4-byte array is a legal IPv4 length, so this catch is not reached with the array
            // built above.
            address = InetAddress.getByAddress(xip);
        }
        catch (UnknownHostException ex)
        {
            ex.printStackTrace();
            address = null;
        }
        return new InetSocketAddress(address, xport);
    }

    /**
     * Decodes a whole message into this instance's fields. The array may be longer than the
     * message, as with the client's 200-byte buffer, because the header length field sets the end.
     * Short headers, unknown types, lengths running past the array, truncated attribute headers
     * and attributes too short for their kind all throw InvalidParameterException. Attributes not
     * present keep their earlier values.
     */
    public void parse(byte bytes[])
    {
        if (bytes.length < 20)
        {
            throw new InvalidParameterException("Invalid STUN message value !");
        }
        // Resets the cursor so a second parse on the same instance starts at the type field.
        offset = 0;

        int mt = (bytes[offset++] & 0xFF) << 8 | (bytes[offset++] & 0xFF);

        if (mt == BINDING_RESPONSE)
        {
            messageType = BINDING_RESPONSE;
        }
        else if (mt == BINDING_REQUEST)
        {
            messageType = BINDING_REQUEST;
        }
        else if (mt == SHARED_SECRET_REQUEST)
        {
            messageType = SHARED_SECRET_REQUEST;
        }
        else if (mt == SHARED_SECRET_RESPONSE)
        {
            messageType = SHARED_SECRET_RESPONSE;
        }
        else if (mt == SHARED_SECRET_ERROR_RESPONSE)
        {
            messageType = SHARED_SECRET_ERROR_RESPONSE;
        }
        else if (mt == BINDING_ERROR_RESPONSE)
        {
            messageType = BINDING_ERROR_RESPONSE;
        }
        else
        {
            throw new InvalidParameterException(
                    "Invalid STUN message type value !");
        }

        final int ml = (bytes[offset++] & 0xFF) << 8 | (bytes[offset++] & 0xFF);
        // The body begins after the 20-byte header, so a length of 12 gives end 32; any bytes
        // after end are ignored.
        final int end = 20 + ml;
        if (end > bytes.length)
        {
            throw new InvalidParameterException(
                    "Invalid STUN message length value !");
        }

        final byte tid[] = new byte[16];
        System.arraycopy(bytes, offset, tid, 0, 16);
        transactionId = tid;
        offset += 16;
        final int l = ml;

        // offset - 20 is the number of body bytes consumed so far; the loop stops once it reaches
        // the declared length.
        while ((offset > -1) && ((offset - 20) < l))
        {
            // Every attribute starts with a 4-byte type and length header.
            if (end - offset < 4)
            {
                throw new InvalidParameterException(
                        "Invalid STUN attribute header !");
            }
            final int at = (bytes[offset++] & 0xFF) << 8 | (bytes[offset++] & 0xFF);

            final int len = (bytes[offset++] & 0xFF) << 8 | (bytes[offset++] & 0xFF);

            // The value must fit before the message end, or a later read would run past it.
            if (len > end - offset)
            {
                throw new InvalidParameterException(
                        "Invalid STUN attribute length value !");
            }
            // readAddress always consumes 8 bytes, so a shorter address value is rejected before
            // it is read.
            if ((at == MAPPED_ADDRESS || at == SOURCE_ADDRESS
                    || at == CHANGED_ADDRESS || at == REFLECTED_FROM
                    || at == RESPONSE_ADDRESS) && len < 8)
            {
                throw new InvalidParameterException(
                        "Invalid STUN attribute length value !");
            }
            // Both branches below read up to the fourth value byte, so they need at least 4.
            if ((at == CHANGE_REQUEST || at == ERROR_CODE) && len < 4)
            {
                throw new InvalidParameterException(
                        "Invalid STUN attribute length value !");
            }

            if (at == MAPPED_ADDRESS)
            {
                mappedAddress = readAddress(bytes);
            }
            else if (at == SOURCE_ADDRESS)
            {
                sourceAddress = readAddress(bytes);
            }
            else if (at == CHANGED_ADDRESS)
            {
                changedAddress = readAddress(bytes);
            }
            else if (at == REFLECTED_FROM)
            {
                reflectedFrom = readAddress(bytes);
            }
            else if (at == CHANGE_REQUEST)
            {
                // The flags sit in the last of the four value bytes: 0x04 means change IP and 0x02
                // means change port. For example a last byte of 0x06 sets both, and offset ends 4
                // bytes on.
                offset += 3;
                changeRequest =
                        new ChangeRequest((bytes[offset] & 4) != 0,
                                (bytes[offset] & 2) != 0);
                offset += 1;
            }
            else if (at == USERNAME)
            {
                // Decoded with the platform default charset.
                username = new String(bytes, offset, len);
                // Rounds the length up to a multiple of 4 to step over padding, for example len 5
                // becomes 8 and len 8 stays 8.
                offset += (len + 3) & ~3;
            }
            else if (at == PASSWORD)
            {
                password = new String(bytes, offset, len);
                offset += (len + 3) & ~3;
            }
            else if (at == MESSAGE_INTEGRITY)
            {
                // Skipped by its exact length, with no rounding to a multiple of 4.
                offset += len;
            }
            else if (at == UNKNOWN_ATTRIBUTES)
            {
                offset += (len + 3) & ~3;
            }
            else if (at == ERROR_CODE)
            {
                // The class is in the low 3 bits of the third value byte and the number is in the
                // fourth, so bytes 0x04, 0x01 give 4 * 100 + 1 = 401; the reason text is the len -
                // 4 bytes after them.
                final int clazz = (bytes[offset + 2] & 0x7);
                final int number = (bytes[offset + 3] & 0xff);
                final int code = clazz * 100 + number;
                errorCode =
                        new ErrorAttribute(code, new String(bytes, offset + 4,
                                len - 4));
                offset += (len + 3) & ~3;
            }
            else if (at == RESPONSE_ADDRESS)
            {
                responseAddress = readAddress(bytes);
            }
            else if (at == SOFTWARE)
            {
                // The text is decoded and dropped; only the cursor moves.
                new String(bytes, offset, len);
                offset += (len + 3) & ~3;
            }
            else
            {
                // Any other attribute type is stepped over, padding included, so parsing goes on.
                offset += (len + 3) & ~3;
            }
        }

    }

    /**
     * Serialises into a 512-byte scratch buffer and returns a copy trimmed to the bytes written.
     * The header is written first with a zero length. Only the first non-null field is added,
     * checked in the order mapped address, response address, change request, source, changed,
     * username, password, error and reflected-from. A fresh binding request with no fields set
     * comes out as exactly 20 bytes with body length 0.
     */
    public byte[] toBytes()
    {
        final byte value[] = new byte[512];
        int len = 20;
        value[0] = (byte) (messageType >> 8);
        value[1] = (byte) (messageType & 0xFF);
        value[2] = (byte) 0x00;
        value[3] = (byte) 0x00;
        System.arraycopy(transactionId, 0, value, 4, 16);

        // an address attribute takes a 4-byte header and an 8-byte value
        if (mappedAddress != null)
        {
            writeAddress(MAPPED_ADDRESS, mappedAddress, value, len);
            len += 12;
        }
        else if (responseAddress != null)
        {
            writeAddress(RESPONSE_ADDRESS, responseAddress, value, len);
            len += 12;
        }
        else if (changeRequest != null)
        {
            // The attribute is a 4-byte header (type, length 4) and a 4-byte value, and len
            // advances by 8 inline.
            value[len++] = (byte) 0x00;
            value[len++] = (byte) CHANGE_REQUEST;
            value[len++] = (byte) 0x00;
            value[len++] = (byte) 0x04;
            value[len++] = (byte) 0x00;
            value[len++] = (byte) 0x00;
            value[len++] = (byte) 0x00;
            // Packs the flags into the last value byte with the same bits parse reads, so both
            // flags set gives 0x06.
            value[len++] =
                    (byte) ((changeRequest.getChangeIp() ? 0x04 : 0x00)
                            | (changeRequest.getChangePort() ? 0x02 : 0x00) | 0x00);

        }
        else if (sourceAddress != null)
        {
            writeAddress(SOURCE_ADDRESS, sourceAddress, value, len);
            len += 12;
        }
        else if (changedAddress != null)
        {
            writeAddress(CHANGED_ADDRESS, changedAddress, value, len);
            len += 12;
        }
        else if (username != null)
        {
            byte[] ua = new byte[0];
            try
            {
                ua = username.getBytes("ascii");
            }
            catch (UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
            // The header length is the unpadded ASCII byte count, and no padding bytes are written
            // after the text.
            value[len++] = (byte) 0x00;
            value[len++] = (byte) USERNAME;
            // The length is written big-endian, high byte first.
            value[len++] = (byte) (ua.length >> 8);
            value[len++] = (byte) (ua.length & 0xFF);
            System.arraycopy(ua, 0, value, len, ua.length);
            len += ua.length;
        }
        else if (password != null)
        {
            byte[] pa = new byte[0];
            try
            {
                pa = password.getBytes("ascii");
            }
            catch (UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
            value[len++] = (byte) 0x00;
            value[len++] = (byte) PASSWORD;
            value[len++] = (byte) (pa.length >> 8);
            value[len++] = (byte) (pa.length & 0xFF);
            System.arraycopy(pa, 0, value, len, pa.length);
            len += pa.length;
        }
        else if (errorCode != null)
        {
            byte[] ea = new byte[0];
            try
            {
                ea = errorCode.getReason().getBytes("ascii");
            }
            catch (UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
            value[len++] = (byte) 0x00;
            value[len++] = (byte) ERROR_CODE;
            value[len++] = (byte) 0x00;
            // The length fits in one byte: the 4-byte class/number prefix plus the reason, so a
            // 12-byte reason gives 16.
            value[len++] = (byte) (ea.length + 4);
            value[len++] = (byte) 0x00;
            value[len++] = (byte) 0x00;
            // Integer division already drops the remainder, so 401 gives class 4.
            value[len++] = (byte) Math.floor(errorCode.getCode() / 100);
            value[len++] = (byte) (errorCode.getCode() & 0xFF);
            System.arraycopy(ea, 0, value, len, ea.length);
            len += ea.length;
        }
        else if (reflectedFrom != null)
        {
            writeAddress(REFLECTED_FROM, reflectedFrom, value, len);
            len += 12;
        }

        // The body length excludes the 20-byte header and is written big-endian into bytes 2 and
        // 3, for example 12 bytes of attribute give 0x00 0x0C.
        final int l = len - 20;
        value[2] = (byte) (l >> 8);
        value[3] = (byte) (l & 0xFF);

        // Copies only the used bytes so the caller's packet length equals the message length.
        final byte nv[] = new byte[len];
        System.arraycopy(value, 0, nv, 0, nv.length);
        return nv;

    }

    /**
     * Writes a 12-byte address attribute at offset: type, length 8, a zero byte, family 1, the
     * big-endian port, then the first four raw address bytes. The cursor is local, so the caller
     * must add 12 itself. Port 3478, for example, is written as 0x0D 0x96.
     */
    private void writeAddress(final int type, final InetSocketAddress add, final byte value[], final int offset)
    {
        int len = offset;
        value[len++] = (byte) (type >> 8);
        value[len++] = (byte) (type & 0xFF);
        value[len++] = (byte) 0x00;
        value[len++] = (byte) 0x08;
        value[len++] = (byte) 0x00;
        value[len++] = (byte) 0x01;
        value[len++] = (byte) (add.getPort() >> 8);
        value[len++] = (byte) (add.getPort() & 0xFF);
        final byte bt[] =
                add.getAddress().getAddress();
        value[len++] = bt[0];
        value[len++] = bt[1];
        value[len++] = bt[2];
        value[len++] = bt[3];
    }

    /**
     * Stays null unless a parsed message carried MAPPED_ADDRESS.
     */
    public InetSocketAddress getMappedAddress() {
        return (mappedAddress);
    }

    /**
     * Keeps the low 16 bits big-endian, for example 0x1234 becomes {0x12, 0x34}.
     */
    private static final byte[] toTwoBytes(int value) {
        return (new byte[] { (byte) ((value >>> 8) & 0x00ff), (byte) (value & 0x00ff) });
    }

    /**
     * Any int is accepted; toBytes writes only bits 0 to 15 of it.
     */
    public void setMessageType(int type) {
        messageType = type;
    }

}
