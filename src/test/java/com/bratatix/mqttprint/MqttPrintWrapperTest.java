/*
 * Checks the byte layout made by MqttPrintWrapper.WrapPrintContent.
 */
package com.bratatix.mqttprint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class MqttPrintWrapperTest {

    @Test
    void layoutIsFlagThenZeroEndedFieldsThenContent() {
        byte[] wrapped = MqttPrintWrapper.WrapPrintContent("abc".getBytes(), "T1".getBytes(), false, true,
                "0123456789".getBytes());
        // The flag is 11: bits 1 and 2 for the two fields and bit 8 for the true fourth argument.
        // Each field ends in a zero, and the content follows raw.
        assertArrayEquals(new byte[] {1 | 2 | 8, 'a', 'b', 'c', 0, 'T', '1', 0,
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'}, wrapped);
    }

    @Test
    void nullFieldsAddNothingButEmptyOnesKeepTheirBitAndZero() {
        assertArrayEquals(new byte[] {4, 'x'}, MqttPrintWrapper.WrapPrintContent(null, null, true, false, "x".getBytes()));
        // The empty first field still sets bit 1 and adds its zero, and null content adds nothing.
        assertArrayEquals(new byte[] {3, 0, 'T', 0}, MqttPrintWrapper.WrapPrintContent(new byte[0], "T".getBytes(), false, false, null));
    }
}
