/*
 * Callback for a side navigation click, giving the item's ID and text.
 */
package com.welvinor.slauncher.android.ui;

public interface ISideNavigationCallback {
    void onSideNavigationItemClick(int itemId, String itemText);
}
