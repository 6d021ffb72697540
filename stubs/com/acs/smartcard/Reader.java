/*
 * Stand-in for ACS's reader library, which a real app links in its place. It plays a reader
 * with one card, or none, lying on it.
 */
package com.acs.smartcard;

import java.util.Arrays;

public class Reader {
    public static final int CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    private static final byte[] GET_DATA_UID = {(byte) 0xFF, (byte) 0xCA, 0x00, 0x00, 0x00};
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_SUPPORTED = {0x6A, (byte) 0x81};

    private final byte[] cardUid;
    private boolean powered;

    /**
     * @param cardUid the UID of the card lying on the reader, or null where there is none
     */
    public Reader(byte[] cardUid) {
        this.cardUid = cardUid;
    }

    public byte[] power(int slotNum, int action) throws ReaderException {
        if (cardUid == null) {
            throw new ReaderException("No card on slot " + slotNum);
        }
        powered = true;
        // A plain ATR: TS (direct convention), T0 with no interface bytes and no historical bytes.
        return new byte[] {0x3B, 0x00};
    }

    public int setProtocol(int slotNum, int preferredProtocols) throws ReaderException {
        checkPowered(slotNum);
        return (preferredProtocols & PROTOCOL_T1) != 0 ? PROTOCOL_T1 : PROTOCOL_T0;
    }

    public int transmit(int slotNum, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer,
            int recvBufferLength) throws ReaderException {
        checkPowered(slotNum);
        byte[] command = Arrays.copyOf(sendBuffer, sendBufferLength);
        if (!Arrays.equals(command, GET_DATA_UID)) {
            return reply(SW_NOT_SUPPORTED, recvBuffer);
        }
        byte[] response = Arrays.copyOf(cardUid, cardUid.length + SW_OK.length);
        System.arraycopy(SW_OK, 0, response, cardUid.length, SW_OK.length);
        return reply(response, recvBuffer);
    }

    public int control(int slotNum, int controlCode, byte[] inBuffer, int inBufferLength,
            byte[] outBuffer, int outBufferLength) throws ReaderException {
        // This stub ignores the control code and payload apart from printing them, and always
        // replies 9000. The real reader passes the command to the device and returns its reply.
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < inBufferLength; i++) {
            hex.append(String.format("%02X", inBuffer[i]));
        }
        System.out.println("Reader control: slot " + slotNum + ", code " + controlCode + ", " + hex);
        return reply(SW_OK, outBuffer);
    }

    private void checkPowered(int slotNum) throws ReaderException {
        if (!powered) {
            throw new ReaderException("Card on slot " + slotNum + " is not powered");
        }
    }

    private static int reply(byte[] response, byte[] recvBuffer) {
        System.arraycopy(response, 0, recvBuffer, 0, response.length);
        return response.length;
    }
}
