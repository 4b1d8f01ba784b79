/*
 * Stand-in for the QQ Connect SDK's com.tencent.tauth.IUiListener (the SDK is not served by any
 * registry; QQ sign-in is an outside sign-in service). Only the callbacks SignInActivity implements.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onCancel();
}
