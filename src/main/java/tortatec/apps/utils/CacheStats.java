package tortatec.apps.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter over the junk file list itself, so changes to that list show after
 * notifyDataSetChanged. Each row shows the file's name and size.
 */
public class CacheStats extends ArrayAdapter<FileItem> {

    public CacheStats(Context context, ArrayList<FileItem> items) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        FileItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.name);
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.size);
        return row;
    }
}
