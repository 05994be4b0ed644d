/*
 * Shows the session student's messages from the local database in a two-column grid, filters them
 * by search text, and sends new messages to the server. Utils.MESSAGES holds the full list loaded
 * for Utils.SESSION_ID, and the Messages field holds only the rows on screen; each search, reset
 * or reload clears Messages in place and refills it from Utils.MESSAGES before notifying the
 * adapter. Tapping a row marks it read, stores it and opens a dialog with an optional Reply that
 * leads into ShowNewMessageDialog and then sendMessage. A local broadcast with action "messages"
 * reloads everything, but only between onResume and onPause, and the receiver exists only after
 * onCreateView has run.
 */
package com.galrebex.jolly;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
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
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrebex.jolly.Models.Message;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class InboxFragment extends Fragment {

    /**
     * The list on screen, a filtered subset of Utils.MESSAGES. After onCreateView it is never
     * reassigned, only cleared and refilled, so the adapter built on it sees every change.
     */
    private List<Message> Messages;
    private DatabaseHandler DB;
    private MessageListAdapter messageListAdapter;
    private RecyclerView MessagesRecyclerView;
    private Button SendMessageButton;
    private BroadcastReceiver broadcastReceiver;
    private boolean ExecuteOnResume = false;

    public static InboxFragment newInstance(){
        return new InboxFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        // Loads the full message set into the shared Utils.MESSAGES, which every search and reset
        // copies from.
        DB = new DatabaseHandler(getActivity());
        Utils.MESSAGES = DB.GetAllMessages(Utils.SESSION_ID);

        // A separate list, so a search can empty what is shown without losing Utils.MESSAGES.
        Messages = new ArrayList<>();
        Messages.addAll(Utils.MESSAGES);

        messageListAdapter = new MessageListAdapter(getActivity(), Messages);
        MessagesRecyclerView = (RecyclerView) rootView.findViewById(R.id.message_recyclerview);
        SendMessageButton = (Button) rootView.findViewById(R.id.send_message_button);

        MessagesRecyclerView.setAdapter(messageListAdapter);
        // Two columns that stack vertically.
        MessagesRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));

        final EditText searchText = (EditText) rootView.findViewById(R.id.search_text);
        final ImageButton searchButton = (ImageButton) rootView.findViewById(R.id.search_button);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowercased to match searchFor, which also lowercases every field it compares, so
                // the search ignores case.
                String content = searchText.getText().toString().toLowerCase();
                // An empty query shows every message again instead of matching nothing.
                if(content.isEmpty()){
                    searchText.setHint("Search");
                    Messages.clear();
                    Messages.addAll(Utils.MESSAGES);
                }
                else{
                    searchText.setHint(content);
                    Messages.clear();
                    searchFor(content);
                }
                messageListAdapter.notifyDataSetChanged();
                searchText.clearFocus();
            }
        });

        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled; other actions return false so the
                // default handling still runs.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String content = searchText.getText().toString().toLowerCase();
                    if(content.isEmpty()){
                        searchText.setHint("Search");
                        Messages.clear();
                        Messages.addAll(Utils.MESSAGES);
                    }
                    else{
                        searchText.setHint(content);
                        Messages.clear();
                        searchFor(content);
                    }
                    messageListAdapter.notifyDataSetChanged();
                    searchText.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The clearFocus calls after a search land here and close the soft keyboard.
                if(hasFocus == false){//only need to hide
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on each edit, so the list filters as the user types. The button and
                // search-action handlers then give the same result again. Each keystroke rescans
                // all of Utils.MESSAGES.
                String content = searchText.getText().toString().toLowerCase();
                if(content.isEmpty()){
                    searchText.setHint("Search");
                    Messages.clear();
                    Messages.addAll(Utils.MESSAGES);
                }
                else{
                    searchText.setHint(content);
                    Messages.clear();
                    searchFor(content);
                }
                messageListAdapter.notifyDataSetChanged();
            }
        });



        MessagesRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), MessagesRecyclerView, new ClickListener() {
            @Override
            public void onClick(View view, int position) {

                // Position indexes the shown list, not Utils.MESSAGES, so a tap during a filter
                // resolves against the filtered results. A row with no adapter position (-1), as
                // while the list is laid out anew, is dropped.
                if (position == RecyclerView.NO_POSITION)
                    return;
                final Message message = Messages.get(position);
                // Only the first tap on an unread message changes it. Setting the flag before
                // DB.InsertMessage makes the stored copy carry the read state, and only that one
                // row is redrawn.
                if(!message.getRead()){
                    message.setRead(true);
                    DB.InsertMessage(message);
                    messageListAdapter.notifyItemChanged(position);
                }

                // The title uses the name of the session student, looked up through
                // Utils.SESSION_ID, not the message's own student ID.
                String title = "Message - "+DB.GetStudent(Utils.SESSION_ID).getName();
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

                StringBuilder contentBuilder = new StringBuilder();
                if(message.getType() == Message.SENT)  contentBuilder.append("To: ");
                else contentBuilder.append("From: ");
                contentBuilder.append(message.getContact()).append("\n\n").append(message.getContent());
                String content = contentBuilder.toString();

                adb = adb.setTitle(title).setMessage(content);
                String schoolName = DB.GetSchool(message.getStudentID()).getName();
                String contactName = message.getContact();
                // Reply appears only for received messages whose contact equals the school name of
                // that message's student. Sent messages and messages from other contacts get a
                // dialog with no buttons.
                if(message.getType() == Message.RECEIVED && contactName.equals(schoolName)){
                    adb = adb.setPositiveButton("Reply", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A new draft to the same contact, so the received message keeps its text.
                            ShowNewMessageDialog(new Message("", message.getStudentID(), message.getContact(), "", Message.SENT, ""));
                        }
                    });
                }

                Dialog d = adb.create();
                // The dialog's current window attributes are copied and only the width is changed,
                // so the other attributes stay as they were. They are applied after show() so the
                // wider layout is used.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(d.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                d.show();
                d.getWindow().setAttributes(lp);


            }
        }));

        SendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank draft from the session student to that student's school, by name. The
                // same message object is later filled in by the send dialog.
                Message message = new Message("", Utils.SESSION_ID, DB.GetSchool(Utils.SESSION_ID).getName(), "", Message.SENT, "");
                ShowNewMessageDialog(message);
            }
        });



        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Clearing the text fires afterTextChanged, which refills the list from the old
                // Utils.MESSAGES. The lines after it then reload from the database and fill the
                // list a second time with fresh data.
                searchText.getText().clear();
                Utils.MESSAGES = DB.GetAllMessages(Utils.SESSION_ID);
                Messages.clear();
                Messages.addAll(Utils.MESSAGES);
                messageListAdapter.notifyDataSetChanged();
            }
        };
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while the fragment is resumed. Broadcasts sent while it is paused never
        // reach it, and the next onCreateView reload is what picks up those changes.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter("messages"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }


    private void searchFor(String content){
        // Stored dates are parsed with the first pattern and shown again with a full month name. A
        // query such as a month name can then match a date whose stored form only holds digits.
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy MM dd", Locale.getDefault());
        SimpleDateFormat newFormat = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
        for(Message message : Utils.MESSAGES){
            String messageContact = message.getContact().toLowerCase();
            String messageContent = message.getContent().toLowerCase();
            String messageDate;
            try{
                messageDate = newFormat.format(originalFormat.parse(message.getDate())).toLowerCase();
            }
            catch (ParseException e){
                messageDate = message.getDate().toLowerCase();
            }
            // A substring match on the contact, the content or the formatted date adds the
            // message. Matches keep their order from Utils.MESSAGES.
            if(messageContact.contains(content) || messageContent.contains(content) || messageDate.contains(content))
                Messages.add(message);
        }
    }

    public interface ClickListener {
        void onClick(View view, int position);
    }

    /**
     * Turns touches on the grid into row taps. A GestureDetector watches every touch event and
     * reports only confirmed single taps, so a double tap produces no click. The tap is mapped to
     * the child view under the touch point and that child's adapter position.
     */
    class RecyclerTouchListener extends RecyclerView.SimpleOnItemTouchListener {

        private GestureDetector gestureDetector;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        // getChildAdapterPosition can return NO_POSITION, and the click handler
                        // above checks for it.
                        clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            gestureDetector.onTouchEvent(e);
            // Returning false never takes over the touch stream, so scrolling and the children's
            // own touch handling keep working.
            return false;
        }
    }

    /**
     * Opens a title-less compose dialog addressed to message.getContact(). Send writes the typed
     * text into the same Message object that was passed in, hands it to sendMessage and closes the
     * dialog at once; the network result is reported later by a toast.
     */
    protected void ShowNewMessageDialog(Context c, final Message message){
        final Dialog dialog;
        // The Material light dialog theme is used only on API 21 and newer; older versions get the
        // default dialog theme.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) dialog = new Dialog(c, android.R.style.Theme_Material_Light_Dialog);
        else dialog = new Dialog(c);

        View dialogView = LayoutInflater.from(c).inflate(R.layout.layout_send_message, null);
        final TextView contact = (TextView) dialogView.findViewById(R.id.recepient);
        final EditText content = (EditText) dialogView.findViewById(R.id.send_text);
        final ImageButton send = (ImageButton) dialogView.findViewById(R.id.send_button);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        contact.setText(message.getContact());

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                message.setContent(content.getText().toString());
                sendMessage(message);
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Sends the message's student ID as session_id and its content as message. The contact is not
     * part of the request. The header and value arrays pair up by index, and the request path is
     * the url_send_message resource split on "/".
     */
    private void sendMessage(Message targetMessage){
        String[] header = {"session_id", "message"};
        String[] value = {targetMessage.getStudentID(), targetMessage.getContent()};

        final Context c = getContext();
        String[] path = c.getString(R.string.url_send_message).split("/");
        String url = c.getString(R.string.url_home);

        new HttpHandler(c, url, path, header, value){
            // Created in onPreExecute and dismissed in onPostExecute. Because it is not
            // cancelable, the user cannot dismiss it while the request runs.
            ProgressDialog p;
            @Override
            protected void onPreExecute() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    p = new ProgressDialog(context, android.R.style.Theme_Material_Light_Dialog);
                else
                    p = new ProgressDialog(context);
                p.setTitle("Sending Message");
                p.setMessage("Please wait till the message is being sent.");
                p.setCancelable(false);
                p.show();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                p.dismiss();
                // A message counts as sent only if the request succeeded and the JSON reply has
                // "status" true. A failed request, a false status, an unparseable body or a
                // missing key all end in the catch and show the failure toast.
                Boolean success = getSuccess();
                try{
                    if(success){
                        JSONObject Response = new JSONObject(getResponse());
                        Boolean status = Response.getBoolean("status");
                        Log.i("Message", "Status: "+status);
                        if(!status) throw new Utils.MessageNotSentException("");
                    }
                    else throw new Utils.MessageNotSentException("");
                    Utils.showToast(context, "Message sent!");
                }
                catch (Exception e){
                    Log.e("InboxFragment", "Error while sending message", e);
                    Utils.showToast(context, "Message not sent. Try again later.");
                }
            }
        }.execute();
    }

    /**
     * Uses the hosting activity as the dialog's context.
     */
    protected void ShowNewMessageDialog(Message message){
        ShowNewMessageDialog(getActivity(), message);
    }
}
