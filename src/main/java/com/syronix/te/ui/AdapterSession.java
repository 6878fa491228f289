/*
 * A FlexibleAdapter row showing one saved session from ConfItemSession. bindViewHolder writes the
 * title and an address line, and wires clicks back to the IAdapterSession host: tapping the row
 * only records its position as selected, while the connect button records it and then passes this
 * item to onConnectClick. Equality and hashing follow the wrapped session, so the adapter matches
 * rows by session.
 */
package com.syronix.te.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.R;
import com.syronix.te.conf.ConfItemSession;
import com.syronix.te.utils.Utils;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class AdapterSession extends AbstractFlexibleItem<AdapterSession.ViewHolder> {

    private final IAdapterSession listener;
    private final ConfItemSession itemSession;

    public AdapterSession(IAdapterSession listener, ConfItemSession itemSession) {
        this.listener = listener;
        this.itemSession = itemSession;
    }

    public ConfItemSession getItemSession() {
        return itemSession;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        holder.textTitle.setText(itemSession.getValueTitle());

        String content;
        if (itemSession.getType().equals("web")) {
            content = Utils.format("%s", itemSession.getValueIp());
        } else {
            content = Utils.format("%s:%d", itemSession.getValueIp(), itemSession.getValuePort());
        }
        holder.textContent.setText(content);

        // Looks the position up at click time, as rows may have moved since this bind.
        holder.itemView.setOnClickListener(view -> listener.setSelectedItemPosition(holder.getFlexibleAdapterPosition()));
        // Listeners are set on every bind, replacing those left by an earlier item when the holder
        // is recycled.
        holder.buttonConnect.setOnClickListener(view -> {
            // Selection is set before onConnectClick, so the host can read it through
            // getSelectedItemPosition.
            listener.setSelectedItemPosition(holder.getFlexibleAdapterPosition());
            listener.onConnectClick(this);
        });
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof AdapterSession) {
            return itemSession.equals(((AdapterSession) o).getItemSession());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return itemSession.hashCode();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.adapter_session;
    }

    static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.textTitle)
        TextView textTitle;
        @BindView(R.id.textContent)
        TextView textContent;
        @BindView(R.id.buttonConnect)
        ImageButton buttonConnect;

        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }
    }

}
