/*
 * Edits a camera URL string stored as a preference, through a dialog with a text field and a
 * button that searches for ONVIF devices. Pressing search shows a spinner and runs SearchTask in
 * the background with the nw_user and nw_pw credentials read when the dialog view was built. The
 * results open a pick list, and the chosen URI is copied into the text field. The text becomes the
 * preference value only when the dialog closes with OK and the change listener accepts it; setText
 * then persists it and tells dependent preferences when it turns empty or non-empty. A
 * non-persistent preference keeps its text across state restores through SavedState.
 */
package ru.tallevik.book;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import ru.tallevik.vms.Onvif;

/**
 * A {@link Preference} with a dialog holding an EditText for the camera URL
 * and a button that searches for ONVIF devices.
 */
public class IpCameraUrlPreference extends DialogPreference {

    EditText mUrl;
    String mText;
    Button mSearch;
    /**
     * Current pick in the results list; it starts at the first result and is copied into mUrl on
     * OK.
     */
    String mSelectedUrl;
    String mUser;
    String mPw;
    /**
     * Non-null while the search spinner is up; MyProgressDialog.onStop clears it, and
     * onPostExecute shows results only while it is set.
     */
    MyProgressDialog mProgressDialog;

    private class MyProgressDialog extends ProgressDialog{

        public MyProgressDialog(Context context) {
            super(context);
        }

        @Override
        protected void onStop() {
            // Clearing the field here lets onPostExecute tell whether the spinner is still
            // showing.
            mProgressDialog = null;
        }
    }

    public IpCameraUrlPreference(Context context) {
        this(context, null);
    }

    public IpCameraUrlPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public IpCameraUrlPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.button_cancel);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View dialogView = layoutInflater.inflate(R.layout.ip_url_dialog, null);
        mUrl = dialogView.findViewById(R.id.ip_url);
        mSearch = dialogView.findViewById(R.id.search_onvif);
        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog = new MyProgressDialog(getContext());
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(getContext().getString(R.string.wait_search));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
                // The credentials are passed as task arguments, so the values read when the dialog
                // view was created are used.
                new SearchTask().execute(mUser, mPw);
            }
        });

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getContext());
        mUser = p.getString("nw_user", "");
        mPw = p.getString("nw_pw", "");

        return dialogView;
    }

    private class SearchTask extends AsyncTask<String, Void, ArrayList<String>> {
        @Override
        protected ArrayList<String> doInBackground(String... str) {
            ArrayList<String> results = new ArrayList<String>();
            String user = str[0];
            String pw = str[1];
            // Each URL from DeviceDiscovery.discoverWsDevicesAsUrls is handed to Onvif.naTest with
            // the credentials, and every URI it returns is appended; with no devices, the list
            // stays empty.
            Collection<URL> devices = DeviceDiscovery.discoverWsDevicesAsUrls("^http$", "");
            Onvif onvif = new Onvif();

            for (URL url : devices) {
                String[] uris = onvif.naTest(url.toString(), user, pw);
                for (int i = 0; i < uris.length; i++)
                    results.add(uris[i]);
            }
            return results;
        }

        @Override
        protected void onPostExecute(final ArrayList<String> results) {
            // If the spinner was stopped before the search ended, the field is null and the
            // results are dropped without any dialog.
            if(mProgressDialog != null) {
                mProgressDialog.dismiss();
                if (results.size() == 0) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(getContext().getString(R.string.search_results2));
                    alert.setMessage(getContext().getString(R.string.search_results_no));
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.create().show();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(getContext().getString(R.string.search_results1));
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (mSelectedUrl != null)
                                mUrl.setText(mSelectedUrl);
                        }
                    });

                    alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel in the result list also cancels the enclosing URL dialog,
                            // which closes it without saving.
                            getDialog().cancel();
                        }
                    });

                    final String[] values = new String[results.size()];
                    for (int i = 0; i < results.size(); i++) {
                        values[i] = results.get(i);
                    }
                    // Preselects the first entry to match checked index 0 in setSingleChoiceItems,
                    // so OK without a tap still uses it.
                    mSelectedUrl = values[0];
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_list_item_activated_1,
                            android.R.id.text1, values);
                    alert.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSelectedUrl = values[which];
                        }
                    });
                    alert.create().show();
                }
            }
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Refills the field from the stored text each time the dialog opens, so unsaved edits are
        // discarded.
        mUrl.setText(mText);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            String value = mUrl.getText().toString();
            // The value is stored only if the change listener accepts it.
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the persisted string is used, with the current mText as the fallback.
        // Otherwise the XML default from onGetDefaultValue is applied and persisted through
        // setText.
        setText(restoreValue ? getPersistedString(mText) : (String) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    public void setText(String text) {
        // The blocking state is read before and after the change, so dependents are notified only
        // when the text moves between empty and non-empty.
        final boolean wasBlocking = shouldDisableDependents();

        mText = text;

        persistString(text);

        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        // Empty or null text disables dependent preferences.
        return TextUtils.isEmpty(mText) || super.shouldDisableDependents();
    }

    public String getText() {
        return mText;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference already keeps its value in SharedPreferences, so only a
        // non-persistent one stores its text in SavedState.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.text = getText();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Any state of another class came from the base class alone and is handed back unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setText(myState.text);
    }

    /**
     * Parcel wrapper that adds the text after the base state; the read order in the Parcel
     * constructor must match writeToParcel.
     */
    private static class SavedState extends BaseSavedState {
        String text;

        public SavedState(Parcel source) {
            super(source);
            text = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(text);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Parcelable requires this CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
