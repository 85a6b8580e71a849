/*
 * Static helpers that keep at most one progress dialog and one alert dialog at a time, plus short
 * toasts. Each Show method first calls DismissProgressDialog, which closes both dialogs, so a new
 * dialog replaces any earlier one. last_title and last_message record the resource ids of the
 * latest progress dialog text, and updateProgressDialogText keeps last_message current.
 */
package cz.beldeno.DoorbellViewer.Common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

public class Rtns {

	private static AlertDialog alertDialog;
	private static ProgressDialog progressDialog;
	public static boolean restore = false;
	public static int last_title = 0;
	public static int last_message = 0;

	public static void ShowProgressDialog(int title, int message, Context c) {

		DismissProgressDialog();

		last_title = title;
		last_message = message;
		progressDialog = new ProgressDialog(c);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(title);
		progressDialog.setMessage(c.getString(message));
		progressDialog.show();
	}
	public static boolean isShowing() {
		if (progressDialog != null) {
			return progressDialog.isShowing();
		}
		return false;
	}
	
	public static void DismissProgressDialog() {
		// Fields are cleared only when the dialog was showing; if dismiss throws, the error is
		// swallowed and the reference stays set.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
			}
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			try {
				alertDialog.dismiss();
				alertDialog = null;
			} catch (Exception e) {
			}
		}
	}

	public static void ShowAlertDialog(int title, int message, Context c) {

		// Resolves the message id to text and delegates to the String overload.
		Rtns.ShowAlertDialog(title, c.getString(message), c);
	}

	public static void ShowAlertDialog(int title, String message, Context c) {

		DismissProgressDialog();
		try {
			// If building the dialog throws, alertDialog stays null and nothing is shown.
			alertDialog = new AlertDialog.Builder(c).setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
		} catch (Exception e) {
			alertDialog = null;
		}
		if (alertDialog != null)
			alertDialog.show();

	}

	public static void updateProgressDialogText(int messageID, Context c) {
		if (progressDialog != null) {
			// Text and last_message change only while the dialog is visible; otherwise the call
			// does nothing.
			if (progressDialog.isShowing()) {
				last_message = messageID;
				progressDialog.setMessage(c.getString(messageID));
			}
		}
	}

	public static void showToastNotification(Context con, int messageId) {
		Toast.makeText(con, messageId, Toast.LENGTH_SHORT).show();

	}
	public static void showToastNotification(Context con, String message) {
		Toast.makeText(con, message, Toast.LENGTH_SHORT).show();

	}
}
