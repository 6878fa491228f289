/*
 * Receives the id of the popup menu entry the user clicked.
 */
package com.syronix.te.ui;

public interface IPopupMenu {
    void onPopupMenuClick(int id);
}
