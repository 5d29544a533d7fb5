/*
 * Adapts a list of any item type for a RecyclerView. The caller's Binder builds each row view and
 * fills it per item, and an optional OnClick receives row taps. setItems copies the given list
 * into the adapter's own list and redraws every row.
 */
package com.zalvarex.iptv.ui;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Generic RecyclerView adapter with a bind callback. */
public class ListAdapter<T> extends RecyclerView.Adapter<ListAdapter.VH> {

    public interface Binder<T> {
        View create(Context ctx);              // build the row view
        void bind(View row, T item, int pos);  // fill it for this item
    }
    public interface OnClick<T> { void onClick(T item, int pos); }

    private final List<T> data = new ArrayList<>();
    private final Binder<T> binder;
    private OnClick<T> onClick;

    public ListAdapter(Binder<T> binder) { this.binder = binder; }

    public ListAdapter<T> click(OnClick<T> c) { this.onClick = c; return this; }

    public void setItems(List<T> items) {
        data.clear();
        // Because of the copy, the caller may clear or refill its list afterwards without changing
        // what is shown until the next setItems; null just empties the adapter.
        if (items != null) data.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it trigger no redraw.
     */
    public List<T> items() { return data; }

    @Override public VH onCreateViewHolder(ViewGroup parent, int vt) {
        View row = binder.create(parent.getContext());
        // A row that sets no size spans the list, as a grid's cells already do.
        if (row.getLayoutParams() == null) row.setLayoutParams(new RecyclerView.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return new VH(row);
    }

    @Override public void onBindViewHolder(final VH h, int pos) {
        final T item = data.get(pos);
        binder.bind(h.itemView, item, pos);
        if (onClick != null) {
            // The item is the one bound to this row, while the position is read when the tap
            // happens.
            h.itemView.setOnClickListener(v -> onClick.onClick(item, h.getBindingAdapterPosition()));
        }
    }

    @Override public int getItemCount() { return data.size(); }

    public T get(int pos) { return data.get(pos); }

    static class VH extends RecyclerView.ViewHolder {
        VH(View v) { super(v); }
    }
}
