/*
 * Packs optional identifiers, two option flags and a content payload into one byte array. The
 * first byte is a flag set: bit 0 marks replay_public, bit 1 ticket_id, bit 2 with_para and bit 3
 * with_time. Each identifier that is present is copied in order and followed by one zero byte. The
 * content comes last, with no terminator after it.
 */
package com.bratatix.mqttprint;

public class MqttPrintWrapper {
    public static byte [] WrapPrintContent(byte [] replay_public, byte [] ticket_id, boolean with_para, boolean with_time, byte [] content_data) {
        // For example, replay_public of 3 bytes, ticket_id of 2 bytes and content of 4 bytes give
        // 1 + 4 + 3 + 4 = 12 bytes. A non-null but empty identifier still costs its one separator
        // byte.
        int total_len = 1; // header
        if (replay_public != null) {
            total_len += replay_public.length + 1;
        }
        if (ticket_id != null) {
            total_len += ticket_id.length + 1;
        }
        if (content_data != null && content_data.length > 0) {
            total_len += content_data.length;
        }

        byte [] dst_data = new byte[total_len];
        int idx = 0;

        dst_data[idx++] = 0;

        if (replay_public != null) {
            // The flag is set for any non-null array, even an empty one. In that case only the
            // zero separator follows.
            dst_data[0] |= 1;
            System.arraycopy(replay_public, 0, dst_data, idx, replay_public.length);
            // The extra step of 1 skips a byte that stays zero from array creation, and that byte
            // acts as the separator.
            idx += replay_public.length + 1;
        }

        if (ticket_id != null) {
            dst_data[0] |= 2;
            System.arraycopy(ticket_id, 0, dst_data, idx, ticket_id.length);
            idx += ticket_id.length + 1;
        }

        if (with_para) {
            dst_data[0] |= 4;
        }
        if (with_time) {
            dst_data[0] |= 8;
        }

        if (content_data != null && content_data.length > 0) {
            System.arraycopy(content_data, 0, dst_data, idx, content_data.length);
            idx += content_data.length + 1;
        }
        return dst_data;
    }
}
