package com.garvevia.match3.casual.cuid;

/**
 * Outcome attached to every cuid or gaid result.
 */
public enum IDsError {
    NOT_ERR,  // right
    NOT_INIT, // context is null
    NOT_GOT,  // not got all ids
    INIT_ERR  // cuid is empty
}
