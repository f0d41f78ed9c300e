// Stand-in for the Facebook SDK's WebDialog (the SDK is not served here): a plain dialog naming
// its action; the user either sends it (send()) or cancels it (back / cancel()); a test may
// complete it with other values or an error (complete()). The outcome reaches the listener once,
// on the main looper.
package com.facebook.internal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

import java.util.UUID;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Context context;
        private final String action;
        private final Bundle parameters;

        public Builder(Context context, String applicationId, String action, Bundle parameters) {
            this.context = context;
            this.action = action;
            this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        }

        public WebDialog build() {
            return new WebDialog(context, action, parameters);
        }
    }

    private final Bundle parameters;
    private OnCompleteListener listener;
    private boolean completed;

    private WebDialog(Context context, String action, Bundle parameters) {
        super(context);
        this.parameters = parameters;
        setTitle(action);
        TextView text = new TextView(context);
        text.setText(action + " " + parameters.getString("message", ""));
        setContentView(text);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * The user sends the dialog: completes with "request" (a new request id) and "to[i]" for
     * each comma-separated id in the "to" parameter, then dismisses it.
     */
    public void send() {
        Bundle values = new Bundle();
        values.putString("request", UUID.randomUUID().toString());
        String to = parameters.getString("to");
        if (to != null) {
            int i = 0;
            for (String id : to.split(",")) {
                if (!id.trim().isEmpty()) {
                    values.putString("to[" + i++ + "]", id.trim());
                }
            }
        }
        complete(values, null);
        dismiss();
    }

    @Override
    public void cancel() {
        complete(null, new FacebookOperationCanceledException("user canceled the dialog"));
        super.cancel();
    }

    /** Test hook: the page completes the dialog with these values or this error. */
    public void complete(final Bundle values, final FacebookException error) {
        if (completed) {
            return;
        }
        completed = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(values, error);
                }
            }
        });
    }
}
