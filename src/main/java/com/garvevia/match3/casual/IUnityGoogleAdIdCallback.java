/*
 * Callback contract that receives a Google advertising ID as a string.
 */
package com.garvevia.match3.casual;

public interface IUnityGoogleAdIdCallback {
    void OnGoogleAdId(String id);
}
