/*
 * Single-method hook that receives one result of type T when asynchronous work finishes.
 */
package com.garvevia.match3.casual.cuid;

public interface Callback<T> {
    void onComplete(T t);
}
