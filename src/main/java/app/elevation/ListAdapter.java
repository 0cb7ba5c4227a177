package app.elevation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.garlaro.garlaro11.MapsActivity2;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A list adapter over JSONObject rows: each key's value is bound to the view of the same index
 * (0 = not shown), text to a TextView and a drawable id to an ImageView. A click on a row's image
 * goes to the map screen's onListItemClicked.
 */
public class ListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList items;
    private final int layout;
    private final String[] keys;
    private final int[] viewIds;

    public ListAdapter(Context context, ArrayList items, int layout, String[] keys, int[] viewIds) {
        this.context = context;
        this.items = items;
        this.layout = layout;
        this.keys = keys;
        this.viewIds = viewIds;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(layout, parent, false);
        JSONObject row = (JSONObject) items.get(position);
        for (int i = 0; i < keys.length; i++) {
            if (viewIds[i] == 0) continue;
            View child = view.findViewById(viewIds[i]);
            if (child instanceof ImageView) {
                ((ImageView) child).setImageResource(row.optInt(keys[i]));
                if (context instanceof MapsActivity2) {
                    child.setOnClickListener(v -> ((MapsActivity2) context).onListItemClicked(items, position));
                }
            } else if (child instanceof TextView) {
                ((TextView) child).setText(row.optString(keys[i]));
            }
        }
        return view;
    }
}
