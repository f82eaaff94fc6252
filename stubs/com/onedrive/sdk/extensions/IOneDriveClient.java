package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's client: the signed-in user's drive.
 */
public interface IOneDriveClient {

    OneDriveClient.DriveRequestBuilder getDrive();

    String getAccessToken();
}
