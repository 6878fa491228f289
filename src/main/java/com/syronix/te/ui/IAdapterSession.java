/*
 * Callbacks AdapterSession rows use to report selection and connect clicks to their host.
 */
package com.syronix.te.ui;

public interface IAdapterSession {
    int getSelectedItemPosition();

    void setSelectedItemPosition(int position);

    void onConnectClick(AdapterSession adapterSession);
}
