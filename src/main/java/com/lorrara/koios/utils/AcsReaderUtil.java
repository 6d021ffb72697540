/*
 * Sends LCD, buzzer and card-read commands to an ACS smart card reader, with each exchange wrapped
 * as an RxJava Observable that emits the reply as a hex string. Each public method builds a
 * TransmitParams and hands it to transmitTask, which turns the hex command into bytes, sends it
 * with either reader.control or reader.transmit, and reports one result or one error. Nothing is
 * sent until the returned Observable is subscribed, and each new subscription repeats the command.
 * readCard chains three reader calls in order: power, then protocol selection, then an APDU.
 */
package com.lorrara.koios.utils;

import android.text.TextUtils;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;

import java.nio.charset.Charset;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public final class AcsReaderUtil {
    private static final String CTL_CLR_LCD = "FF00600000";
    private static final String CTL_LCD_A = "FF0068";
    private static final String CTL_LCD_GB = "FF0069";
    private static final String CTL_LCD_BACK_LIGHT = "FF0064FF00";
    private static final String CTL_BUZZER_SILENCE = "E00000210100";
    private static final String APDU_ID = "FFCA000000";

    /**
     * Start-position tables indexed by the character offset on the display; print uses the first
     * for the top line and the second for the bottom line.
     */
    private static final String[] HEX_LCD_LOCATION_1 = new String[] {"00", "01", "02", "03", "04",
            "05", "06", "07", "08", "09", "0A", "0B", "0C", "0D", "0E", "0F"};

    private static final String[] HEX_LCD_LOCATION_2 = new String[] {"40", "41", "42", "43", "44",
            "45", "46", "47", "48", "49", "4A", "4B", "4C", "4D", "4E", "4F"};

    /**
     * Control code passed to reader.control for every LCD, backlight and buzzer command in this
     * class.
     */
    private static final int IOCTL = 3500;
    public static final int LOC_TOP_LEFT = 0;
    public static final int LOC_TOP_RIGHT = 1;
    public static final int LOC_BOTTOM_LEFT = 2;
    public static final int LOC_BOTTOM_RIGHT = 3;

    /**
     * Carries one command: a hex string to send, the slot, and the control code that selects how
     * transmitTask sends it.
     */
    private static class TransmitParams {
        int slotNum;
        int controlCode;
        String commandString;
    }

    private static Observable.OnSubscribe<String> transmitTask(final Reader reader, final TransmitParams params) {
        return new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                byte[] command = CommonUtils.toByteArray(params.commandString);
                // Fixed 300-byte reply buffer; only the first responseLength bytes that the reader
                // reports are converted to hex.
                byte[] response = new byte[300];
                String responseResult;
                try {
                    // A negative control code means an APDU to the card instead of a reader control command
                    if (params.controlCode < 0) {
                        int responseLength = reader.transmit(params.slotNum, command, command.length, response, response.length);
                        responseResult = CommonUtils.byteArrayToHexString(response, responseLength);
                    } else {
                        int responseLength = reader.control(params.slotNum, params.controlCode, command, command.length, response, response.length);
                        responseResult = CommonUtils.byteArrayToHexString(response, responseLength);
                    }
                } catch (Exception e) {
                    // Any failure from the hex conversion or the reader ends the stream here with
                    // no value, so onNext and onCompleted are reached only on success.
                    subscriber.onError(e);
                    return;
                }
                subscriber.onNext(responseResult);
                subscriber.onCompleted();
            }
        };
    }

    /**
     * Sends the clear-display control command on slot 0 and emits the reader's hex reply.
     */
    public static Observable<String> clear(Reader reader) {
        TransmitParams params = new TransmitParams();
        params.slotNum = 0;
        params.controlCode = IOCTL;
        params.commandString = CTL_CLR_LCD;
        return Observable.create(transmitTask(reader, params));
    }

    public static Observable<String> print(Reader reader, String str, int location) {
        // Empty or null text sends nothing to the reader and emits an empty string.
        if (TextUtils.isEmpty(str)) {
            return Observable.just("");
        }
        String command;
        if (location == LOC_TOP_LEFT) {
            // The top line is written with the GB command and GBK bytes, while the bottom line
            // uses the ASCII command and US-ASCII bytes.
            byte[] messageBytes = str.getBytes(Charset.forName("GBK"));
            String lcdLocation = HEX_LCD_LOCATION_1[0];
            // The length field is the byte count as two uppercase hex digits, so a GBK string of
            // two Chinese characters gives "04".
            String lcdLength = String.format("%02X", messageBytes.length);
            String lcdMessage = CommonUtils.byteArrayToHexString(messageBytes);
            command = CTL_LCD_GB + lcdLocation + lcdLength + lcdMessage;
        } else if (location == LOC_BOTTOM_LEFT) {
            byte[] messageBytes = str.getBytes(Charset.forName("US-ASCII"));
            String lcdLocation = HEX_LCD_LOCATION_2[0];
            String lcdLength = String.format("%02X", messageBytes.length);
            String lcdMessage = CommonUtils.byteArrayToHexString(messageBytes);
            command = CTL_LCD_A + lcdLocation + lcdLength + lcdMessage;
        } else if (location == LOC_TOP_RIGHT) {
            // Right-aligned on the top line
            byte[] messageBytes = str.getBytes(Charset.forName("GBK"));
            // The offset comes from the character count, not the byte count: two Chinese
            // characters start at index 8 - 2 = 6, which is "06". Text longer than 8 characters
            // gives a negative index and throws while print runs, before any Observable is
            // returned.
            String lcdLocation = HEX_LCD_LOCATION_1[8 - str.length()];
            String lcdLength = String.format("%02X", messageBytes.length);
            String lcdMessage = CommonUtils.byteArrayToHexString(messageBytes);
            command = CTL_LCD_GB + lcdLocation + lcdLength + lcdMessage;
        } else {
            // Right-aligned on the bottom line
            byte[] messageBytes = str.getBytes(Charset.forName("US-ASCII"));
            // Any location value other than the three checked above lands here. For example "AB"
            // gives index 16 - 2 = 14, which is "4E", so the command is CTL_LCD_A + "4E" + "02" +
            // "4142".
            String lcdLocation = HEX_LCD_LOCATION_2[16 - str.length()];
            String lcdLength = String.format("%02X", messageBytes.length);
            String lcdMessage = CommonUtils.byteArrayToHexString(messageBytes);
            command = CTL_LCD_A + lcdLocation + lcdLength + lcdMessage;
        }
        TransmitParams params = new TransmitParams();
        params.slotNum = 0;
        params.controlCode = IOCTL;
        params.commandString = command;
        return Observable.create(transmitTask(reader, params));
    }

    /**
     * Holds the answer-to-reset or the exception from powering the card, so the emit or error
     * decision happens outside the try block.
     */
    private static class PowerResult {
        byte[] atr;
        Exception e;
    }

    private static class SetProtocolResult {
        int activeProtocol;
        Exception e;
    }

    /**
     * Each stage runs only after the previous one emits, and an error at any stage goes straight
     * to the subscriber and skips the rest. The final value is the hex reply to the APDU_ID
     * command on the given slot.
     */
    public static Observable<String> readCard(final Reader reader, final int slotNum) {
        return Observable.create(new Observable.OnSubscribe<PowerResult>() {
            @Override
            public void call(Subscriber<? super PowerResult> subscriber) {
                PowerResult result = new PowerResult();
                try {
                    result.atr = reader.power(slotNum, Reader.CARD_WARM_RESET);
                } catch (Exception e) {
                    result.e = e;
                }
                if (result.e != null) {
                    subscriber.onError(result.e);
                } else {
                    subscriber.onNext(result);
                    subscriber.onCompleted();
                }
            }
        }).flatMap(new Func1<PowerResult, Observable<SetProtocolResult>>() {
            @Override
            public Observable<SetProtocolResult> call(PowerResult powerResult) {
                return Observable.create(new Observable.OnSubscribe<SetProtocolResult>() {
                    @Override
                    public void call(Subscriber<? super SetProtocolResult> subscriber) {
                        SetProtocolResult result = new SetProtocolResult();
                        try {
                            // Lets the reader pick T=0 or T=1. Only ReaderException is caught
                            // here, whereas the power step catches any Exception.
                            result.activeProtocol = reader.setProtocol(slotNum, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
                        } catch (ReaderException e) {
                            result.e = e;
                        }
                        if (result.e != null) {
                            subscriber.onError(result.e);
                        } else {
                            subscriber.onNext(result);
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        }).flatMap(new Func1<SetProtocolResult, Observable<String>>() {
            @Override
            public Observable<String> call(SetProtocolResult setProtocolResult) {
                TransmitParams params = new TransmitParams();
                params.slotNum = slotNum;
                // A negative code makes transmitTask use reader.transmit, so this APDU goes to the
                // card in slotNum rather than to the reader itself.
                params.controlCode = -1;
                params.commandString = APDU_ID;
                return Observable.create(transmitTask(reader, params));
            }
        });
    }

    /**
     * Sends the backlight command on slot 0 through the control path.
     */
    public static Observable<String> initBackLight(Reader reader) {
        TransmitParams params = new TransmitParams();
        params.slotNum = 0;
        params.controlCode = IOCTL;
        params.commandString = CTL_LCD_BACK_LIGHT;
        return Observable.create(transmitTask(reader, params));
    }

    /**
     * Sends the buzzer command on slot 0 through the control path and emits the reader's hex
     * reply.
     */
    public static Observable<String> initBuzzer(Reader reader) {
        TransmitParams params = new TransmitParams();
        params.slotNum = 0;
        params.controlCode = IOCTL;
        params.commandString = CTL_BUZZER_SILENCE;
        return Observable.create(transmitTask(reader, params));
    }

}
