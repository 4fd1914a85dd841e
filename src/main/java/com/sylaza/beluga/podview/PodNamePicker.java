/*
 * Shows a dialog with a text field filled with the pod's current name and reports the outcome
 * through an optional Listener. The Set button rejects a blank name, hides the keyboard, dismisses
 * the dialog and reports CHANGE or NO_CHANGE by comparing the text with the initial name. Cancel
 * hides the keyboard, dismisses the dialog and reports NO_CHANGE with the initial name. The
 * listener can be set after construction because the buttons read it only when clicked.
 */
package com.sylaza.beluga.podview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.sylaza.beluga.R;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.common.StringUtil;
import com.google.common.base.Objects;

class PodNamePicker extends AlertDialog {
	enum Result {
		CHANGE,
		NO_CHANGE,
	}
	
	abstract static class Listener {
		public abstract void onDialogFinished(Result result, String name);
	}
	
	private final String initialName;

	private EditText editText;
	
	private InputMethodManager inputMethodManager;
	
	private Listener listener;
	
	PodNamePicker(Context context, String name) {
		super(context);
		
		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The compared and restored value is the normalized one, not the raw argument.
		initialName = StringUtil.makeNull(name);
		
		init();
	}

	private void init() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout  = layoutInflater.inflate(R.layout.pod_name_dialog, null);

		setTitle("Beluga");
		setMessage("Enter the new name of the pod.");
		setView(dialogLayout);
		
		editText = (EditText) dialogLayout.findViewById(R.id.pod_name_edit_text_field);
		editText.setText(initialName);

	    setButton("Set", new OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int which) {
	    		String name = editText.getText().toString();
	    		// A blank entry produces an error dialog instead of any listener callback.
	    		if (StringUtil.isEmptyOrNull(name)) {
	    			Dialogs.showErrorDialog(getContext(), "Beluga", "Pod name cannot be set to blank");
	    		} else {
	    			// Hide the keyboard so it doesn't block other stuff.
	    			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	    			dismiss();
	    			if (listener != null) {
	    				// Objects.equal is null-safe; an initial name of "Trip" and a typed "Trip"
	    				// give NO_CHANGE.
	    				Result result = Objects.equal(name, initialName) ? Result.NO_CHANGE : Result.CHANGE; 
	    				listener.onDialogFinished(result, name);
	    			}
	    		}
	        }
	    });

	    setButton2("Cancel", new OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	    		inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	            dismiss();
	    		if (listener != null) {
	    			// Cancel passes back the initial name rather than whatever was typed.
	    			listener.onDialogFinished(Result.NO_CHANGE, initialName);
	    		}
	        }
	    });
	}

	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
