/*
 * Draws one collapsible group in the friend list. The group view itself is the header row, and
 * each card becomes a row built by setupSubView, which the adapter reaches through count() and
 * getView(). Rows come from all, or from off when showoff is set. indelete and inleave put a
 * toggle on each row and, once toggled, a red confirm button. A row tap opens a chat by appending
 * the card, together with this group, to the shared chatting lists.
 */
package com.jalvedex.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;

import java.util.Vector;

public class PGroup extends LinearLayout {

	int R_drawable_deleting = RR.drawable("deleting");
	int R_drawable_delete = RR.drawable("delete");
	int R_drawable_btn_voip_end = RR.drawable("btn_voip_end");
	int R_drawable_state_3 = RR.drawable("state_3");

	int R_drawable_down_normal = RR.drawable("down_normal");
	int R_drawable_down_down = RR.drawable("down_down");
	int R_drawable_right_normal = RR.drawable("right_normal");
	int R_drawable_right_down = RR.drawable("right_down");
	int R_drawable_circle = RR.drawable("circle");

	int vid;
	public String name;
	Context context;
	FriendAdapter parent;
	Bitmap defaultpic;
	ImageView icon;
	TextView topLabel;

	/**
	 * Filled on a long press in a friend group so the dialog shown afterwards can read the contact
	 * and its number.
	 */
	static String phone = "";
	static vCard contactcard = null;

	public Vector<PapayaCard> all;
	Vector<PapayaCard> off; // offline list
	LinearLayout top; // top layout
	LinearLayout bottom; // bottom layout (buttons)
	boolean opened; // is expanded
	boolean indelete; // current deletion mode
	boolean inleave; // current leaving mode
	boolean showoff; // show on / off lines

	/**
	 * All three colour rows hold the same weighted sum of red, green and blue, so each pixel's
	 * channels come out equal and the picture turns grey; alpha passes through unchanged.
	 */
	public static final ColorMatrixColorFilter greyFilter = new ColorMatrixColorFilter(new float[] { 0.3f, 0.59f,
			0.11f, 0, 0, 0.3f, 0.59f, 0.11f, 0, 0, 0.3f, 0.59f, 0.11f, 0, 0, 0, 0, 0, 1, 0 });

	LinearLayout.LayoutParams gravityLayout(int w, int h, int gravity) {
		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(w, h);
		l.gravity = gravity;
		return l;
	}

	Button addButton(String t) {
		Button btn = new Button(context, null, android.R.attr.buttonStyleSmall);
		btn.setText(t);
		bottom.addView(btn);
		return btn;
	}
	
	Button addButton(String t, android.view.View.OnClickListener ocl) {
		Button btn = new Button(context, null, android.R.attr.buttonStyleSmall);
		btn.setText(t);
		btn.setOnClickListener(ocl);
		bottom.addView(btn);
		return btn;
	}

