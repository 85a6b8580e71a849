/*
 * Shows the live video of one doorbell inside the main activity, with buttons to start or end a
 * call and to switch the doorbell's two outputs. The doorbell id comes from the fragment
 * arguments; onCreateView loads the Doorbell record and wires the buttons, and onStart binds the
 * MjpegView, starts the InfoThread and restores the call button. InfoThread results come back
 * through infoListener, which writes only changed fields back to the provider and posts
 * output-state changes to the UI thread. root, view, actual and thread are shared by all handlers:
 * onStart fills them, onPause stops video and polling, and onDestroy drops the view references.
 */
package cz.beldeno.DoorbellViewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import cz.beldeno.DoorbellViewer.Common.Constants;
import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Common.InfoListener;
import cz.beldeno.DoorbellViewer.Common.Logger;
import cz.beldeno.DoorbellViewer.Common.Rtns;
import cz.beldeno.DoorbellViewer.Network.HttpRequest;
import cz.beldeno.DoorbellViewer.Network.InfoThread;
import cz.beldeno.DoorbellViewer.Provider.DoorbellMeta;

import java.net.URI;

public class MjpegViewFragment extends Fragment {

    MjpegView view;
    Doorbell actual;
    ActivityMain rootActivity;
    /**
     * True while this fragment considers its doorbell to be in a call; callListener and
     * changeCallButton keep it current, and onStart reapplies it to a recreated button.
     */
    boolean inCall;
    RelativeLayout root;
    /**
     * Null whenever no info thread is running; startInfoThread creates one only when this is null
     * and stopInfoThread always clears it.
     */
    InfoThread thread;
    /**
     * Can differ from actual after doorbellChanged, which updates only the id.
     */
    int currentDoorbellId;
    boolean dialogShowed;
    /**
     * When true, changeCallButton skips the maximize and speaker controls and
     * doorbellChangedAndPaint leaves the info thread alone.
     */
    boolean isDialog;
    /**
     * Intent extra key that carries the doorbell id to ActivityCall.
     */
    public static final String INTENT_DOORPHONE = "cz.beldeno.DoorbellViewer.doorphone";

    /**
     * Stores the id in the arguments bundle, where onCreateView reads it back.
     */
    public static MjpegViewFragment newInstance(int doorbellId)
    {
        MjpegViewFragment myFragment = new MjpegViewFragment();

        Bundle args = new Bundle();
        args.putInt(Constants.mjpegFragmentDoorbellId, doorbellId);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an ActivityMain, or this cast throws ClassCastException.
        rootActivity = (ActivityMain) activity;
    }

