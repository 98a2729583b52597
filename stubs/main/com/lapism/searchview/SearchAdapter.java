/*
 * Stand-in for the search widget library com.lapism.searchview, which no registry here serves
 * (see README). Lists the suggestions; a click hands on the item's value.
 */
package com.lapism.searchview;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows each suggestion as a plain TextView with 16sp text and 12dp padding, copying the given
 * lists; a click hands the listener, if set, the row's current position and the item's value as a
 * String, or null.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
    private final Context context;
    private List<SearchItem> suggestions;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position, String text);
    }

    public SearchAdapter(Context context, List<SearchItem> suggestions) {
        this.context = context;
        this.suggestions = new ArrayList<>(suggestions);
    }

    public void setSuggestionsList(List<SearchItem> suggestions) {
        this.suggestions = new ArrayList<>(suggestions);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView textView = new TextView(context);
        textView.setId(R.id.textView_item_text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SearchItem item = suggestions.get(position);
        holder.text.setText(item.getText());
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                CharSequence value = item.getValue();
                onItemClickListener.onItemClick(v, holder.getAdapterPosition(), value == null ? null : value.toString());
            }
        });
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView itemView) {
            super(itemView);
            text = itemView;
        }
    }
}