	/**
	 * Toggles delete mode for the whole group. Leaving the mode clears every pending deleting flag
	 * so no row keeps its confirm button. Each entry of all is cast to vCard, so this button fits
	 * only groups holding vCard entries.
	 */
	void addDeleteButton() {
		Button btn = new Button(context, null, android.R.attr.buttonStyleSmall);
		btn.setText(EntryActivity.instance.getString(RR.string("delete")));
		btn.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {
				if (indelete) {
					indelete = false;
					for (int i = 0; i < all.size(); i++) {
						if (((vCard) all.elementAt(i)).deleting) {
							((vCard) all.elementAt(i)).deleting = false;
						}
					}
					btn.setText(EntryActivity.instance.getString(RR.string("delete")));
				} else {
					indelete = true;
					btn.setText(EntryActivity.instance.getString(RR.string("done")));
				}
				parent.notifyDataSetChanged();
			}
		});
		bottom.addView(btn);
	}

	/**
	 * Builds the row left to right: an optional mode toggle, the picture, the name, time and
	 * status column, then a badge or manage button, then a confirm button. idx reads off when
	 * showoff is set and all otherwise, matching count().
	 */
	void setupSubView(int idx, LinearLayout x) {
		PapayaCard a;
		if (showoff) {
			a = off.elementAt(idx);
		} else {
			a = all.elementAt(idx);
		}

		// Only vCard entries get a delete image here; any other card gets an empty button.
		if (indelete) {
			ImageButton ib = new ImageButton(context, null, android.R.attr.buttonStyleSmall);
			if (a instanceof vCard && ((vCard) a).deleting) {
				ib.setImageResource(R_drawable_deleting);
			} else if (a instanceof vCard) {
				ib.setImageResource(R_drawable_delete);
			}
			ib.setBackgroundColor(0x00);
			ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
			final PapayaCard target = a;
			ib.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View v) {
					((vCard) target).deleting = ((vCard) target).deleting ? false : true;
					// The flag has just flipped; the adapter refresh rebuilds the row, which adds
					// or drops the red confirm button below.
					if (((vCard) target).deleting) {
						ib.setImageResource(R_drawable_state_3);
					} else {
						ib.setImageResource(R_drawable_btn_voip_end);
					}
					ib.setBackgroundColor(0x00);
					ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							Gravity.CENTER_VERTICAL));
					parent.notifyDataSetChanged();
				}
			});
			x.addView(ib);
		} else if (inleave) {
			ImageButton ib = new ImageButton(context, null, android.R.attr.buttonStyleSmall);
			if (a instanceof PapayaChatgroupCard && ((PapayaChatgroupCard) a).leaving) {
				ib.setImageResource(R_drawable_deleting);
			} else if (a instanceof PapayaChatgroupCard) {
				ib.setImageResource(R_drawable_delete);
			}
			ib.setBackgroundColor(0x00);
			ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
			final PapayaCard target = a;
			ib.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View v) {
					((PapayaChatgroupCard) target).leaving = ((PapayaChatgroupCard) target).leaving ? false : true;
					if (((PapayaChatgroupCard) target).leaving) {
						ib.setImageResource(R_drawable_state_3);
					} else {
						ib.setImageResource(R_drawable_btn_voip_end);
					}
					ib.setBackgroundColor(0x00);
					ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
							Gravity.CENTER_VERTICAL));
					parent.notifyDataSetChanged();
				}
			});
			x.addView(ib);
		}

		// The picture falls back from the card's own image to this group's default. The chatting
		// group uses idx directly as an index into chattinggroup, which the row click appends to
		// in step with chatting.
		ImageView iv = new ImageView(context);
		if (a.getheadimg() != null) {
			iv.setImageBitmap(a.getheadimg());
		} else if (defaultpic != null) {
			iv.setImageBitmap(defaultpic);
		} else if (this == parent.chatting) {
			PGroup pg = EntryActivity.papaya.chattinggroup.elementAt(idx);
			if (pg.defaultpic != null) {
				iv.setImageBitmap(pg.defaultpic);
			}
		}

		// state 0 is offline
		if (a.state == 0 && !(a instanceof PapayaUserCard)) {
			iv.setColorFilter(greyFilter);
		} else {
			iv.setColorFilter(null);
		}
		iv.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
		x.addView(iv);

		LinearLayout tx = new LinearLayout(context);
		tx.setOrientation(VERTICAL);
		LinearLayout.LayoutParams ltx = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
		tx.setLayoutParams(ltx);

		LinearLayout toptx = new LinearLayout(context);
		toptx.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		TextView tv = new TextView(context);
		tv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1));
		tv.setText(a.getname());
		tv.setTextSize(18);
		tv.setTypeface(Typeface.create((String) null, Typeface.BOLD));
		tv.setTextColor(0xffffffff);
		toptx.addView(tv);
		TextView timetv = new TextView(context);
		if (a.gettimeinfo() != null) {
			timetv.setText(a.gettimeinfo());
		}
		if (a instanceof vCard && ((vCard) a).deleting) {
			timetv.setVisibility(8);
		}
		toptx.addView(timetv);
		tx.addView(toptx);

		TextView statustv = new TextView(context);
		statustv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		if (a.getstatus() != null) {
			statustv.setText(a.getstatus());
		}
		tx.addView(statustv);
		x.addView(tx);

		// The unread badge appears only in the chatting group and only above zero. Otherwise,
		// admin chat groups outside it get a manage button unless leave mode is on. Rows with
		// neither get right padding on the time text.
		if (this == parent.chatting && a.unread > 0) {
			TextView unread = new TextView(context);
			unread.setText("" + a.unread);
			unread.setTextColor(0xffffffff);
			unread.setTextSize(20);
			unread.setBackgroundResource(R_drawable_circle);
			unread.setLayoutParams(gravityLayout(25, 25, Gravity.CENTER_VERTICAL));
			unread.setGravity(Gravity.CENTER);
			x.addView(unread);
		} else if (!inleave && a instanceof PapayaChatgroupCard && this != parent.chatting && ((PapayaChatgroupCard) a).isadmin) {
			ImageButton ib = new ImageButton(context, null, android.R.attr.buttonStyleSmall);
			ib.setImageResource(RR.drawable("accessory_manage"));
			ib.setBackgroundColor(0x00);
			final PapayaCard target = a;
			ib.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View v) {
					parent.parent.startSubActivity(new ChatgroupManageActivity(parent.parent, (PapayaChatgroupCard) target));
				}
			});
			ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
			x.addView(ib);
		} else {
			timetv.setPadding(0, 0, 10, 0);
		}

		if (a instanceof vCard && ((vCard) a).deleting) {
			Button ib = new Button(context, null, android.R.attr.buttonStyleSmall);
			ib.setText(EntryActivity.instance.getString(RR.string("delete")));
			ib.setBackgroundColor(0xFFDC143C);
			final PapayaCard target = a;
			ib.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View v) {
					((vCard) target).deleting = false;
					// The card is taken out of this group's all before the shared delContact call;
					// the refresh then redraws without it.
					all.remove(target);
					EntryActivity.papaya.delContact(target);
					parent.notifyDataSetChanged();
				}
			});
			ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
			x.addView(ib);
		} else if (a instanceof PapayaChatgroupCard && ((PapayaChatgroupCard) a).leaving) {
			Button ib = new Button(context, null, android.R.attr.buttonStyleSmall);
			ib.setText(EntryActivity.instance.getString(RR.string("leave")));
			ib.setBackgroundColor(0xFFDC143C);
			final PapayaCard target = a;
			ib.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(android.view.View v) {
					((PapayaChatgroupCard) target).leaving = false;
					// Leaving only clears the flag and sends the request with the room id; the
					// card stays in all here.
					EntryActivity.papaya.send(303, ((PapayaChatgroupCard) target).roomid);
					parent.notifyDataSetChanged();
				}
			});
			ib.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
			x.addView(ib);
		}
		final PapayaCard target = a;
		x.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {
				// Rows of the nonpapayafriend group only switch tab and never open a chat.
				if (PGroup.this == parent.nonpapayafriend) {
					EntryActivity.instance.setCurrentTab(4);
				} else {
					// A card not yet in chatting is opened once. A chatroom missing from entered
					// goes to queryRule and returns before anything is added. An entered room is
					// logged in, and a chat group is listed, before the card is appended.
					if (EntryActivity.papaya.chatting.indexOf(target) == -1) {
						if (target instanceof PapayaChatroomCard) {
							PapayaChatroomCard cc = (PapayaChatroomCard) target;
							if (!EntryActivity.papaya.entered.contains(cc.roomid)) {
								FriendActivity.instance.queryRule(cc);
								return;
							}
							EntryActivity.papaya.loginChatroom(cc);
						} else if (target instanceof PapayaChatgroupCard) {
							PapayaChatgroupCard cc = (PapayaChatgroupCard) target;
							EntryActivity.papaya.listChatgroup(cc);
						}

						EntryActivity.papaya.checkOnline(target);
						// chattingidx is read from size() before the add, so it is the new card's
						// index; with two open chats it becomes 2. chatting and chattinggroup grow
						// together so one index finds both the card and its group.
						EntryActivity.papaya.chattingidx = EntryActivity.papaya.chatting.size();
						EntryActivity.papaya.chatting.add(target);
						EntryActivity.papaya.chattinggroup.add(PGroup.this);
						parent.chatting.notifyContentChanged();
					} else {
						EntryActivity.papaya.chattingidx = EntryActivity.papaya.chatting.indexOf(target);

					}
					parent.parent.startSubActivity(new PapayaChatActivity(parent.parent));
				}
			}
		});

		x.setOnLongClickListener(new android.view.View.OnLongClickListener() {
			public boolean onLongClick(android.view.View v) {
				// Only the two friend groups react, and there every card is cast to vCard. The
				// value under key 7 in ui, taken as text, decides between the dialog and
				// viewContact. Returning true consumes the long press, so the click handler does
				// not also run.
				if (PGroup.this == parent.nonpapayafriend || PGroup.this == parent.papayafriend) {
					phone = "";
					if (((vCard) target).ui.get(new Integer(7)) != null) {
						phone = ((vCard) target).ui.get(new Integer(7)).toString();
					}

					contactcard = ((vCard) target);
					if (phone.length() > 0) {
						parent.parent.showDialog(5);
					} else {
						EntryActivity.papaya.viewContact(target);
					}
				}
				return true;
			}
		});
	}

	void subItem(int idx, View exist) {
		LinearLayout x = (LinearLayout) exist;
		// setupSubView only adds children, so a recycled row must be emptied first or old views
		// would pile up.
		x.removeAllViews();
		setupSubView(idx, x);
	}

	View subItem(int idx) {
		LinearLayout x = new LinearLayout(context);
		setupSubView(idx, x);
		return x;
	}

	// for idx == -1, exist must be a PGroup
	View getView(int idx, View exist) {
		View view;
		// idx -1 is the header, which is this group itself unless a recycled view is passed in.
		// Card rows either rebuild the recycled layout or create a new one.
		if (idx == -1) {
			if (exist != null) {
				view = exist;
			} else {
				view = this;
			}
		} else {
			if (exist != null) {
				subItem(idx, exist);
				view = exist;
			} else {
				view = subItem(idx);
			}
		}
		return view;
	}

	/**
	 * Hides the button bar and clears opened; the card rows disappear through count() on the next
	 * adapter refresh.
	 */
	void close() {
		bottom.setVisibility(GONE);
		opened = false;
	}

	void open() {
		bottom.setVisibility(VISIBLE);
		opened = true;
	}

	int count() {
		// Row total including the header. An empty chatting group reports 0 and vanishes; a closed
		// group is just its header. An open group with 3 entries in all and showoff off gives 4.
		return (all.size() == 0 && this == parent.chatting) ? 0 : opened ? (showoff ? off.size()+1 : all.size()+1) : 1;
	}

	public void notifyContentChanged() {
		if (off.size() > 0) {
			// For example, 5 in all and 2 in off show "name (5/2)"; an empty off shows just "name
			// (5)".
			topLabel.setText(name + " (" + all.size() + "/" + off.size() + ")");
		} else {
			topLabel.setText(name + " (" + all.size() + ")");
		}
		parent.notifyDataSetChanged();
	}

	// only create a PGroup layout
	public PGroup(Context c, FriendAdapter p, String n, int icon, int defaultp) {
		super(c);
		// Each group gets a distinct vid from the shared counter, starting at 1. A defaultp of 0
		// leaves defaultpic null.
		vid = ++vcount;
		context = c;
		parent = p;
		name = n;
		if (defaultp != 0) {
			defaultpic = BitmapFactory.decodeResource(EntryActivity.instance.getResources(), defaultp);
		}

		all = new Vector<PapayaCard>();
		off = new Vector<PapayaCard>();
		setOrientation(VERTICAL);

		top = new LinearLayout(context);
		bottom = new LinearLayout(context);
		bottom.setVisibility(GONE);
		opened = false;
		indelete = false;
		showoff = false;

		setBackgroundResource(RR.drawable("grouptop"));
		addView(top);
		addView(bottom);

		top.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 38));
		bottom.setLayoutParams(gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT));

		LinearLayout.LayoutParams l = gravityLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL);
		final ImageButton ib = new ImageButton(context);
		ib.setLayoutParams(l);
		ib.setImageResource(R_drawable_right_normal);
		ib.setBackgroundColor(0x00);
		
		// Only swaps the arrow between its pressed and normal image for the current open state;
		// returning false lets the tap still reach open_close.
		ib.setOnTouchListener(new android.view.View.OnTouchListener() {
			public boolean onTouch(android.view.View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					ib.setImageResource(opened ? R_drawable_down_down : R_drawable_right_down);
				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					ib.setImageResource(opened ? R_drawable_down_normal : R_drawable_right_normal);
				}
				return false;
			}
		});
		
		// The header and the arrow share this handler, so a tap on either flips the group and its
		// arrow image; parent.count is set to -1 before the refresh.
		android.view.View.OnClickListener open_close = new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {
				if (opened) {
					close();
					ib.setImageResource(R_drawable_right_normal);
				} else {
					open();
					ib.setImageResource(R_drawable_down_normal);
				}
				parent.count = -1;
				parent.notifyDataSetChanged();
			}
		};
		this.setOnClickListener(open_close);
		ib.setOnClickListener(open_close);
		
		ImageView iv = new ImageView(context);
		iv.setPadding(5, 0, 5, 0);
		iv.setImageResource(icon);
		iv.setLayoutParams(gravityLayout(28, 28, Gravity.CENTER_VERTICAL));
		this.icon = iv;

		TextView tv = new TextView(context);
		tv.setLayoutParams(l);
		// all and off are still empty here, so the label starts as "name (0)" until
		// notifyContentChanged runs.
		if (off.size() > 0) {
			tv.setText(name + " (" + all.size() + "/" + off.size() + ")");
		} else {
			tv.setText(name + " (" + all.size() + ")");
		}
		tv.setTextColor(0xffffffff);
		tv.setTextSize(16);
		topLabel = tv;

		top.addView(ib);
		top.addView(iv);
		top.addView(tv);
	}

	/**
	 * Shared by all PGroup instances and only ever incremented.
	 */
	static int vcount = 0;
}
