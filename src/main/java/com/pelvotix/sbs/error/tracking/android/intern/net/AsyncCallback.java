/*
 * Single-method callback that receives an untyped body object.
 */
package com.pelvotix.sbs.error.tracking.android.intern.net;

public interface AsyncCallback {

    void callback(Object body);
}
