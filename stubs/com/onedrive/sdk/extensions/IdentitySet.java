package com.onedrive.sdk.extensions;

/**
 * Stand-in for the OneDrive SDK's identity of who owns or made an item.
 */
public class IdentitySet {

    public Identity user;

    public static class Identity {
        public String displayName;
        public String id;
    }
}
