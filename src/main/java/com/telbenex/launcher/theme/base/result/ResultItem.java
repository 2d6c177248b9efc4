/*
 * Holds the data of one theme result as a Serializable bean, with a static helper that turns a
 * download count into a short label. The result grid reads its icon URL, download count and name.
 */
package com.telbenex.launcher.theme.base.result;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.List;

public class ResultItem implements Serializable {
	/**
	 * Counts below 200, including zero and negatives, become "100+". Others are rounded down to
	 * whole hundreds by integer division, grouped with the default locale's separators and
	 * suffixed with "+". For example, 199 gives 100+, 250 gives 200+ and 12345 gives 12,300+ in an
	 * English locale.
	 */
	public static String formatCount(int downCount) {
		String ret = "";
		if (downCount < 200) {
			ret = "100+";
		} else {
			downCount = downCount / 100 * 100;
			String pattern = "#,###";
			DecimalFormat decimalFormat = new DecimalFormat(pattern);
			ret = decimalFormat.format(downCount) + "+";
		}
		return ret;
	}
	
	private String name;
	private String iconUrl;
	private String description;
	private String category;
	private String version;
	private String downloadUrl;
	private String thumbnailUrl;
	
	private int rank = 0;
	private int downloadCount;
	private int rating;
	private int priority = -1;
	private long fileSize;
	private String filePath;
	private String themeKey;
	/**
	 * Serializing an item also serializes this list, so its elements must be serializable too.
	 */
	private List screenshots;
	private int reviewCount = 0;
	private String subtitle = null;
	private String deepLink = null;
	private String shareUrl = null;
	private String author;

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDownloadCount() {
		return downloadCount;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getPriority() {
		return priority;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public void setReviewCount(int count) {
		this.reviewCount = count;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}

	public String getName() {
		return name;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public void setThemeKey(String themeKey) {
		this.themeKey = themeKey;
	}

	public void setScreenshots(List screenshots) {
		this.screenshots = screenshots;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
