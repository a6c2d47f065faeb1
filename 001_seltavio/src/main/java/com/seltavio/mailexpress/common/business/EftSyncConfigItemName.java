package com.seltavio.mailexpress.common.business;

/**
 * The configuration items that are synchronized with the EFT server; the default data holds one
 * row per item.
 */
public enum EftSyncConfigItemName {
    /**
     * Each constant needs a matching row in the default data.
     */
    USERS,
    GROUPS,
    VIRTUAL_FOLDERS,
    PERMISSIONS
}
