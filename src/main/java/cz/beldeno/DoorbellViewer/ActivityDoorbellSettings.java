/*
 * Lists the saved doorphones with checkboxes, deletes the checked ones and adds new ones from an
 * address, port, username and password. Adding starts an InfoThread against the entered address,
 * with a SettingsInfoListener that fills the shared doorbell field from the values the doorphone
 * reports. The first output-state report saves the doorphone and refreshes the list. A version
 * below 1.7, an unreadable version or an error instead shows an error and stops the thread. When
 * opened with the first-start extra it shows a welcome dialog, and Back on first start clears that
 * flag and opens ActivityMain.
 */
package cz.beldeno.DoorbellViewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Common.InfoListener;
import cz.beldeno.DoorbellViewer.Common.Logger;
import cz.beldeno.DoorbellViewer.Common.Rtns;
import cz.beldeno.DoorbellViewer.Network.InfoThread;
import cz.beldeno.DoorbellViewer.Provider.DoorbellMeta;

public class ActivityDoorbellSettings extends Activity implements View.OnClickListener {
    /**
     * Set in onResume and cleared in onPause. ErrorRunnable shows its alert only while this is
     * non-null, so no alert is raised while paused.
     */
    private Context context;
    /**
     * The doorphone being added. It is replaced on each OK press and filled by listener callbacks
     * from the info thread.
     */
    private Doorbell doorbell;
    /**
     * The probe for the doorphone being added. stopThread assumes it is non-null.
     */
    private InfoThread thread;
    /**
     * Success path, run on the UI thread after the first output-state report: it saves the
     * doorphone, closes the progress dialog, stops the probe and redraws the list.
     */
    final Runnable checkName = new Runnable() {

        @Override
        public void run() {
            DoorbellMeta.saveDoorbell(getContentResolver(), doorbell);
            Rtns.DismissProgressDialog();
            stopThread();
            prepareScreen();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.doorbell_settings);

        findViewById(R.id.addDoorbell).setOnClickListener(this);
        findViewById(R.id.deleteDoorbell).setOnClickListener(this);

        if (getIntent() != null) {
            if (getIntent().getBooleanExtra(getString(R.string.firtStartKey), false)) {
                Rtns.ShowAlertDialog(R.string.welcomeTitle, R.string.welcomeMessage, this);
            }
        }
    }

    /**
     * Precondition: a probe was started. Both runnables that call this are only posted by a
     * listener belonging to a started thread.
     */
    private void stopThread() {
        thread.stopThread();
        thread = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        context = this;
        prepareScreen();
    }

    @Override
    public void onPause() {
        super.onPause();
        context = null;
    }

