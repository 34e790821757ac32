/*
 * List adapter for the excursion picker. Each row shows the excursion name from the names array
 * and a preview image looked up by the id at the same index. Row views are recycled through a
 * ViewHolder kept in the view tag, so inflation and view lookups happen once per row view.
 */
package ru.obrelix.myguide;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ExcursionArrayAdapter extends ArrayAdapter<String> {
    private final Context m_ctx;
    private final String[] m_values;
    /**
     * Parallel to m_values: index i holds the id of the excursion named at index i, so it must be
     * at least as long.
     */
    private final int[] m_valuesId;

    public ExcursionArrayAdapter(Context context, String[] values, int[] valuesId) {
        super(context, R.layout.excursion_select_row_view, values);
        m_ctx = context;
        m_values = values;
        m_valuesId = valuesId;
    }

    static class ViewHolder {
        public ImageView imageView;
        public ImageView imageViewDetails;
        public TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        ViewHolder viewHolder;
        // A fresh row is inflated and its child views cached; a recycled row reuses the cached
        // holder.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) m_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.excursion_select_row_view, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) rowView.findViewById(R.id.excursionimage);
            viewHolder.textView = (TextView) rowView.findViewById(R.id.excursionname);
            rowView.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder)rowView.getTag();

        Bitmap bitmap = null;
        int id = m_valuesId[position];
        String[] fileListImg = renderJNI.getExcursionImages(id);
        // Only the first image of the excursion is used, swapped for its preview variant, e.g.
        // city.png becomes city_preview.png. Names that do not end in .png are loaded unchanged.
        if (fileListImg.length>0) {
            String fileName = fileListImg[0];
            // Change to preview
            if (fileName.endsWith(".png")) {
                int idx = fileName.lastIndexOf(".png");
                fileName = fileName.substring(0,idx)+"_preview.png";
            }
            bitmap = ContainerHelper.getImage(fileName);

        }

        // Falls back to the launcher icon when there is no image or it fails to load, which also
        // replaces any image left over from a recycled row.
        if (bitmap!=null)
            viewHolder.imageView.setImageBitmap(bitmap);
        else
            viewHolder.imageView.setImageResource(R.drawable.ic_launcher);
        viewHolder.textView.setText(m_values[position]);

        return rowView;
    }
}
