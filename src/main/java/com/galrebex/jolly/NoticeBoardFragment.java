/*
 * Shows the current session's notices in a two-column staggered grid and lets the user filter them
 * by text. Notices are loaded from DatabaseHandler into the shared Utils.NOTICES list, which stays
 * the unfiltered source; the fragment's own Notices list is the filtered view the adapter
 * displays, rebuilt through searchFor. Tapping a notice marks it read and stores it, then opens
 * its URL or shows its text in a dialog. While the fragment is resumed, a local "notices"
 * broadcast reloads the list from the database and clears the search.
 */
package com.galrebex.jolly;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrebex.jolly.Models.Notice;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class NoticeBoardFragment extends Fragment {
    /**
     * Handed to the adapter by reference, so it is only ever changed in place with clear and
     * addAll; reassigning it would leave the adapter showing the old list.
     */
    private List<Notice> Notices;
    private NoticeListAdapter noticeListAdapter;
    private RecyclerView NoticeRecyclerView;
    private SyncData SD;
    private DatabaseHandler DB;
    private BroadcastReceiver broadcastReceiver;

    private boolean ExecuteOnResume = false;

    public static NoticeBoardFragment newInstance(){
        return new NoticeBoardFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notice_board, container, false);

        DB = new DatabaseHandler(getActivity());
        // Replaces the shared unfiltered list each time the view is created, so later resets and
        // searches work from the database state at this point or after the latest broadcast.
        Utils.NOTICES = DB.GetNotices(Utils.SESSION_ID);
        Notices = new ArrayList<>();
        // Copies the entries instead of aliasing Utils.NOTICES, since a search clears Notices and
        // must not empty the source.
        Notices.addAll(Utils.NOTICES);

        noticeListAdapter = new NoticeListAdapter(getActivity(), R.layout.layout_notice_board, Notices);
        NoticeRecyclerView = (RecyclerView) rootView.findViewById(R.id.notice_recyclerview);
        NoticeRecyclerView.setAdapter(noticeListAdapter);
        // Two columns scrolling vertically; rows may differ in height.
        NoticeRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        final EditText searchText = (EditText) rootView.findViewById(R.id.search_text);
        ImageButton searchButton = (ImageButton) rootView.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lowercased to match the lowercased fields in searchFor, which makes the search
                // case-insensitive.
                String content = searchText.getText().toString().toLowerCase();
                searchFor(content);
                // An empty query restores the full list; a non-empty one is kept as the hint and
                // the list is rebuilt from matches only.
                if(content.isEmpty()){
                    searchText.setHint("Search");
                    Notices.clear();
                    Notices.addAll(Utils.NOTICES);
                }
                else {
                    searchText.setHint(content);
                    Notices.clear();
                    searchFor(content);
                    Log.i("Notice", "Notices filtered");
                }
                noticeListAdapter.notifyDataSetChanged();
                // Dropping focus triggers the focus listener below, which hides the soft keyboard.
                searchText.clearFocus();
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; returning false for any other
                // action leaves it to the EditText's default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String content = searchText.getText().toString().toLowerCase();
                    if(content.isEmpty()){
                        searchText.setHint("Search");
                        Notices.clear();
                        Notices.addAll(Utils.NOTICES);
                    }
                    else {
                        searchText.setHint(content);
                        Notices.clear();
                        searchFor(content);
                        Log.i("Notice", "Notices filtered");
                    }
                    noticeListAdapter.notifyDataSetChanged();
                    searchText.clearFocus();
                    return true;
                }
                return false;
            }
        });

        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Hides the keyboard whenever the field loses focus, including after each
                // clearFocus call following a search.
                if(!hasFocus){
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

            }
        });

        // Filters live as the text changes, using the same empty/non-empty rule as the button and
        // the search action.
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = searchText.getText().toString().toLowerCase();
                if(content.isEmpty()){
                    searchText.setHint("Search");
                    Notices.clear();
                    Notices.addAll(Utils.NOTICES);
                }
                else {
                    searchText.setHint(content);
                    Notices.clear();
                    searchFor(content);
                }
                noticeListAdapter.notifyDataSetChanged();
            }
        });

        NoticeRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), NoticeRecyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Position comes from getChildAdapterPosition and is -1 if the row has no adapter
                // position at that moment, as while the list is laid out anew; such a tap is dropped.
                if (position == RecyclerView.NO_POSITION)
                    return;
                // Positions index the filtered list the adapter shows, not Utils.NOTICES, so they
                // line up with the visible rows.
                Notice notice = Notices.get(position);
                // Only unread notices are written back, so repeat taps do no database work; the
                // object is shared with Utils.NOTICES, so the read flag survives later filter
                // changes.
                if(!notice.getRead()){
                    notice.setRead(true);
                    DB.InsertNotice(notice);
                    noticeListAdapter.notifyItemChanged(position);
                }

                // A non-empty URL goes to whatever app handles ACTION_VIEW; otherwise the text is
                // shown in a dialog titled with the notice title and the session student's name.
                if(!notice.getUrl().isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(notice.getUrl()));
                    startActivity(intent);
                }
                else{
                    String title = notice.getTitle() + " - "+DB.GetStudent(Utils.SESSION_ID).getName();
                    AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                    Dialog d = adb.setTitle(title).setMessage(notice.getContent()).create();
                    // Copies the dialog window's current attributes so only the width changes to
                    // full screen; the copy is applied once the dialog is showing.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(d.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    d.show();
                    d.getWindow().setAttributes(lp);
                }

            }
        }));
        // Reloads the session's notices from the database, drops any search text and shows the
        // full list.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Clearing the text first fires the text watcher, which refills Notices from the
                // old Utils.NOTICES; the lines after it then replace that with the fresh database
                // copy.
                searchText.getText().clear();
                Utils.NOTICES = DB.GetNotices(Utils.SESSION_ID);
                Notices.clear();
                Notices.addAll(Utils.NOTICES);
                noticeListAdapter.notifyDataSetChanged();
            }
        };
        return rootView;
    }
    /**
     * Receives a confirmed single tap on a row, with the tapped view and its adapter position.
     */
    public interface ClickListener {
        void onClick(View view, int position);
    }

    /**
     * Turns raw touches on the RecyclerView into row taps through a GestureDetector.
     */
    class RecyclerTouchListener extends RecyclerView.SimpleOnItemTouchListener {

        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // A tap on empty space between rows finds no child and is ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                    return true;
                }

            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            // Every event is fed to the detector, but false is returned so the RecyclerView still
            // scrolls and its rows still receive touches.
            gestureDetector.onTouchEvent(e);
            return false;
        }

    }
    /**
     * Adds to Notices, without clearing it first, every notice from Utils.NOTICES whose lowercased
     * title, content or long-form date contains the query; a date that fails to parse is matched
     * as its raw lowercased string.
     */
    private void searchFor(String content){
        String noticeTitle;
        String noticeContent, noticeDate;
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy MM dd");
        // MMMM writes the full month name in the default locale, so a query such as "march" or its
        // prefix "mar" matches notices stored with month 03.
        SimpleDateFormat newFormat = new SimpleDateFormat("MMMM dd, yyyy");

        for(Notice notice : Utils.NOTICES){
            noticeTitle = notice.getTitle().toLowerCase();
            noticeContent = notice.getContent().toLowerCase();
            try{
                noticeDate = newFormat.format(originalFormat.parse(notice.getDate())).toLowerCase();
            }catch (ParseException e){
                noticeDate = notice.getDate().toLowerCase();
            }

            if(noticeTitle.contains(content) || noticeContent.contains(content) ||noticeDate.contains(content)){
                Notices.add(notice);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume; refresh broadcasts sent while the fragment is
        // paused are not delivered to it.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens only for the "notices" action through the local broadcast manager.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("notices"));
    }

}
