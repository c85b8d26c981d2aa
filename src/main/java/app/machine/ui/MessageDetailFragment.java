/*
 * Shows one message's subject, send time and body, and marks the message read on the server when
 * it has not been read yet. The message comes in as a Serializable argument from newInstance and
 * is read back in onCreateView. The send time is parsed as UTC and shown in the device locale; if
 * parsing fails, the raw string is shown. Failures to mark the message read are sent to Sentry,
 * and a success needs no action.
 */
package app.machine.ui;

import viewmodels.MessageViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.telrotro.app.models.Message;

import io.sentry.Sentry;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.R;

import com.telrotro.app.api.Resource;

public class MessageDetailFragment extends Fragment {

    private static final String ARG_MESSAGE = "message";

    private MessageViewModel viewModel;
    /**
     * Read back from the arguments that newInstance sets, so that it survives recreation.
     */
    private Message message;

    /**
     * Static, so it holds no reference to the fragment; the id comes in through the lambda for the
     * Sentry message.
     */
    private static void onMailboxStatusResult(String messageId, Resource resourceResult) {
        if (resourceResult == null) {
            return;
        }
        switch (resourceResult.status) {
            case ERROR:
                Sentry.captureMessage("setMailboxNotificationStatus(" + messageId + "):" + resourceResult.message);
                break;
            case SUCCESS:
                break;
        }
    }

    private void markAsRead() {
        String messageId = message.getId();
        // Observed with the fragment as lifecycle owner, so the result is dropped once the view's
        // owner is destroyed.
        viewModel.setMailboxNotificationStatus(messageId, true).observe(this, resourceResult -> onMailboxStatusResult(messageId, resourceResult));
    }

    public MessageDetailFragment() {
        // Required empty public constructor
    }

    public static MessageDetailFragment newInstance(Message message) {
        MessageDetailFragment fragment = new MessageDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws if no arguments were set, so the fragment must be created
        // through newInstance.
        message = (Message) requireArguments().getSerializable(ARG_MESSAGE);
        View view = inflater.inflate(R.layout.fragment_message_detail, container, false);
        viewModel = ViewModelProviders.of(this).get(MessageViewModel.class);

        TextView textView = view.findViewById( R.id.subject );
        textView.setText(message.getSubject());

        textView = view.findViewById( R.id.sent_at );
        String timestamp = message.getSentAt();
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        // The timestamp is read as UTC with no zone suffix and then formatted in the device's own
        // time zone.
        parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date;
        try {
            date = parseFormat.parse(timestamp);
            DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
            timestamp = dateFormat.format(date);
        } catch (ParseException e) {
            // On a parse failure, timestamp keeps its raw value and is shown unchanged.
            e.printStackTrace();
        }
        textView.setText( timestamp );

        textView = view.findViewById( R.id.body );
        textView.setText(message.getBody());

        // Only an unread message triggers the server call.
        if ( ! message.isRead() ) {
            markAsRead();
        }

        return view;
    }
}
