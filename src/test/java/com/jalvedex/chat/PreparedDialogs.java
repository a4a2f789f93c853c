package com.jalvedex.chat;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.TabActivity;
import android.os.Bundle;

import com.jalvedex.AndroidHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Activity.showDialog as Android runs it: a new dialog is created (its onCreate runs) before
 * onPrepareDialog, and each show prepares it again. Robolectric's prepares a new dialog before its
 * onCreate, and only once. The shadows of ActivityGroup and TabActivity are AndroidHost's, on this one.
 */
@Implements(Activity.class)
public class PreparedDialogs extends AndroidHost.ManagedDialogs {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (dialog == null) {
				return false;
			}
			dialog.create();
			Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}

	@Implementation
	@Override
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implements(ActivityGroup.class)
	public static class Groups extends PreparedDialogs {
		@RealObject
		private ActivityGroup group;

		@Implementation
		protected Activity getCurrentActivity() {
			return group.getLocalActivityManager().getCurrentActivity();
		}
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Groups {
	}
}
