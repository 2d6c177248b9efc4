package com.cmcm.picks.internal.vastvideo;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cmcm.picks.internal.ad.AdImageListener;
import com.cmcm.utils.AdReporter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VastModel implements Serializable{

	private String videoId;
	/**
	 * 广告标题
	 */
	private String adTitle;
	/**
	 * 广告描述
	 */
	private String description;
	/**
	 * 广告按钮
	 */
	private String button;
	/**
	 * 点击跳转链接
	 */
	private String clickThrough;
	/**
	 * 广告媒体文件信息
	 */
	private List mediaFiles;
	/**
	 * 广告伴随资源信息
	 */
	private List companionAds;
	/**
	 * 广告图标链接
	 */
	private String iconUrl;
    /**
     * Variables related with VAST
     */
    private String vastTag;
    private String videoUrl;
    private boolean wrapperType;
    private AdImageListener ad;
    private String vastAdTagUrl;
    private int wrapperFrequency;
    private Map reportEventUrls;
    
    /** 标识广告是否要上报 */
    private boolean adTracking;
    /** 屏幕分辨率信息 */
    private int screenArea;
    private double screenRatio;
    
    /**
     * 计算屏幕分辨率信息
     */
    private void computeScreenMetrics(Context context) {
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();

        float density = 0;
        if (context != null) {
            Resources resources = context.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            density = metrics.density;
        }
        // A density of zero or less falls back to 1, so the area division never divides by zero.
        if (density <= 0) {
            density = 1;
        }

        int screenWidth = width;
        int screenHeight = height;
        // Long side over short side keeps screenRatio at 1 or above in both portrait and
        // landscape.
        int w = Math.max(screenWidth, screenHeight);
        int h = Math.min(screenWidth, screenHeight);
        screenRatio = (double)w / (double)h;
        // Each side is divided by density before multiplying, so the area is in
        // density-independent pixels.
        int area = (int) (w / density * (h / density));
        screenArea = area;
    }

    /**
     * Lower is better, and a perfect match scores 0. The log makes half and double the size cost
     * the same. Aspect ratio weighs 70 against 30 for area. Example: a 1920x1080 screen at density
     * 3 gives ratio 1.78 and area 640*360 = 230400. A 640x360 video then scores 0. A 1280x720
     * video has four times that area and scores about 30*ln4 = 41.6.
     */
    private double calculateSizeScore(int videoWidth, int videoHeight) {
        double videoRatio = (double) videoWidth / (double) videoHeight;
        double r1 = videoRatio / screenRatio;
        int videoArea = videoWidth * videoHeight;
        double areaRatio = (double) videoArea / (double) screenArea;
        double p1 = Math.abs(Math.log(r1)) * 70;
        double p2 = Math.abs(Math.log(areaRatio)) * 30;
        return p1+p2;
    }

    /**
     * 选择最合适当前屏幕的视频来播放
     * 
     * @param context
     *            Context对象
     * @return 视频URL
     */
    public String pickBestVideoUrl(Context context) {
        String videoUrl = null;
        List list = getMediaFiles();
        // Returns null when the list is null or empty, or when no entry has both width and height
        // above zero. Entries with an empty URL are removed from this model's own list as a side
        // effect.
        if (list != null && !list.isEmpty()) {
            computeScreenMetrics(context);
            Iterator it = list.iterator();
            double score = Double.POSITIVE_INFINITY;
            while (it.hasNext()) {
                MediaFile file = (MediaFile) it.next();
                String url = file.getVideoUrl();
                if (TextUtils.isEmpty(url)) {
                    it.remove();
                } else {
                    Integer videoWidth = file.getVideoWidth();
                    Integer videoHeight = file.getVideoHeight();
                    if (videoWidth != null && videoWidth.intValue() > 0
                            && videoHeight != null && videoHeight.intValue() > 0) {
                        int w = videoWidth.intValue();
                        int h = videoHeight.intValue();
                        double curScore = calculateSizeScore(w, h);
                        // The strict comparison keeps the first entry when two scores tie.
                        if (curScore < score) {
                            score = curScore;
                            videoUrl = url;
                        }
                    }
                }
            }
        }
        return videoUrl;
    }

	@Override
	public String toString() {
		return "VastModel{" +
				"id='" + videoId + '\'' +
				", adTitle='" + adTitle + '\'' +
				", description='" + description + '\'' +
				", button='" + button + '\'' +
				", clickThrough='" + clickThrough + '\'' +
				", mediaFile=" + mediaFiles +
				", companionAds=" + companionAds +
				", iconUrl='" + iconUrl + '\'' +
				", vastTag='" + vastTag + '\'' +
				", videoUrl='" + videoUrl + '\'' +
				", isWapperType=" + wrapperType +
				", ad=" + ad +
				", vastAdTagUrl='" + vastAdTagUrl + '\'' +
				", wapperFrequency=" + wrapperFrequency +
				", reportEventUrls=" + reportEventUrls +
				'}';
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public AdImageListener getAd() {
		return ad;
	}

	public String getDescription() {
		return description;
	}

	public List getMediaFiles() {
		return mediaFiles;
	}

	public String getClickThrough() {
		return clickThrough;
	}

	public String getAdTitle() {
		return adTitle;
	}

	public List getCompanionAds() {
		return companionAds;
	}

	/**
	 * The first non-null pick is cached, and later calls ignore their context. A null pick is
	 * computed again on the next call.
	 */
	public String getVideoUrl(Context context) {
		if (videoUrl == null) {
			videoUrl = pickBestVideoUrl(context);
		}
		return videoUrl;
	}
	
	public Map getReportEventUrls() {
		// Created on first access, so callers always get a map they can add to.
		if (reportEventUrls == null) {
			reportEventUrls = new HashMap();
		}
		return reportEventUrls;
	}

	
	/**
	 * When an ad is set, it is reported on every call, whatever value is passed.
	 */
	public void setAdTracking(boolean adTracking) {
		this.adTracking = adTracking;
		
		// 将关联的广告交给上报模块处理
		if(null != ad){
			 AdReporter.report(ad.getId(), ad);
		}
	}

	class MediaFile implements Serializable {
		/**
		 * videoWidth
		 */
		private int videoWidth;
		/**
		 * videoHeight
		 */
		private int videoHeight;
		/**
		 * bitrate
		 */
		private int bitrate;
		/**
		 * id
		 */
		private String mediaId;
		/**
		 * delivery
		 */
		private String delivery;
		/**
		 * scalable
		 */
		private boolean scalable;
		/**
		 * maintainAspect
		 */
		private boolean maintainAspectRatio;
		/**
		 * videoUrl
		 */
		private String videoUrl;
		/**
		 * videoType
		 */
		private String videoType;

		@Override
		public String toString() {
			return "MediaFile{" +
					"videoWidth=" + videoWidth +
					", videoHeight=" + videoHeight +
					", bitrate=" + bitrate +
					", id='" + mediaId + '\'' +
					", delivery='" + delivery + '\'' +
					", scalable=" + scalable +
					", maintainAspectRatio=" + maintainAspectRatio +
					", videoUrl='" + videoUrl + '\'' +
					", videoType='" + videoType + '\'' +
					'}';
		}

		public String getVideoUrl() {
			return videoUrl;
		}

		public int getVideoHeight() {
			return videoHeight;
		}

		public int getVideoWidth() {
			return videoWidth;
		}
	}

	class CompanionAds implements Serializable {
		/**
		 * width
		 */
		private int adWidth;
		/**
		 * height
		 */
		private int adHeight;
		/**
		 * staticResourceList
		 */
		private List staticResources;

		private Map companionReportUrls;

		@Override
		public String toString() {
			return "CompanionAds{" +
					"adWidth=" + adWidth +
					", adHeight=" + adHeight +
					", staticResourceList=" + staticResources +
					", companionReportUrls=" + companionReportUrls +
					'}';
		}

		public List getStaticResources() {
			return staticResources;
		}

		public Map getCompanionReportUrls() {
			// Created on first access, so callers always get a map they can add to.
			if (companionReportUrls == null) {
				companionReportUrls = new HashMap();
			}
			return companionReportUrls;
		}

		public int getAdHeight() {
			return adHeight;
		}

		public int getAdWidth() {
			return adWidth;
		}
	}
 
}
