/*
 * List adapter that turns a SparseArray of MenuItem2 into one TextView row per entry, with the
 * icon left of the title and premium entries bold in the level_2 color. Positions map to the
 * array's sorted keys, getItemId returns the key, and addItem and removeItem refresh the list.
 */
package sidemenu;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rennenia.soundmeter.R;

/**
 * The side menu's entries in the order of their ids. A tap on an entry calls onItemClick with
 * its id.
 */
public class MenuAdapter extends BaseAdapter {
    private final Context context;
    /**
     * The caller's array is stored, not copied. SparseArray keeps its keys ascending, so adding
     * ids 3, 1, 7 puts 1, 3, 7 at positions 0, 1, 2.
     */
    private final SparseArray<MenuItem2> items;

    public MenuAdapter(Context context, SparseArray<MenuItem2> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Empty by default; subclasses override it to act on the tapped entry's id.
     */
    public void onItemClick(int id) {
    }

    public void removeItem(int id) {
        items.remove(id);
        notifyDataSetChanged();
    }

    public void addItem(int id, MenuItem2 item) {
        // put replaces any entry with the same id, so ids stay unique.
        items.put(id, item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem2 getItem(int position) {
        return items.valueAt(position);
    }

    @Override
    public long getItemId(int position) {
        return items.keyAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused only when it is a TextView; every property is set again below,
        // so nothing from a previous entry remains.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        MenuItem2 item = getItem(position);
        // Converts 12 dp to pixels: at density 2.0 this is 24 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        row.setPadding(padding, padding, padding, padding);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setCompoundDrawablePadding(padding);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        row.setText(item.title);
        row.setTextColor(ContextCompat.getColor(context, item.premium ? R.color.level_2 : R.color.text_light));
        row.setTypeface(null, item.premium ? Typeface.BOLD : Typeface.NORMAL);
        // The id is read at bind time, so a recycled row's listener reports the entry the row now
        // shows.
        final int id = items.keyAt(position);
        row.setOnClickListener(v -> onItemClick(id));
        return row;
    }
}
