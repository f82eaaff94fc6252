package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

/**
 * Stand-in for the OneDrive SDK's callback: the result of a call made off the UI thread, handed
 * back on it.
 */
public interface ICallback<T> {

    void success(T result);

    void failure(ClientException ex);
}
