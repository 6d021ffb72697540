/*
 * Stand-in for ACS's reader library, which a real app links in its place.
 */
package com.acs.smartcard;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
