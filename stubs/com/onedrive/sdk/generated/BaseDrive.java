package com.onedrive.sdk.generated;

import com.onedrive.sdk.extensions.IdentitySet;

/**
 * Stand-in for the OneDrive SDK's drive: its id and owner.
 */
public class BaseDrive {

    public String id;
    public IdentitySet owner;
}
