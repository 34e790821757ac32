/*
 * Adapter for the list of excursions available to download. It is backed by a list of
 * ExcursionListItem rather than the ArrayAdapter's own storage, which is why getCount is
 * overridden. Each row shows the name and a readable size, plus either a download button or a
 * progress bar depending on the item's state. The button carries the item in its tag so the click
 * handler knows which excursion to fetch. Changes to the items appear after notifyDataSetChanged.
 */
package ru.obrelix.myguide;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class ExcursionDownloadArrayAdapter extends ArrayAdapter<String> {
    private final Context m_ctx;
    /**
     * Holds the list object passed in, and items are read on each getView, so state changes made
     * elsewhere show on the next refresh.
     */
    private List<ExcursionsManager.ExcursionListItem> m_items;

    public ExcursionDownloadArrayAdapter(Context context, List<ExcursionsManager.ExcursionListItem> items) {
        super(context, R.layout.excursions_download_row_view);
        m_ctx = context;
        m_items = items;
    }

    @Override
    public int getCount() {
        // The superclass was built without data, so the count must come from this list.
        return m_items.size();
    }

    static class ViewHolder {
        public TextView textExcName;
        public TextView textExcSize;
        public Button buttonDownload;
        public ProgressBar progressBar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        ViewHolder viewHolder;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) m_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.excursions_download_row_view, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.textExcName = (TextView)rowView.findViewById(R.id.excName);
            viewHolder.textExcSize = (TextView)rowView.findViewById(R.id.excSize);
            viewHolder.buttonDownload = (Button)rowView.findViewById(R.id.buttonDownloadExcursion);
            viewHolder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressBar1);
            rowView.setTag(viewHolder);
            viewHolder.buttonDownload.setTag(m_items.get(position));
        }
        else {
            viewHolder = (ViewHolder) rowView.getTag();
            // The button tag is re-pointed on every bind, because a recycled row may now stand for
            // a different item.
            viewHolder.buttonDownload.setTag(m_items.get(position));
        }

        ExcursionsManager.ExcursionListItem item = m_items.get(position);
        viewHolder.textExcName.setText(item.getName());
        // formatFileSize turns the byte count into a localized short form with a unit.
        String text = m_ctx.getResources().getString(R.string.excursion_size) + " " + Formatter.formatFileSize(m_ctx, item.getSize());
        viewHolder.textExcSize.setText(text);

        viewHolder.progressBar.setProgress(item.getPercents());
        // A finished download keeps the progress bar instead of going back to the button, so the
        // row offers no way to queue the item again.
        if(item.getDownloading() || item.getDownloadingFinished()) {
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.buttonDownload.setVisibility(View.GONE);
        }
        else {
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.buttonDownload.setVisibility(View.VISIBLE);
        }
        return rowView;
    }
}