    /**
     * Video display mode passed to MjpegView.setSource, parsed from the video preference in
     * onCreateView.
     */
    int displayMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getArguments() is expected to be non-null, so the fragment should be created through
        // newInstance.
        currentDoorbellId = getArguments().getInt(Constants.mjpegFragmentDoorbellId);
        actual = DoorbellMeta.getDoorbell(rootActivity.getContentResolver(), currentDoorbellId);
        // The preference is stored as a string, so Integer.valueOf throws NumberFormatException on
        // a non-numeric value.
        displayMode = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(rootActivity).getString(getString(R.string.videoPref), "8"));
        RelativeLayout temp = (RelativeLayout) inflater.inflate(R.layout.mjpeg_view, container, false);

        // Each output button gets its own OutputListener bound to the doorbell loaded above, while
        // the three call buttons share callListener, which switches on the view id.
        temp.findViewById(R.id.controlButton1).setOnClickListener(new OutputListener(actual));
        temp.findViewById(R.id.controlButton2).setOnClickListener(new OutputListener(actual));
        temp.findViewById(R.id.acceptButton).setOnClickListener(callListener);
        temp.findViewById(R.id.acceptFragButton).setOnClickListener(callListener);
        temp.findViewById(R.id.declineFragButton).setOnClickListener(callListener);
        temp.findViewById(R.id.maximizeButton).setOnClickListener(maximizeListener);
        ((ToggleButton)temp.findViewById(R.id.speakerButton)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rootActivity.changeSpeakerMode(isChecked);
            }
        });

        return temp;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the themed backgrounds from the call and output buttons before the cached view
        // references are dropped.
        if (root != null) {
            root.findViewById(R.id.acceptButton).setBackgroundResource(0);
            root.findViewById(R.id.controlButton1).setBackgroundResource(0);
            root.findViewById(R.id.controlButton2).setBackgroundResource(0);
        }
        root = null;
        view = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // root and view are looked up once and kept until onDestroy, because onStart runs again
        // each time the fragment returns to the foreground.
        if (root == null)
            root = (RelativeLayout) getView().findViewById(R.id.root);
        if (view == null)
            view = (MjpegView) root.findViewById(R.id.doorbellView);
        // Without a doorbell record nothing is bound and no thread starts, so the video area stays
        // empty.
        if (actual != null) {
            view.setSource(actual, displayMode);
            startInfoThread();
            dumpDoorBellInfo();
            changeCallButton(inCall);
            ((ToggleButton)root.findViewById(R.id.maximizeButton)).setChecked(false);

        }
    }

    private void dumpDoorBellInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("Dumping doorbell ").append(actual.name)
                .append(" info:").append("\n")
                .append("Version FW: ").append(actual.version).append("\n")
                .append("Version BIOS: ").append(actual.biosVersion).append("\n")
                .append("Sip mode: ").append(actual.sipMode).append("\n")
                .append("Url: ").append(actual.mjpegUrl).append("\n")
                .append("Port: ").append(actual.port).append("\n")
                .append("Sip name: ").append(actual.sipName).append("\n");

        Logger.logEvent(sb.toString());
    }

    /**
     * Changes only the id; the stream, output buttons and actual keep the old doorbell, while
     * later calls and the maximize screen use the new id.
     */
    public void doorbellChanged(int doorbellId)
    {
        currentDoorbellId = doorbellId;
    }

    /**
     * Needs root, so it only works after onStart. In a call the accept button gets the end-call
     * background and, outside dialog mode, the maximize and speaker controls appear. ActivityCall
     * opens automatically only when one-window mode is off (default on) and auto-maximize is on
     * (default off).
     */
    public void changeCallButton(boolean inCall )
    {
        this.inCall = inCall;
        if (inCall )
        {
            root.findViewById(R.id.acceptButton).setVisibility(View.VISIBLE);
            root.findViewById(R.id.acceptButton).setBackgroundResource((int) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.callEndButton));
            if (!isDialog ) {
                root.findViewById(R.id.maximizeButton).setVisibility(View.VISIBLE);
                root.findViewById(R.id.speakerButton).setVisibility(View.VISIBLE);
                boolean isOneWindow = PreferenceManager.getDefaultSharedPreferences(rootActivity).getBoolean(getString(R.string.pref_one_window_mode_key), true);
                boolean maximizeCall = PreferenceManager.getDefaultSharedPreferences(rootActivity).getBoolean(getString(R.string.autoMaxCallWindowKey), false);
                if ( !isOneWindow && maximizeCall )
                    startMaximizeActivity();
            }
        }
        else
        {
            root.findViewById(R.id.acceptButton).setBackgroundResource((int)DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.callButton));
            root.findViewById(R.id.maximizeButton).setVisibility(View.GONE);
            root.findViewById(R.id.speakerButton).setVisibility(View.GONE);
        }
    }

    /**
     * The accept button acts as a toggle: it refuses when another call is active in the activity,
     * ends this fragment's call, or starts a new one.
     */
    private View.OnClickListener callListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.acceptButton:
                    // Blocks a second call while the activity already has one in progress or
                    // ringing; the early return also leaves the incoming buttons visible.
                    if (!inCall && (rootActivity.inCall || rootActivity.incomingCall)) {
                        Rtns.showToastNotification(rootActivity, R.string.nextCallError);
                        return;
                    }
                    if (inCall) {
                        inCall = false;
                        rootActivity.endCall();
                        return;
                    }
                    // With id -1, inCall stays false although initCall is still invoked.
                    inCall = currentDoorbellId != -1;
                    rootActivity.initCall(currentDoorbellId);
                    break;
                case R.id.declineFragButton:
                    rootActivity.endCall();
                    break;
                case R.id.acceptFragButton:
                    rootActivity.acceptCall();
                    break;
            }
            // Only reached by the branches that do not return early, so the refused and end-call
            // paths keep the incoming container as it was.
            getView().findViewById(R.id.incomingButtonContainer).setVisibility(View.GONE);
        }
    };

    private View.OnClickListener maximizeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startMaximizeActivity();
        }
    };

    /**
     * Opens the full-screen call activity for the current id with request code 0.
     */
    void startMaximizeActivity() {
        Intent i = new Intent(rootActivity, ActivityCall.class);
        i.putExtra(INTENT_DOORPHONE, currentDoorbellId);
        rootActivity.startActivityForResult(i, 0);
    }

    /**
     * Keeps at most one thread. When mjpegUrl is not a valid URI, URI.create throws, nothing
     * starts and thread stays null, so a later call retries. The log line is written before this
     * check.
     */
    void startInfoThread() {
        if (thread == null) {
            Logger.logEvent("Starting new info thread to address:" + actual.mjpegUrl);
            // skip starting the thread when the address is not a valid URI
            try {
                URI.create(actual.mjpegUrl);
            } catch (Exception ex) {
                return;
            }
            thread = new InfoThread(infoListener, actual);
            thread.startThread();
        }
    }

    /**
     * Reloads the record for the new id. The stop must come before the start: startInfoThread does
     * nothing while thread is non-null, so without the stop polling would stay on the old
     * doorbell. Nothing is repainted until onStart has set view.
     */
    public void doorbellChangedAndPaint(int doorbellId) {
        currentDoorbellId = doorbellId;
        actual = DoorbellMeta.getDoorbell(rootActivity.getContentResolver(), currentDoorbellId);

        if (view != null) {
            view.setSource(actual, displayMode);
            if (!isDialog)
                stopInfoThread();
            if (!isDialog)
                startInfoThread();
            prepareScreen();
        }
    }

    /**
     * Resets both output buttons to the locked look and rebinds them, because OutputListener keeps
     * the doorbell it was built with.
     */
    private void prepareScreen() {

        root.findViewById(R.id.controlButton1).setBackgroundResource((int) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.lockButton));
        root.findViewById(R.id.controlButton2).setBackgroundResource((int) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.lockButton));
        root.findViewById(R.id.controlButton1).setOnClickListener(new OutputListener(actual));
        root.findViewById(R.id.controlButton2).setOnClickListener(new OutputListener(actual));
    }

    @Override
    public void onPause() {
        super.onPause();
        // view is set in onStart, so this relies on onStart having run before the pause.
        view.stopPlayback();
        stopInfoThread();
    }

    /**
     * Does nothing when no thread exists, and always clears the field so that startInfoThread can
     * create a new one.
     */
    void stopInfoThread() {
        if (thread != null)
            thread.stopThread();
        thread = null;
    }

    /**
     * The incoming-call container and the accept button are shown as alternatives, so each method
     * hides one and shows the other.
     */
    public void hideIncomingButton() {
        root.findViewById(R.id.incomingButtonContainer).setVisibility(View.GONE);
        root.findViewById(R.id.acceptButton).setVisibility(View.VISIBLE);
    }

    public void showIncomingButton() {
        root.findViewById(R.id.incomingButtonContainer).setVisibility(View.VISIBLE);
        root.findViewById(R.id.acceptButton).setVisibility(View.GONE);
    }

    /**
     * Each callback compares the reported value with actual and writes to the provider only when
     * it changed, so repeated identical reports cause no writes.
     */
    private InfoListener infoListener = new InfoListener() {
        @Override
        public void onVersionReceived(String version) {
            if (!actual.version.equals(version)) {
                actual.version = version;
                DoorbellMeta.updateDoorbell(rootActivity.getContentResolver(), actual);
            }
        }

        @Override
        public void onCallStateReceived(CallState state, CallDoorPhone detail) {

        }

        @Override
        public void onSwVersionReceived(String swVersion) {
            if (!actual.biosVersion.equals(swVersion)) {
                actual.biosVersion = swVersion;
                DoorbellMeta.updateDoorbell(rootActivity.getContentResolver(), actual);
            }
        }

        @Override
        public void onNetHostnameReceived(String netHostName) {
            // The reported host name replaces the stored name and is handed to the view through
            // showedDoorbell, so the displayed label follows it.
            if (!netHostName.equals(actual.name)) {
                actual.name = netHostName;
                if (view != null)
                    view.showedDoorbell = actual;
                DoorbellMeta.updateDoorbell(rootActivity.getContentResolver(), actual);
            }
        }

        @Override
        public void onOutputStateChanged(OutputType type, boolean state) {
            // Drops the update once onDestroy has cleared root or the view is detached and has no
            // handler.
            if (root == null || root.getHandler() == null)
                return;
            // Button changes go through the view's handler as a changeButtonState runnable instead
            // of being made here directly.
            getView().getHandler().post(new changeButtonState(type, state));
        }

        @Override
        public void onSensorStateChanged(OutputType type, boolean state) {
        }

        @Override
        public void onVidCameraReceived(boolean vidAvailable) {
            if (actual.hasCamera != vidAvailable) {
                actual.hasCamera = vidAvailable;
                DoorbellMeta.updateDoorbell(rootActivity.getContentResolver(), actual);
            }
        }

        @Override
        public void onSipModeReceived(SipMode sipMode) {
            if (actual.sipMode != sipMode) {
                actual.sipMode = sipMode;
                DoorbellMeta.updateDoorbell(rootActivity.getContentResolver(), actual);
            }
        }

        @Override
        public void onSipAccountNameReceived(String accountName) {
            // sipName may be null, so it is checked before equals; a null stored name always leads
            // to a write.
            if (actual.sipName == null || !actual.sipName.equals(accountName)) {
                actual.sipName = accountName;
                DoorbellMeta.updateDoorbell(rootActivity.getContentResolver(), actual);
            }
        }

        @Override
        public void onError(Exception ex) {

        }
    };

    /**
     * Shows the first or second output button in relay on/off icons.
     */
    void setSensorOutputState(InfoListener.OutputType type, boolean state) {
        ImageButton button = null;
        switch (type) {
            case first:
                button = ((ImageButton) root.findViewById(R.id.controlButton1));
                break;
            case second:
                button = ((ImageButton) root.findViewById(R.id.controlButton2));
                break;
        }
        if (state)
            button.setBackgroundResource(R.drawable.icon_rele_on);
        else
            button.setBackgroundResource(R.drawable.icon_rele_off);
    }

    /**
     * Shows a themed unlock or lock background and stores the state in the button tag, where
     * OutputListener reads it.
     */
    void setOuputViewState(InfoListener.OutputType type, boolean state) {
        ImageButton button = null;
        switch (type) {
            case first:
                button = ((ImageButton) root.findViewById(R.id.controlButton1));
                break;
            case second:
                button = ((ImageButton) root.findViewById(R.id.controlButton2));
                break;
        }
        if (state) {
            button.setBackgroundResource((int) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.unlockButton));
        } else {
            button.setBackgroundResource((int) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.lockButton));
        }
        button.setTag(state);
    }

    /**
     * Runnable posted from onOutputStateChanged; it checks root again because the fragment can be
     * destroyed between the post and the run.
     */
    private class changeButtonState implements Runnable {

        InfoListener.OutputType type;
        boolean state;

        changeButtonState(InfoListener.OutputType type, boolean state) {
            this.type = type;
            this.state = state;
        }

        @Override
        public void run() {
            if (root == null)
                return;
            setOuputViewState(type, state);
        }
    }

    public static class OutputListener implements View.OnClickListener {

        private Doorbell actual;

        public OutputListener(Doorbell doorbell) {
            actual = doorbell;
        }

        @Override
        public void onClick(View v) {
            boolean tagValue = false;
            // A button with no tag counts as locked, so the first click always sends the request;
            // a tag of true skips it.
            if (v.getTag() != null)
                tagValue = (boolean) v.getTag();
            switch (v.getId()) {
                case R.id.controlButton1:
                    if (!tagValue) {
                        new HttpRequest().execute("http://" + actual.mjpegUrl + ":" + actual.port + Constants.outputAddress1, actual.username, actual.password);
                    }
                    break;
                case R.id.controlButton2:
                    if (!tagValue) {
                        new HttpRequest().execute("http://" + actual.mjpegUrl + ":" + actual.port + Constants.outputAddress2, actual.username, actual.password);
                    }
                    break;
            }
        }
    }
}
