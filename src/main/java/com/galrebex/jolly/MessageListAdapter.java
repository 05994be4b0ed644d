/*
 * Binds a list of Message objects to RecyclerView rows inflated from layout_messages. Each row
 * shows a "To"/"From" line with the contact, the message text, an unread marker and a reformatted
 * date. The list is held by reference, so the owner changes it in place and then calls a notify
 * method.
 */
package com.galrebex.jolly;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrebex.jolly.Models.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MyViewHolder> {
    /**
     * Assigned from the constructor argument, not copied, so the adapter always shows the caller's
     * current list contents.
     */
    List<Message> Messages;
    private LayoutInflater inflater;


    public MessageListAdapter(Context context, List<Message> Messages){
        inflater = LayoutInflater.from(context);
        this.Messages = Messages;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Passing the parent with attachToRoot false gives the row layout params from the parent
        // without adding it; RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.layout_messages, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        Message currentItem = Messages.get(i);
        StringBuilder contentBuilder = new StringBuilder();
        // Any type other than SENT gets "From "; for example, a sent message to contact X reads
        // "To X" and any other reads "From X".
        if(currentItem.getType() == Message.SENT){
            contentBuilder.append("To ");
        }else{
            contentBuilder.append("From ");
        }
        contentBuilder.append(currentItem.getContact());
        myViewHolder.titleTextView.setText(contentBuilder.toString());
        myViewHolder.contentTextView.setText(currentItem.getContent());

        // Both branches set visibility because holders are reused; without the GONE branch a read
        // row could keep the marker left by an earlier unread row.
        if(!currentItem.getRead()){
            myViewHolder.syncIndicator.setVisibility(View.VISIBLE);
        }else{
            myViewHolder.syncIndicator.setVisibility(View.GONE);
        }

        try{
            String DateString = currentItem.getDate();
            // The stored string must be year, month number and day separated by spaces; it is
            // shown as abbreviated month name, two-digit day, comma and year.
            Date date = new SimpleDateFormat("yyyy MM dd", Locale.ENGLISH).parse(DateString);
            String NewString = new SimpleDateFormat("MMM dd, yyyy").format(date);
            myViewHolder.dateTextView.setText(NewString);
        }catch (ParseException e){
            e.printStackTrace();
            myViewHolder.dateTextView.setText("");
        }

    }

    @Override
    public int getItemCount() {
        return Messages.size();
    }

    /**
     * Looks up the four views once per inflated row so each bind only sets values.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{
        TextView titleTextView;
        TextView contentTextView;
        TextView dateTextView;
        ImageView syncIndicator;


        public MyViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.message_candidate);
            contentTextView = (TextView) itemView.findViewById(R.id.message_content);
            dateTextView = (TextView) itemView.findViewById(R.id.message_date);
            syncIndicator = (ImageView) itemView.findViewById(R.id.message_sync_indicator);
        }
    }

}
