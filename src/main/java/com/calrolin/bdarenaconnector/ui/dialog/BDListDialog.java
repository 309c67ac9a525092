/*
 * Shows a titleless, cancelable dialog that lists strings and reports the string the user taps
 * back to a target fragment. newInstance stores the strings in the arguments bundle and records
 * the listener as the target fragment. onCreateDialog later reads the strings and wraps each one
 * in a one-entry row map. It binds the rows through a SimpleAdapter to layouts found by name in
 * the host app's package. A tap looks up the row, passes the dialog's tag and the string to the
 * target, then dismisses the dialog.
 */
package com.calrolin.bdarenaconnector.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calrolin.bdarenaconnector.BDArenaUISettings;

import java.util.ArrayList;
import java.util.HashMap;

public class BDListDialog extends DialogFragment implements AdapterView.OnItemClickListener, SimpleAdapter.ViewBinder {

    /**
     * Rows backing the adapter, rebuilt on each onCreateDialog; every row maps the single key
     * "item" to one string from the argument list, in the same order.
     */
    private ArrayList<HashMap<String, Object>> map;

    public interface BDListDialogListener {
        public void onItemSelected(String dialogTag, String itemText);
    }

    /**
     * The listener is cast to Fragment to become the target, so it must be one; onItemClick later
     * casts the target back, so that fragment must also implement BDListDialogListener.
     */
    public static BDListDialog newInstance(BDListDialogListener targetFragment, ArrayList<String> arrayList) {
        BDListDialog dialog = new BDListDialog();

        Bundle args = new Bundle();
        args.putStringArrayList("list", arrayList);
        dialog.setArguments(args);

        dialog.setTargetFragment((Fragment) targetFragment, 1);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int layoutResourceId = this.getResources().getIdentifier("bdarenaconnector_list_dialog_fragment_layout", "layout",
                this.getActivity().getPackageName());
        RelativeLayout mainLayout = (RelativeLayout) this.getActivity().getLayoutInflater().inflate(layoutResourceId, null, false);

        ListView listView = (ListView) mainLayout
                .findViewById(this.getResources().getIdentifier("listView", "id", this.getActivity().getPackageName()));

        // Read from the arguments set in newInstance, so the dialog must be built through that
        // method; an empty list gives a list view with no rows.
        ArrayList<String> arrayList = getArguments().getStringArrayList("list");

        map = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < arrayList.size(); i++) {
            HashMap<String, Object> aux = new HashMap<String, Object>();
            aux.put("item", arrayList.get(i));
            map.add(aux);
        }

        String[] from = { "item" };
        // The single "item" key in from is bound to the view whose id name is textView inside each
        // item layout.
        int[] to = { this.getResources().getIdentifier("textView", "id", this.getActivity().getPackageName()) };

        int itemResourceId = this.getResources().getIdentifier("bdarenaconnector_listview_item_layout", "layout",
                this.getActivity().getPackageName());
        SimpleAdapter adapter = new SimpleAdapter(getActivity(), map, itemResourceId, from, to);
        adapter.setViewBinder(this);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        Dialog dialog = new Dialog(this.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(mainLayout);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // SimpleAdapter returns the row map at pos, so the text is the string that sat at that
        // index of the argument list.
        String itemText = (String) ((HashMap<String, Object>) parent.getItemAtPosition(pos)).get("item");

        BDListDialogListener caller = (BDListDialogListener) getTargetFragment();
        caller.onItemSelected(this.getTag(), itemText);

        dismiss();
    }

    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {

        // For text views only the typeface is changed and false is returned, which makes
        // SimpleAdapter fall back to its own binding and set the text itself.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(BDArenaUISettings.getBoldTypeface());
        } else {
            if (view.getId() == this.getResources().getIdentifier("textView", "id", this.getActivity().getPackageName())) {
                TextView obj = (TextView) view;
                obj.setText((String) data);
                return true;
            }
        }

        return false;
    }
}
