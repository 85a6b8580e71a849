/*
 * Preference row with a seek bar that picks an integer between minimum and maximum in steps of
 * interval. The SeekBar runs from 0 to maximum-minimum, so its progress and oldValue are offsets
 * from minimum, while the stored preference value is absolute (minimum + offset). On setup,
 * onGetDefaultValue reads the XML default and onSetInitialValue turns it into an offset. After
 * that, onCreateView builds the row from oldValue, onProgressChanged snaps and checks each move,
 * and onStopTrackingTouch writes the result.
 */
package cz.beldeno.DoorbellViewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
 
    public SeekBarPreference(Context context) {
        super(context);
    }
 
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public int minimum = 1;
	public int maximum = 10;
    public int interval = 1;
	
	/**
	 * Set when an XML default is read; it makes the next onCreateView show the raw progress
	 * without adding minimum, and is then cleared.
	 */
	boolean firstRun = false;
 
    @Override
    protected View onCreateView(ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) mInflater.inflate(
            R.layout.seekbar_preferences, null);
        
        TextView seekbarTitle = (TextView) layout.findViewById(R.id.seekbarTitle);
        seekbarTitle.setText(getTitle());
 
        SeekBar seekBar = (SeekBar) layout.findViewById(R.id.seekbar);
        // For minimum 1 and maximum 10, the bar runs from 0 to 9.
        seekBar.setMax(maximum-minimum);
        seekBar.setProgress(((int)oldValue));
        seekBar.setOnSeekBarChangeListener(this);
        
        monitorBox = (TextView) layout.findViewById(R.id.seekbarValue);

        int adjust = minimum;
		if (firstRun)
			adjust=0;
        
        monitorBox.setText(""+(seekBar.getProgress()+adjust));
		firstRun=false;
        layout.setId(android.R.id.widget_frame);
        return layout;
    }
    
    /**
     * Offset from minimum of the last accepted value; 50 applies only until onSetInitialValue
     * runs.
     */
    private float oldValue=50;
 
    public void onProgressChanged(final SeekBar seek, int value, boolean fromTouch) {
		// Snaps to the interval: with interval 3, a value of 5 gives round(1.67)=2, so 6, and the
		// change listener is asked about minimum+6.
		int newValue = Math.round((float) value/interval) * interval;
		if(!callChangeListener(minimum + newValue)) {
			seek.setProgress((int) oldValue); // rollback
			return;
		}
		seek.setProgress(newValue);
		
        
		oldValue = newValue;
		monitorBox.setText(""+(minimum + newValue));
    }
    
    private TextView monitorBox;
 
    public void onStartTrackingTouch(SeekBar seek) {
    }
 
    public void onStopTrackingTouch(SeekBar seek) {
        // The value is written only when the touch ends, not on every move.
        updatePreference(seek.getProgress());
        notifyChanged();
    }
 
     @Override
    protected Object onGetDefaultValue(TypedArray ta, int index) {
       int dValue = ta.getInt(index, 50);
	   firstRun=true;
       // validated in onSetInitialValue: the constructor that calls this runs before the fields are set
       return dValue;
    }
 
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored value is already absolute; a default is clamped and then has minimum added
        // back. With range 1..10 and default 50, it is clamped to 10, stored as offset 9, and temp
        // becomes 10.
        int temp = restoreValue ? getPersistedInt(minimum) : minimum + validateValue((Integer) defaultValue);
 
        if(!restoreValue)
       	 persistInt(temp);
 
      	oldValue = temp - minimum;
    }
 
    /**
     * Clamps to the range and snaps to the interval, then returns the result as an offset from
     * minimum.
     */
    private int validateValue(int value) {
        try { 
            if(value > maximum)
           	 value = maximum;
            else if(value < minimum)
           	 value = minimum;
            else if(value % interval != 0)
           	 value = Math.round((float) value/interval) * interval;
            
            // stored as offset from minimum
            value = value - minimum;
            
            
        }
        catch (Exception e) {
       	 value = minimum;
        }
        return value;
    }
 
    private void updatePreference(int newValue) {
        SharedPreferences.Editor editor = getEditor();
        // Stores the absolute value, minimum plus the bar offset, and commit writes it
        // synchronously.
        editor.putInt(getKey(), minimum + newValue);
        editor.commit();
    }
    
}
