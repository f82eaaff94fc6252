package com.onedrive.sdk.generated;

import com.onedrive.sdk.extensions.IdentitySet;

/**
 * Stand-in for the OneDrive SDK's drive item: its id, name and maker.
 */
public class BaseItem {

    public String id;
    public String name;
    public IdentitySet createdBy;
}
