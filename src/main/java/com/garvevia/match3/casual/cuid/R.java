package com.garvevia.match3.casual.cuid;

/**
 * Empty R class.
 */
public final class R {

    private R() {
    }
}
