// Stand-in for the vendor's RHAP library (not available to this build), written from the project's callers.
// Helpers to describe packets, messages and commands in logs, and to read integers out of bytes.
package com.rha_connect.qualcomm.qti.libraries.rhap;

import android.os.Message;

import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;

public final class RhapUtils {

    private RhapUtils() {
    }

    /** Two hex digits a byte, separated by spaces. */
    static String getHexadecimalStringFromBytes(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return builder.toString();
    }

    public static String dumpPacket(RhapPacket packet) {
        if (packet == null) {
            return "packet: null";
        }
        return "packet: vendor=" + String.format("0x%04X", packet.getVendorId())
                + " command=" + getGAIACommandToString(packet.getCommandId())
                + " payload=[" + getHexadecimalStringFromBytes(packet.getPayload()) + "]"
                + " bytes=[" + getHexadecimalStringFromBytes(packet.mBytes) + "]";
    }

    public static String dumpMessage(Message message) {
        if (message == null) {
            return "message: null";
        }
        Object content = message.obj;
        String contentText = content instanceof byte[] ? "[" + getHexadecimalStringFromBytes((byte[]) content) + "]"
                : String.valueOf(content);
        return "message: what=" + message.what + " arg1=" + message.arg1 + " arg2=" + message.arg2
                + " obj=" + contentText;
    }

    /** The command as hex, with the name of the GAIA notification commands and the response flag. */
    public static String getGAIACommandToString(int command) {
        String text = String.format("0x%04X", command & 0xFFFF);
        switch (command & RhapPacket.COMMAND_MASK) {
            case RhapPacket.COMMAND_REGISTER_NOTIFICATION:
                text += " REGISTER_NOTIFICATION";
                break;
            case RhapPacket.COMMAND_CANCEL_NOTIFICATION:
                text += " CANCEL_NOTIFICATION";
                break;
            case RhapPacket.COMMAND_EVENT_NOTIFICATION:
                text += " EVENT_NOTIFICATION";
                break;
            default:
                break;
        }
        if ((command & RhapPacket.RESPONSE_BIT) != 0) {
            text += " (response)";
        }
        return text;
    }

    /**
     * Reads an unsigned integer of {@code size} bytes (at most 4) starting at {@code start}; big-endian unless
     * {@code littleEndian}. Returns 0 when the bytes are not there.
     */
    public static int extractIntFromByteArray(byte[] from, int start, int size, boolean littleEndian) {
        if (from == null || size < 0 || size > 4 || start < 0 || start + size > from.length) {
            return 0;
        }
        int result = 0;
        for (int i = 0; i < size; i++) {
            int index = littleEndian ? start + size - 1 - i : start + i;
            result = (result << 8) | (from[index] & 0xFF);
        }
        return result;
    }
}
