/*
 * Shows a doorphone's MJPEG stream full-screen during a call, with a hang-up button, two output
 * control buttons and a toggle that minimizes the window. onCreate loads the doorphone whose id
 * came in the launching intent. onResume starts an InfoThread, starts video playback and registers
 * for service broadcasts, and onPause undoes all three. Call-state broadcasts close the activity
 * when the call errors, ends or is released. Output-state reports from the InfoThread are passed
 * to the UI thread, where they swap the control buttons' artwork.
 */
package cz.beldeno.DoorbellViewer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import cz.beldeno.DoorbellViewer.Common.Doorbell;
import cz.beldeno.DoorbellViewer.Common.InfoListener;
import cz.beldeno.DoorbellViewer.Common.Logger;
import cz.beldeno.DoorbellViewer.Linphone.SipService;
import cz.beldeno.DoorbellViewer.Network.InfoThread;
import cz.beldeno.DoorbellViewer.Provider.DoorbellMeta;

import java.net.URI;

import org.linphone.core.LinphoneCall;

public class ActivityCall extends Activity {
    /**
     * Result codes given to setResult: CALL_END when the call is over, and MINIMIZE when the user
     * unchecks the maximize toggle.
     */
    public static final int CALL_END = 0;
    public static final int MINIMIZE = 1;
    /**
     * Loaded once in onCreate. It is the source for the video and the info thread, and its id goes
     * into the hang-up broadcast.
     */
    Doorbell actual;

    /**
     * Null whenever no thread runs. startInfoThread creates one only while this is null, and
     * onPause stops it and clears it again.
     */
    InfoThread thread;
    MjpegView view;

    /**
     * Active only between onResume and onPause, so call-state broadcasts are handled only while
     * this screen is in the foreground.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra holds a CallType ordinal. A missing extra gives 0, which is the enum's
            // first constant.
            SipService.CallType callType = SipService.CallType.values()[intent.getIntExtra(SipService.INTENT_CALL_TYPE,
                    0)];
            switch (callType) {
                case call:
                    callHandle(intent);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Only output-state reports are acted on here; every other report is ignored.
     */
    private InfoListener infoListener = new InfoListener() {
        @Override
        public void onVersionReceived(String version) {

        }

        @Override
        public void onSwVersionReceived(String swVersion) {

        }

        @Override
        public void onNetHostnameReceived(String netHostName) {

        }

        @Override
        public void onVidCameraReceived(boolean enabled) {

        }

        @Override
        public void onSipModeReceived(SipMode mode) {

        }

        @Override
        public void onSipAccountNameReceived(String accountName) {

        }

        @Override
        public void onSensorStateChanged(OutputType type, boolean state) {
        }

        @Override
        public void onOutputStateChanged(OutputType type, boolean state) {
            // Posted through runOnUiThread because the handler changes views, and Android views
            // may only be changed on the UI thread.
            runOnUiThread(new changeButtonState(type, state));
        }


        @Override
        public void onError(Exception ex) {

        }

        @Override
        public void onCallStateReceived(CallState state, CallDoorPhone detail) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mjpeg_view);
        findViewById(R.id.root).setBackgroundColor(Color.BLACK);
        actual = DoorbellMeta.getDoorbell(getContentResolver(), getIntent().getIntExtra(MjpegViewFragment.INTENT_DOORPHONE, -1));
        view = ((MjpegView) findViewById(R.id.doorbellView));
        // Hidden here because this layout is shared and this screen offers no speaker control.
        findViewById(R.id.speakerButton).setVisibility(View.GONE);

        // The accept button is reused as the hang-up button, with the themed call-end artwork.
        findViewById(R.id.acceptButton).setBackgroundResource((Integer) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.callEndButton));
        findViewById(R.id.acceptButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Asks ActivityMain to end the call. The request type is the ordinal of
                // callRequest.end, and the data is this doorphone's id.
                Intent intent = new Intent();
                intent.putExtra(ActivityMain.INTENT_EXTRA_CALL_REQUEST, ActivityMain.callRequest.end.ordinal());
                intent.setAction(ActivityMain.INTENT_ACTIVITY_REQUEST);
                intent.putExtra(ActivityMain.INTENT_EXTRA_CALL_REQUEST_DATA, actual.id);
                sendBroadcast(intent);
                setResult(CALL_END);
            }
        });
        // Both control buttons get a listener bound to this doorphone, and changeButtonState later
        // redraws them as output reports arrive.
        findViewById(R.id.controlButton1).setOnClickListener(new MjpegViewFragment.OutputListener(actual));
        findViewById(R.id.controlButton2).setOnClickListener(new MjpegViewFragment.OutputListener(actual));

        ToggleButton b = (ToggleButton) findViewById(R.id.maximizeButton);
        // Starts checked because this activity is the maximized view, and only unchecking it leads
        // anywhere.
        b.setChecked(true);
        b.setVisibility(View.VISIBLE);
        b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    setResult(MINIMIZE);
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        startInfoThread();
        // The videoPref string preference is parsed with Integer.valueOf and passed as the second
        // argument. It falls back to "8" when the preference is unset.
        view.setSource(actual, Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.videoPref), "8")));
        // Registered here and unregistered in onPause, so each register is matched by exactly one
        // unregister.
        registerReceiver(mReceiver, new IntentFilter(ActivityMain.INTENT_SERVICE_REQUEST));
    }

    @Override
    public void onPause() {
        super.onPause();
        view.stopPlayback();
        // The info thread is not started when the doorphone address is invalid
        if (thread != null) {
            thread.stopThread();
            thread = null;
        }
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the themed drawables from the three buttons this activity set them on.
        findViewById(R.id.acceptButton).setBackgroundResource(0);
        findViewById(R.id.controlButton1).setBackgroundResource(0);
        findViewById(R.id.controlButton2).setBackgroundResource(0);
    }

    private void callHandle(Intent intent) {
        // When the extra is missing, the default 12 is passed to fromInt.
        LinphoneCall.State callState = LinphoneCall.State.fromInt(intent.getIntExtra(SipService.INTENT_EXTRA_CALL_REQUEST_DATA, 12));
        if (callState == LinphoneCall.State.Error || callState == LinphoneCall.State.CallEnd || callState == LinphoneCall.State.CallReleased) {
            // Guards against a second finish, for example when CallEnd is followed by
            // CallReleased.
            if (!isFinishing()) {
                setResult(CALL_END);
                finish();
            }
        }
    }

    /**
     * Does nothing if a thread already exists. If the stored address does not parse as a URI, or
     * is null, it returns without a thread, which is why onPause checks for null.
     */
    void startInfoThread() {
        if (thread == null) {
            Logger.logEvent("Starting new info thread to address:" + actual.mjpegUrl);
            try {
                URI.create(actual.mjpegUrl);
            } catch (Exception e) {
                return;
            }
            thread = new InfoThread(infoListener, actual);
            thread.startThread();
        }
    }

    /**
     * Carries one output report to the UI thread. The first output maps to controlButton1 and the
     * second to controlButton2.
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
            ImageButton button = null;
            switch (type) {
                case first:
                    button = (ImageButton) findViewById(R.id.controlButton1);
                    break;
                case second:
                    button = (ImageButton) findViewById(R.id.controlButton2);
                    break;
            }
            // true picks the themed unlock artwork and false the lock artwork. The tag then
            // records the last reported state on the button.
            if (state) {
                button.setBackgroundResource((Integer) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.unlockButton));
            } else {
                button.setBackgroundResource((Integer) DoorbellApplication.getThemedValue(DoorbellApplication.SettingsType.lockButton));
            }
            button.setTag(state);
        }

    }
}
