// Stand-in for the support library's AlertDialog: holds only the Builder members this project
// calls, handing them to android.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {

        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        // setTitle
        public Builder a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        // setMessage
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        // setView
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        // OK button
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        // Cancel button
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        // setOnCancelListener
        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        // create
        public android.app.AlertDialog c() {
            return builder.create();
        }
    }
}
