/*
 * Callback interface handed to the emulator through TerminalView.createEmulator, with a single
 * method taking a row and a column.
 */
package com.syronix.te.termux.view;

public interface ITerminalListener {
    public void onCursorChanged(int row, int col);
}