    @Override
    public void onBackPressed() {
        // The default true matches ActivityFirstRun, so an unset key counts as a first start.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // On first start it marks the start done and opens the main screen. Otherwise it just
        // finishes, returning to whatever opened this screen.
        if (pref.getBoolean(getString(R.string.firtStartKey), true)) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putBoolean(getString(R.string.firtStartKey), false);
            edit.commit();
            Intent intent = new Intent(this, ActivityMain.class);
            startActivity(intent);
        }
        finish();
    }

    void prepareScreen() {
        ListView lv = (ListView) findViewById(R.id.doorbellList);
        // Rebuilds the adapter from the provider on every call, so the list reflects every save
        // and delete.
        DoorbellAdapter adp = new DoorbellAdapter(this, R.layout.doorbell_dialog_item, R.id.itemText, DoorbellMeta.getAllDoorbell(getContentResolver()));
        lv.setAdapter(adp);
        lv.setEmptyView(findViewById(R.id.doorbellEmpty));
        // Unchecks every row so that checks left over from the previous adapter cannot select rows
        // for deletion.
        for (int i = 0; i < lv.getCount(); i++) {
            lv.setItemChecked(i, false);
        }
    }

    @Override
    public void onClick(View v) {
        AlertDialog dialog;
        switch (v.getId()) {
            case R.id.addDoorbell:
                final ViewGroup ll = (ViewGroup) getLayoutInflater().inflate(R.layout.doorbell_add_dialog, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.doorbellDialogTitle).setView(ll).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doorbell = new Doorbell();
                        EditText et = (EditText) ll.findViewById(R.id.doorbellUrl);
                        String url = et.getText().toString();
                        EditText etPort = (EditText) ll.findViewById(R.id.doorbellPort);
                        String port = etPort.getText().toString();
                        EditText etUsername = (EditText) ll.findViewById(R.id.doorbellUsername);
                        doorbell.username = etUsername.getText().toString();
                        EditText etPassword = (EditText) ll.findViewById(R.id.doorbellPassword);
                        doorbell.password = etPassword.getText().toString();
                        // Only the address and port are required; the username and password may be
                        // empty.
                        if (url.length() == 0 || port.length() == 0) {
                            Rtns.ShowAlertDialog(R.string.error, R.string.invalidUrl, context);
                        } else {
                            doorbell.mjpegUrl = url;
                            doorbell.port = port;
                            // The progress dialog stays open until checkName or ErrorRunnable
                            // dismisses it.
                            Rtns.ShowProgressDialog(R.string.wait, R.string.obtainingName, context);
                            Logger.logEvent("Trying add new doorphone: " + url + ":" + port);
                            thread = new InfoThread(new SettingsInfoListener(), doorbell);
                            thread.startThread();
                        }
                    }

                }).setNegativeButton("Cancel", null).create();
                // Refreshes the list on both OK and Cancel. A successful add is saved later on the
                // UI thread by checkName, which refreshes the list again.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        prepareScreen();
                    }
                });
                dialog.show();
                break;
            case R.id.deleteDoorbell:
                ListView lv = (ListView) findViewById(R.id.doorbellList);
                SparseBooleanArray array = lv.getCheckedItemPositions();
                // Deletes each checked row by its doorphone id and refreshes the list once at the
                // end.
                for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                    if (array.get(i)) {
                        DoorbellMeta.deleteDoorbell(getContentResolver(), ((Doorbell) lv.getAdapter().getItem(i)).id);
                    }
                }
                prepareScreen();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog left open when the activity is destroyed mid-probe, and stops
        // the probe. The field stays, for a report already posted that stops it again.
        Rtns.DismissProgressDialog();
        if (thread != null)
            thread.stopThread();
    }

    /**
     * Runs on the info thread. Output and error reports act only while called is false, and a
     * rejected version also sets it, so the first outcome wins and later success or error reports
     * are ignored.
     */
    class SettingsInfoListener implements InfoListener {

        private boolean called = false;

        @Override
        public void onVidCameraReceived(boolean enabled) {
            doorbell.hasCamera = enabled;
        }

        @Override
        public void onVersionReceived(String version) {
            try {
                // For example, "1.6" parses below 1.7 and is rejected, while "1.7" and "2.0" are
                // stored. "abc" throws NumberFormatException and is rejected the same way.
                if (Float.valueOf(version) < 1.7f) {
                    runOnUiThread(new ErrorRunnable(R.string.wrongVersionNumber));
                    called = true;
                } else {
                    doorbell.version = version;
                }
            } catch (NumberFormatException e) {
                runOnUiThread(new ErrorRunnable(R.string.wrongVersionNumber));
                called = true;
            }
        }

        @Override
        public void onSwVersionReceived(String swVersion) {
            doorbell.biosVersion = swVersion;
        }

        @Override
        public void onSipModeReceived(SipMode mode) {
            doorbell.sipMode = mode;
        }

        @Override
        public void onSipAccountNameReceived(String accountName) {
            doorbell.sipName = accountName;
        }

        @Override
        public void onSensorStateChanged(OutputType type, boolean state) {
        }

        @Override
        public void onOutputStateChanged(OutputType type, boolean state) {
            // The first output-state report counts as success. The values reported before it are
            // already in doorbell when checkName saves it.
            if (!called) {
                called = true;
                runOnUiThread(checkName);
            }
        }

        @Override
        public void onNetHostnameReceived(String netHostName) {
            doorbell.name = netHostName;
        }

        @Override
        public void onError(Exception ex) {
            if (!called) {
                called = true;
                runOnUiThread(new ErrorRunnable(R.string.unableConnectDoorPhone));
            }
        }

        @Override
        public void onCallStateReceived(CallState state, CallDoorPhone detail) {

        }
    }

    /**
     * Failure path, run on the UI thread: it closes the progress dialog, stops the probe, shows an
     * alert only if the activity is resumed and logs the message text.
     */
    class ErrorRunnable implements Runnable {
        int msgRes;

        public ErrorRunnable(int msgRes) {
            this.msgRes = msgRes;
        }

        @Override
        public void run() {
            Rtns.DismissProgressDialog();
            stopThread();
            if (context != null) {
                Rtns.ShowAlertDialog(R.string.error, msgRes, context);
            }
            Logger.logEvent("DoorPhone not added - " + getString(msgRes));
        }
    }

    /**
     * Shows each doorphone as its toString, address and port in a CheckedTextView row.
     */
    class DoorbellAdapter extends ArrayAdapter<Doorbell> {

        private LayoutInflater mInflater = LayoutInflater.from(getContext());
        private int layout;
        private int itemId;
        /**
         * One holder field shared by all rows and reassigned on every getView call.
         */
        ViewHolder holder;

        public DoorbellAdapter(Context context, int resource, int textViewResourceId, Doorbell[] objects) {
            super(context, resource, textViewResourceId, objects);
            layout = resource;
            itemId = textViewResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row only when there is no recycled view; otherwise it reuses the
            // holder kept in the view's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(layout, null);
                holder = new ViewHolder();
                holder.doorbellName = (CheckedTextView) convertView.findViewById(itemId);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.doorbellName.setText(getItem(position).toString() + ", " + getItem(position).mjpegUrl + ", " + getItem(position).port);
            return convertView;
        }

        final class ViewHolder {
            CheckedTextView doorbellName;
        }
    }
}
