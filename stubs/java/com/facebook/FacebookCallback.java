// Stand-in for the Facebook SDK: nobody is signed in, nothing is sent and no dialog shows.
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
