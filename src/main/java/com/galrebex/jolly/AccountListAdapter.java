/*
 * Fills each row of the accounts list with one student's name and a circular photo loaded by
 * Picasso, and reuses recycled row views where the list supplies them.
 */
package com.galrebex.jolly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galrebex.jolly.Models.Student;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AccountListAdapter extends ArrayAdapter<Student> {

    public AccountListAdapter(Context context, List<Student> students) {
        super(context, R.layout.layout_accounts, students);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View customView = convertView;
        // Inflates only when the list has no recycled row to hand back. A reused view already
        // holds the two child views looked up below.
        if(customView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            customView = inflater.inflate(R.layout.layout_accounts, null);
        }

        Student student = getItem(position);
        String Name = student.getName();
        String URL = student.getUrl();

        TextView StudentName = (TextView) customView.findViewById(R.id.accounts_name);
        CircleImageView StudentImage = (CircleImageView) customView.findViewById(R.id.accounts_image);

        StudentName.setText(Name);
        // Picasso rejects an empty path, so a blank photo URL is swapped for a fixed non-empty
        // address. The placeholder covers loading, the error image covers any failed load, and
        // both are resized to 80 by 80.
        String imageUrl = (URL.isEmpty()) ? "http://google.com" : URL;
        Picasso.with(getContext()).load(imageUrl).centerCrop().placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder).resize(80, 80).into(StudentImage);

        return customView;
    }
}
