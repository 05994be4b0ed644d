/*
 * Binds Notice objects to RecyclerView rows inflated from a layout chosen by the caller. Each row
 * shows title, content, a link marker and an unread marker; the date is filled in only when the
 * layout is layout_notice_board, the one layout whose holder looks up a date view. The list is
 * held by reference, so its owner changes it in place and then notifies the adapter.
 */
package com.galrebex.jolly;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.jolly.Models.Notice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NoticeListAdapter extends RecyclerView.Adapter<NoticeListAdapter.MyViewHolder> {
    /**
     * This empty list is replaced by the constructor argument.
     */
    List<Notice> Notices = new ArrayList<Notice>();
    private LayoutInflater inflater;
    /**
     * Decides both which layout is inflated and whether the holder looks up a date view; other
     * layouts need not contain notice_date.
     */
    Integer layoutID;

    public NoticeListAdapter(Context context, Integer layoutID, List<Notice> Notices){
        inflater = LayoutInflater.from(context);
        this.layoutID = layoutID;
        this.Notices = Notices;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = inflater.inflate(layoutID, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        Notice currentItem = Notices.get(i);
        myViewHolder.titleTextView.setText(currentItem.getTitle());
        myViewHolder.contentTextView.setText(currentItem.getContent());
        // getUrl() must not be null here, because isEmpty() is called on it.
        if(!currentItem.getUrl().isEmpty()){
            myViewHolder.urlIndicator.setVisibility(View.VISIBLE);
        }else{
            myViewHolder.urlIndicator.setVisibility(View.GONE);
        }

        // Both branches set visibility because recycled holders would otherwise keep the marker
        // state of an earlier row.
        if(!currentItem.getRead()){
            myViewHolder.syncIndicator.setVisibility(View.VISIBLE);
        }else{
            myViewHolder.syncIndicator.setVisibility(View.GONE);
        }

        // Uses the same check as the holder, since dateTextView stays null for any other layout.
        if(layoutID == R.layout.layout_notice_board){
            try{
                String DateString = currentItem.getDate();
                // Turns the stored year, month-number and day string into abbreviated month,
                // two-digit day and year, as in the message list.
                Date date = new SimpleDateFormat("yyyy MM dd", Locale.ENGLISH).parse(DateString);
                String NewString = new SimpleDateFormat("MMM dd, yyyy").format(date );
                myViewHolder.dateTextView.setText(NewString);
            }catch (ParseException e){
                e.printStackTrace();
                myViewHolder.dateTextView.setText("");
            }
        }

    }

    @Override
    public int getItemCount() {
        return Notices.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView titleTextView;
        TextView contentTextView;
        ImageView urlIndicator;
        ImageView syncIndicator;
        TextView dateTextView;


        public MyViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.notice_title);
            contentTextView = (TextView) itemView.findViewById(R.id.notice_content);
            urlIndicator = (ImageView) itemView.findViewById(R.id.notice_url_indicator);
            syncIndicator = (ImageView) itemView.findViewById(R.id.notice_sync_indicator);
            // The holder reads the adapter's layoutID, which works because it is an inner class
            // tied to its adapter instance.
            if(layoutID == R.layout.layout_notice_board) {
                dateTextView = (TextView) itemView.findViewById(R.id.notice_date);
            }
        }
    }

}
