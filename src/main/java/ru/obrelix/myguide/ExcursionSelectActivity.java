/*
 * Lists the excursions from the native renderer and, on a tap, opens ExcursionDetailsActivity for
 * the excursion id at the tapped position.
 */
package ru.obrelix.myguide;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

public class ExcursionSelectActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.excursion_select);


        String[] excNames = renderJNI.getExcursionsList();
        int[] excIds = renderJNI.getExcursionsIdList();
        ExcursionArrayAdapter adapter = new ExcursionArrayAdapter(this, excNames, excIds);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Log.i("MyGuide", "onListItemClick "+position);
        // Fetches the id list again and indexes it by position, which assumes the native lists
        // keep the same order and length as when the adapter was built.
        int[] excIds = renderJNI.getExcursionsIdList();
        int excId = excIds[position];
        Intent myIntent = new Intent(v.getContext(), ExcursionDetailsActivity.class);
        myIntent.putExtra(ExcursionDetailsActivity.EXCURSION_ID, excId);
        startActivity(myIntent);
    }
}
