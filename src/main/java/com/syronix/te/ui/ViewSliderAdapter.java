/*
 * A RecyclerView adapter with one page per entry of a layout-id array; each page inflates its own
 * layout and leaves filling it to the IViewSliderAdapter callback.
 */
package com.syronix.te.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class ViewSliderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final IViewSliderAdapter listener;
    private final int[] layouts;

    public interface IViewSliderAdapter {
        void onBindView(ViewSliderAdapter adapter, View item, int position);
    }

    public static class SliderViewHolder extends RecyclerView.ViewHolder {
        public SliderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public ViewSliderAdapter(int[] layouts, IViewSliderAdapter listener) {
        this.listener = listener;
        this.layouts = layouts;
    }

    /**
     * Only the shared array changes; no notify call is made, so the RecyclerView picks up the new
     * layout only when it next asks for that position's view type.
     */
    public void setLayout(int position, int layout) {
        this.layouts[position] = layout;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type is the layout resource id itself (see getItemViewType), so it can be
        // inflated directly.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new SliderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (listener != null) {
            listener.onBindView(this, holder.itemView, position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return layouts[position];
    }

    @Override
    public int getItemCount() {
        return layouts.length;
    }
}
