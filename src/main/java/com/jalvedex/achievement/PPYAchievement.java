/*
 * Holds one achievement's title, description, secret and unlocked flags and numeric id, and starts
 * icon downloads and unlocks through PPYUrlAchievementRequest, which is given this object and the
 * caller's delegate. Icons are first looked up in the shared web cache under a key built from the
 * id.
 */
package com.jalvedex.achievement;

import android.graphics.drawable.Drawable;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.social.internal.achievement.PPYUrlAchievementRequest;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.ViewUtils;

public class PPYAchievement {

	private boolean secret; // 是否隐藏

	private Drawable iconDrawable;// 图标
	private CharSequence title; // 名称
	private CharSequence description; // 描述
	private boolean unlock;// 是否已经解锁
	private int id; // papaya的成就id
	int position;

	public PPYAchievement(int aid, CharSequence title, CharSequence description, boolean secret,
			boolean unlock) {
		this.title = title;
		this.description = description;
		this.secret = secret;
		this.unlock = unlock;
		this.id = aid;
	}

	/**
	 * The id keeps each achievement's cache entry separate; for example, id 7 gives the key
	 * "achievementicon?id=7".
	 */
	private String cacheName() {
		return "achievementicon?id=" + id;
	}

	/**
	 * A cache hit is decoded from the cached descriptor and handed straight to the delegate, and
	 * with no delegate nothing is read. A miss, or fromCache false, issues a network request
	 * instead. A null fromCache throws on unboxing.
	 */
	public void downloadIcon(Boolean fromCache, final PPYAchievementDelegate _delegate) {
		if (fromCache && CacheManagerBase.getWebCache().cachedFile(cacheName(), true) != null) {
			if (_delegate != null) {
				CacheFileDescriptor fd = CacheManagerBase.getWebCache().cachedFD(cacheName());
				_delegate.onDownloadIconSuccess(ViewUtils
						.bitmapFromFD(fd));
			}
		} else {
			PPYUrlAchievementRequest request = new PPYUrlAchievementRequest(this, _delegate);
			request.downloadicon();
		}
	}

	/**
	 * When the achievement is already unlocked, this does nothing and the delegate is never
	 * called. The local unlock flag is not changed here.
	 */
	public void unlock(final PPYAchievementDelegate _delegate) {
		if (!unlock) {
			PPYUrlAchievementRequest request = new PPYUrlAchievementRequest(this, _delegate);
			request.unlock();
		}
	}

	public Drawable getIconDrawable() {
		return iconDrawable;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		this.iconDrawable = iconDrawable;
	}

	public CharSequence getTitle() {
		return title;
	}

	public CharSequence getDescription() {
		return description;
	}

	public CharSequence iconUrl() {

		return "";
	}

	public boolean isSecret() {
		return secret;
	}

	public boolean isUnlocked() {
		return unlock;
	}

	public CharSequence unlockDate() {
		return "";
	}

	public int getId() {
		return id;
	}

}
