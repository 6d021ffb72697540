/*
 * Runs each AcsReaderUtil job once against the stub reader and prints the first string each one
 * emits, which is either the status or the card's UID plus status.
 */
package com.lorrara.koios.utils;

import com.acs.smartcard.Reader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Observable;

/**
 * The README's example: drives the stand-in reader, with a card on it, through each job.
 * Run with mvn -q test -Dtest=AcsReaderExample.
 */
@RunWith(RobolectricTestRunner.class)
public class AcsReaderExample {
    @Test
    public void run() {
        // The card is present, so readCard can power it and should print 04A1B2C39000. The stub
        // also prints a "Reader control" line before each control result.
        Reader reader = new Reader(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3});
        show("initBackLight", AcsReaderUtil.initBackLight(reader));
        show("initBuzzer", AcsReaderUtil.initBuzzer(reader));
        show("clear", AcsReaderUtil.clear(reader));
        show("print top left", AcsReaderUtil.print(reader, "你好", AcsReaderUtil.LOC_TOP_LEFT));
        show("print top right", AcsReaderUtil.print(reader, "ab", AcsReaderUtil.LOC_TOP_RIGHT));
        show("print bottom left", AcsReaderUtil.print(reader, "Hi", AcsReaderUtil.LOC_BOTTOM_LEFT));
        show("print bottom right", AcsReaderUtil.print(reader, "abc", AcsReaderUtil.LOC_BOTTOM_RIGHT));
        show("readCard", AcsReaderUtil.readCard(reader, 0));
    }

    private static void show(String job, Observable<String> result) {
        // toBlocking().first() waits for the first value. It rethrows an error, and it throws
        // NoSuchElementException if the Observable completes without emitting.
        System.out.println(job + " -> " + result.toBlocking().first());
    }
}
