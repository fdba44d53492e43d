// Stand-in for the support library's RecyclerView: holds only the members this project calls.
// It is a vertical android.widget.ListView whose Adapter is a BaseAdapter that creates, recycles
// and binds ViewHolders. Rows are the item views themselves, so their own click and context-menu
// listeners work as they would in a RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public class RecyclerView extends ListView {

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // A ListView measures its rows itself; nothing to do.
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LinearLayoutManager layout) {
        layout.view = this;
    }

    // setAdapter is ListView's: an Adapter is a ListAdapter.
    @Override
    public Adapter getAdapter() {
        return (Adapter) super.getAdapter();
    }

    public static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {

        // The holder of each row view this adapter made (the view's tag is left to the subclass).
        private final Map<View, VH> holders = new HashMap<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        @Override
        public final int getCount() {
            return getItemCount();
        }

        // Rows are reached through the subclass, not through the ListView.
        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * The position serves as the id here, whereas the support adapter returns NO_ID (-1)
         * unless it is overridden.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            VH holder = convertView == null ? null : holders.get(convertView);
            if (holder == null) {
                holder = onCreateViewHolder(parent, 0);
                holders.put(holder.itemView, holder);
            }
            onBindViewHolder(holder, position);
            return holder.itemView;
        }
    }
}
