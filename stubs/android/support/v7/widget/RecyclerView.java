// Stand-in for the Android Support Library's RecyclerView (not served here): a vertical list built on
// the platform ListView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

public class RecyclerView extends ListView {

    private Adapter<?> adapter;
    private LinearLayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** No-op: a ListView sizes itself. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        if (this.layoutManager != null && this.layoutManager != layoutManager) {
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            layoutManager.recyclerView = this;
        }
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    @Override
    public Adapter<?> getAdapter() {
        return adapter;
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public long getItemId(int position) {
            // Gives the position as the id, where the library's Adapter.getItemId returns NO_ID
            // (-1) unless overridden.
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Always null; the library's Adapter has no such method.
            return null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            VH holder = null;
            if (convertView != null) {
                holder = (VH) convertView.getTag();
            }
            if (holder == null) {
                holder = onCreateViewHolder(parent, getItemViewType(position));
                holder.itemView.setTag(holder);
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
