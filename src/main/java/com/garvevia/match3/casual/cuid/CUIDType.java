package com.garvevia.match3.casual.cuid;

/**
 * Origin of a cuid; NULL marks that none has been resolved.
 */
public enum CUIDType {
    GAID, // by android GoogleAdId
    UUID, // by java random UUID
    IDFA, // by ios Identifier For Advertising
    IDFV, // by ios Identifier For Vendor
    NULL  // the default type
}
