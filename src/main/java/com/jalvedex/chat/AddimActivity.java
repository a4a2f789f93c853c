/*
 * A sub-screen for adding an instant-messaging account. Five image buttons select a protocol index
 * from 0 to 4, and the choice is shown by swapping focused and unfocused backgrounds and setting a
 * type label. The login button checks the name and password, then passes protocol, name and
 * password to EntryActivity.papaya.addnewim and returns through parent.back. Empty fields show
 * dialogs 1 and 2, which TitleActivity routes back here through onCreateDialog. Every view is
 * found through the parent, so onCreate needs startSubActivity to have inflated the "addim" layout
 * first.
 */
package com.jalvedex.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.base.SubActivity;
import com.jalvedex.base.TitleActivity;

public class AddimActivity extends SubActivity {
	/**
	 * prot is the selected index; newprot is the one just tapped; changefocus moves prot to
	 * newprot.
	 */
	int			prot = 0;
	int			newprot = 0;
	ImageView 	abutton;
	ImageView	gbutton;
	ImageView	mbutton;
	ImageView	ybutton;
	ImageView	ibutton;
	private TextView imtype;

	public AddimActivity(TitleActivity parent) {
		super(parent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		imtype = (TextView) parent.findViewById(RR.id("imtypename"));
		abutton = (ImageView) parent.findViewById(RR.id("AIM"));
		// The screen starts with index 0 highlighted to match prot = 0; the end buttons use their
		// own left and right drawable variants.
		abutton.setBackgroundResource(RR.drawable("addim_focusleft"));
		abutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newprot = 0;
				changefocus();
			}
		});

		gbutton = (ImageView) parent.findViewById(RR.id("Gtalk"));
		gbutton.setBackgroundResource(RR.drawable("addim_nofocus"));
		gbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newprot = 1;
				changefocus();
			}
		});

		mbutton = (ImageView) parent.findViewById(RR.id("MSN"));
		mbutton.setBackgroundResource(RR.drawable("addim_nofocus"));
		mbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newprot = 2;
				changefocus();
			}
		});

		ybutton = (ImageView) parent.findViewById(RR.id("Yahoo"));
		ybutton.setBackgroundResource(RR.drawable("addim_nofocus"));
		ybutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newprot = 3;
				changefocus();
			}
		});

		ibutton = (ImageView) parent.findViewById(RR.id("ICQ"));
		ibutton.setBackgroundResource(RR.drawable("addim_nofocusright"));
		ibutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				newprot = 4;
				changefocus();
			}
		});
		
		Button loginbutton = (Button) parent.findViewById(RR.id("loginim"));
		loginbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String imname = ((EditText) parent.findViewById(RR.id("addimuser"))).getText().toString();
				String impass = ((EditText) parent.findViewById(RR.id("addimpass"))).getText().toString();
				// The name is checked first, so when both fields are empty only dialog 1 appears.
				if (imname.length() <= 0) {
					parent.showDialog(1);
				} else if (impass.length() <= 0) {
					parent.showDialog(2);
				} else {
					EntryActivity.papaya.addnewim(prot, imname, impass);
					// back runs this screen's onDestroy and restores the previous view.
					parent.back();
				}
			}
		});
	}

	public void changefocus() {
		// First the old button is un-highlighted, then the new one is highlighted. For example,
		// tapping the MSN button with prot = 1 resets the Gtalk button, highlights the MSN button,
		// sets the label and sets prot to 2.
		switch (prot) {
			case 0: abutton.setBackgroundResource(RR.drawable("addim_nofocusleft")); break;
			case 1: gbutton.setBackgroundResource(RR.drawable("addim_nofocus")); break;
			case 2: mbutton.setBackgroundResource(RR.drawable("addim_nofocus")); break;
			case 3: ybutton.setBackgroundResource(RR.drawable("addim_nofocus")); break;
			case 4: ibutton.setBackgroundResource(RR.drawable("addim_nofocusright")); break;
		}

		switch (newprot) {
			case 0: {
				abutton.setBackgroundResource(RR.drawable("addim_focusleft"));
				// Label text comes from EntryActivity.instance, so that activity must exist while
				// this screen is open.
				imtype.setText(EntryActivity.instance.getString(RR.string("aim")));
				prot = 0;
			}
			break;
			case 1: {
				gbutton.setBackgroundResource(RR.drawable("addim_focus"));
				imtype.setText(EntryActivity.instance.getString(RR.string("gtalk")));
				prot = 1;
			}
			break;
			case 2: {
				mbutton.setBackgroundResource(RR.drawable("addim_focus"));
				imtype.setText(EntryActivity.instance.getString(RR.string("msn")));
				prot = 2;
			}
			break;
			case 3: {
				ybutton.setBackgroundResource(RR.drawable("addim_focus"));
				imtype.setText(EntryActivity.instance.getString(RR.string("yahoo")));
				prot = 3;
			}
			break;
			case 4: {
				ibutton.setBackgroundResource(RR.drawable("addim_focusright"));
				imtype.setText(EntryActivity.instance.getString(RR.string("icq")));
				prot = 4;
			}
			break;
		}
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
			case 1:
				// Built on parent because SubActivity is not a Context.
				dialog = new AlertDialog.Builder(parent)
                	.setTitle(EntryActivity.instance.getString(RR.string("error")))
                	.setMessage(EntryActivity.instance.getString(RR.string("name_empty_tip")))
					.setPositiveButton(EntryActivity.instance.getString(RR.string("alert_button_ok")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// removeDialog discards the managed dialog, so the next showDialog
							// builds it again.
							parent.removeDialog(1);
						}
					}).create();
				break;
			case 2:
				dialog = new AlertDialog.Builder(parent)
					.setTitle(EntryActivity.instance.getString(RR.string("error")))
                	.setMessage(EntryActivity.instance.getString(RR.string("pass_empty_tip")))
					.setPositiveButton(EntryActivity.instance.getString(RR.string("alert_button_ok")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							parent.removeDialog(2);
						}
					}).create();
				break;
		}
		
		// Any other id returns null.
		return dialog;
	}

	public String title() {
		return EntryActivity.instance.getString(RR.string("addim"));
	}

	public int myLayout() {
		return RR.layout("addim");
	}
}
