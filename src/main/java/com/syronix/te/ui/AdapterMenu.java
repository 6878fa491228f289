/*
 * A FlexibleAdapter list item for one menu entry, holding an id, a title and an icon resource.
 * FlexibleAdapter inflates getLayoutRes and wraps the view in createViewHolder, where
 * ButterKnife.bind fills the holder's fields; bindViewHolder then copies the title and icon into
 * them. Items are matched by id alone.
 */
package com.syronix.te.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.syronix.te.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class AdapterMenu extends AbstractFlexibleItem<AdapterMenu.ViewHolder> {

    private final int id;
    private final String title;
    private final int iconId;

    public AdapterMenu(int id, String title, int iconId) {
        this.id = id;
        this.title = title;
        this.iconId = iconId;
    }

    public int getId() {
        return id;
    }

    @Override
    public ViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, ViewHolder holder, int position, List<Object> payloads) {
        holder.textTitle.setText(title);
        holder.imageIcon.setImageResource(iconId);
    }

    /**
     * Two entries with the same id are equal even if their title or icon differ; hashCode uses the
     * same id, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AdapterMenu) {
            AdapterMenu other = (AdapterMenu) o;
            return other.getId() == getId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(getId()).hashCode();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.adapter_menu;
    }

    static class ViewHolder extends FlexibleViewHolder {
        @BindView(R.id.imageIcon)
        ImageView imageIcon;
        @BindView(R.id.textTitle)
        TextView textTitle;

        /**
         * ButterKnife.bind fills imageIcon and textTitle here, so they are set before any
         * bindViewHolder reads them.
         */
        ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            ButterKnife.bind(this, view);
        }
    }

}
