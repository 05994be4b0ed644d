/*
 * Binds Location items to RecyclerView rows that show the stop name and how long ago the stop time
 * was. Each row uses layout_location_item, whose two TextViews MyViewholder looks up once.
 */
package com.galrebex.jolly;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrebex.jolly.Models.Location;

import java.util.ArrayList;
import java.util.Calendar;

public class LocationListAdapter extends RecyclerView.Adapter<LocationListAdapter.MyViewholder> {

    Context context;
    ArrayList<Location> locationList;

    public LocationListAdapter(Context context, ArrayList<Location> locationList) {
        this.context = context;
        this.locationList = locationList;
    }

    @Override
    public MyViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_location_item, parent, false);
        return new MyViewholder(view);

    }

    @Override
    public void onBindViewHolder(MyViewholder holder, int position) {

        Location location = locationList.get(position);
        holder.stopTextView.setText(location.getLocation());

        // Subtracting the stop's hours and minutes from the current time leaves the elapsed time
        // in HOUR_OF_DAY and MINUTE, wrapped within one day. At 10:20, a stop at 08:05 gives 2 h
        // 15 min, shown as "2 h ago", and a stop at 10:05 gives "15 min ago".
        Calendar difference = Calendar.getInstance();
        // The time needs at least two ":"-separated numeric parts, such as "08:05:00", or parsing
        // throws.
        String[] stopTimeString = location.getTime().split(":");
        difference.add(Calendar.HOUR_OF_DAY, -Integer.valueOf(stopTimeString[0]));
        difference.add(Calendar.MINUTE, -Integer.valueOf(stopTimeString[1]));

        int differenceHour = difference.get(Calendar.HOUR_OF_DAY);
        int differenceMinute = difference.get(Calendar.MINUTE);

        // Under 6 hours shows relative text; otherwise the stored time is shown as is. This also
        // covers a stop later than now, since that wraps to a large hour count.
        if (differenceHour < 6)
            if (differenceHour > 0)
                holder.timeTextView.setText(differenceHour + " h ago");
            else
                holder.timeTextView.setText(differenceMinute + " min ago");
        else
            holder.timeTextView.setText("At " + location.getTime());

    }

    @Override
    public int getItemCount() {
        return locationList.size();
    }

    public class MyViewholder extends RecyclerView.ViewHolder {

        TextView stopTextView, timeTextView;

        public MyViewholder(View itemView) {
            super(itemView);
            stopTextView = (TextView) itemView.findViewById(R.id.location_stop);
            timeTextView = (TextView) itemView.findViewById(R.id.location_time);
        }
    }

}
