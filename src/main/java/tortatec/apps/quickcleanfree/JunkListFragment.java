/*
 * Shows the junk files in a ListView whose adapter is mainActivity.fileAdapter, bound each time
 * refreshList is called. Tapping a row shows that file's full path in a toast. mainActivity is a
 * public field that other code must assign before either call.
 */
package tortatec.apps.quickcleanfree;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import tortatec.apps.utils.FileItem;

/**
 * Container for the list of all junk files
 */

public class JunkListFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Set from outside; refreshList and onItemClick both read its fileAdapter.
     */
    public MainActivity mainActivity;
    private Context context;
    private ListView junkList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflate the layout
        View view = inflater.inflate(R.layout.junk_layout, container, false);

        context = getActivity();
        junkList = (ListView) view.findViewById(R.id.junkFilesList);
        // The empty view shows while the adapter is unset or holds no rows.
        junkList.setEmptyView(view.findViewById(R.id.empty));
        junkList.setOnItemClickListener(this);

        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/quattr.ttf");
        TextView emptyView = (TextView) view.findViewById(R.id.empty);
        emptyView.setTypeface(font);

        return view;
    }

    public void refreshList()
    {try{junkList.setAdapter(mainActivity.fileAdapter);}catch(Exception e){}}


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        //show the full path
        FileItem currentItem = mainActivity.fileAdapter.getItem(position);
        Toast.makeText(getActivity(), currentItem.path, Toast.LENGTH_SHORT).show();
    }
}
