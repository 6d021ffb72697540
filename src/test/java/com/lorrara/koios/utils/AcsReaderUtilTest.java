/*
 * Checks AcsReaderUtil against the stub reader. A subclass records every control call as slot,
 * code and payload hex, so the tests can assert the exact commands sent, in order. Results are
 * read either by blocking on the first value or through a TestSubscriber, which also checks
 * completion and errors. JUnit builds a new instance for each test method, so each test starts
 * with a fresh reader and an empty list.
 */
package com.lorrara.koios.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class AcsReaderUtilTest {
    /** Records each control command as "slot code hex". */
    private static class RecordingReader extends Reader {
        final List<String> sent = new ArrayList<>();

        RecordingReader(byte[] cardUid) {
            super(cardUid);
        }

        @Override
        public int control(int slotNum, int controlCode, byte[] inBuffer, int inBufferLength,
                byte[] outBuffer, int outBufferLength) throws ReaderException {
            // Only the first inBufferLength bytes are recorded, so spare bytes in a larger buffer
            // never show up in the assertions.
            sent.add(slotNum + " " + controlCode + " " + CommonUtils.byteArrayToHexString(inBuffer, inBufferLength));
            // Delegating keeps the stub's 9000 reply, so AcsReaderUtil still sees success.
            return super.control(slotNum, controlCode, inBuffer, inBufferLength, outBuffer, outBufferLength);
        }
    }

    /**
     * readCard should report this UID, 04A1B2C3, ahead of the status.
     */
    private final RecordingReader reader = new RecordingReader(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});

    @Test
    public void initAndClearSendTheirCommandsToSlotZero() {
        assertEquals("9000", AcsReaderUtil.initBackLight(reader).toBlocking().first());
        assertEquals("9000", AcsReaderUtil.initBuzzer(reader).toBlocking().first());
        assertEquals("9000", AcsReaderUtil.clear(reader).toBlocking().first());
        // All three commands go with control code 3500 to slot 0, in the order they were called.
        assertEquals("[0 3500 FF0064FF00, 0 3500 E00000210100, 0 3500 FF00600000]", reader.sent.toString());
    }

    @Test
    public void clearThenPrintChainCompletes() {
        TestSubscriber<String> subscriber = new TestSubscriber<>();
        // concatWith subscribes to print only after clear completes, so the two 9000 values arrive
        // in order and the chain completes.
        AcsReaderUtil.clear(reader).concatWith(AcsReaderUtil.print(reader, "Hi", AcsReaderUtil.LOC_BOTTOM_LEFT))
                .subscribe(subscriber);
        subscriber.assertValues("9000", "9000");
        subscriber.assertCompleted();
    }

    @Test
    public void printPlacesTextAtEachLocation() {
        assertEquals("9000", AcsReaderUtil.print(reader, "你好", AcsReaderUtil.LOC_TOP_LEFT).toBlocking().first());
        assertEquals("9000", AcsReaderUtil.print(reader, "ab", AcsReaderUtil.LOC_TOP_RIGHT).toBlocking().first());
        assertEquals("9000", AcsReaderUtil.print(reader, "Hi", AcsReaderUtil.LOC_BOTTOM_LEFT).toBlocking().first());
        assertEquals("9000", AcsReaderUtil.print(reader, "abc", AcsReaderUtil.LOC_BOTTOM_RIGHT).toBlocking().first());
        // Trace for "Hi" at LOC_BOTTOM_LEFT: FF00, then 68, then 40 for the location, then 02 for
        // the length, then 48 69. The Chinese text goes as four bytes, with 69 in place of 68 and
        // 04 as its length.
        assertEquals("[0 3500 FF00690004C4E3BAC3, 0 3500 FF006906026162, 0 3500 FF006840024869, "
                + "0 3500 FF00684D03616263]", reader.sent.toString());
    }

    @Test
    public void printEmptyTextSendsNothing() {
        // Empty text emits "" and sends no command at all.
        assertEquals("", AcsReaderUtil.print(reader, "", AcsReaderUtil.LOC_TOP_LEFT).toBlocking().first());
        assertTrue(reader.sent.isEmpty());
    }

    @Test
    public void readCardEmitsUidAndStatus() {
        TestSubscriber<String> subscriber = new TestSubscriber<>();
        AcsReaderUtil.readCard(reader, 0).subscribe(subscriber);
        // A single value: the UID hex directly followed by the 9000 status word, then completion.
        subscriber.assertValue("04A1B2C39000");
        subscriber.assertCompleted();
    }

    @Test
    public void readCardWithoutCardFails() {
        TestSubscriber<String> subscriber = new TestSubscriber<>();
        // With no card, the stub throws ReaderException from power, and from transmit while
        // unpowered. The test expects that to arrive as onError with no values.
        AcsReaderUtil.readCard(new Reader(null), 0).subscribe(subscriber);
        subscriber.assertError(ReaderException.class);
        subscriber.assertNoValues();
    }
}
