/*
 * Shows each IpdoorCallLog as a list row. A new row is inflated only when no recycled view is
 * passed in, and its child views are cached in a ViewHolder stored as the view's tag. Each call to
 * getView then fills the row: the timestamp becomes date and time text, the thumb bytes become the
 * image, the status sets the background colour and the bell number picks an icon.
 */
package com.zentaria.ipdoor.calllog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaria.ipdoor.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CallLogAdapter extends ArrayAdapter<IpdoorCallLog> {

    private LayoutInflater inflater;

    private int resource;

    /**
     * resource is the row layout id; getView inflates it whenever it has no recycled view to
     * reuse.
     */
    public CallLogAdapter(Context context, int resource, List<IpdoorCallLog> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        IpdoorCallLog callLog = getItem(position);

        if (convertView == null) {
            // attachToRoot is false because the list adds the returned row to parent itself; the
            // findViewById lookups run once per new row and are kept in the holder for reuse.
            convertView = inflater.inflate(resource, parent, false);
            holder = new ViewHolder();
            holder.date = (TextView) convertView.findViewById(R.id.call_log_date);
            holder.time = (TextView) convertView.findViewById(R.id.call_log_time);
            holder.image = (ImageView) convertView.findViewById(R.id.call_log_icon);
            holder.bell = (ImageView) convertView.findViewById(R.id.call_log_bell_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // timestamp is epoch milliseconds; one instant gives a day-month-year string and a
        // separate 24-hour time string, both in the device's default locale and time zone.
        Date resultdate = new Date(callLog.timestamp);
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MMM-yyyy");
        String date = sdf1.format(resultdate) ;
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
        String time = sdf2.format(resultdate) ;
        holder.date.setText(date);
        holder.time.setText(time);

        // thumb must be non-null; if the bytes cannot be decoded, decodeByteArray returns null and
        // the image view is left empty.
        Bitmap bitmap = BitmapFactory.decodeByteArray(callLog.thumb, 0, callLog.thumb.length);
        holder.bitmap = bitmap;

        holder.image.setImageBitmap(bitmap);

        // Status 0 (answered) gives a green row and status 1 (aborted) a red one.
        if (callLog.status == 0) {
            convertView.setBackgroundColor(Color.parseColor("#55b178"));
        }
        if (callLog.status == 1) {
            convertView.setBackgroundColor(Color.parseColor("#af1935"));
        }

        // Bells 1 to 4 get a numbered icon. Any other value clears the drawable, so a reused row
        // never keeps the previous item's number.
        switch (callLog.bellNumber) {
            case 1:
                holder.bell.setImageResource(R.drawable.ic_looks_one_white_24dp);
                break;
            case 2:
                holder.bell.setImageResource(R.drawable.ic_looks_two_white_24dp);
                break;
            case 3:
                holder.bell.setImageResource(R.drawable.ic_looks_3_white_24dp);
                break;
            case 4:
                holder.bell.setImageResource(R.drawable.ic_looks_4_white_24dp);
                break;
            default:
                holder.bell.setImageDrawable(null);
                break;
        }

        return convertView;
    }

    /**
     * Besides the cached views, it keeps the last bitmap decoded for this row so getImage can
     * return it.
     */
    public static class ViewHolder {

        TextView date;
        TextView time;
        ImageView image;
        ImageView bell;
        Bitmap bitmap;

        public Bitmap getImage() {
            return bitmap;
        }

    }

}
