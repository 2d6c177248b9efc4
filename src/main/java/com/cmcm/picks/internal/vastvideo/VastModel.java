/*
 * Holds one VAST video ad parsed from XML and picks which of its media files suits the current
 * screen. parse builds the model through readDocument, which gathers tracking URLs into a map
 * keyed by event, follows Wrapper documents over HTTP, and fills title, click-through, media
 * files, icon and companions from the inline ad. getVideoUrl then chooses lazily: pickBestVideoUrl
 * measures the display with computeScreenMetrics and scores each file with calculateSizeScore,
 * which reads the screen fields that step sets. setAdTracking passes the attached Ad to
 * AdReporter.
 */
package com.cmcm.picks.internal.vastvideo;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.cmcm.picks.internal.model.Ad;
import com.cmcm.util.HttpHelper;
import com.cmcm.utils.AdReporter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class VastModel implements Serializable{

	/**
	 * Id attribute of the first Ad element in the inline document.
	 */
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
    /**
     * Cached result of pickBestVideoUrl; stays null until getVideoUrl finds a playable file.
     */
    private String videoUrl;
    /**
     * Set to true when any document in the chain held a Wrapper element.
     */
    private boolean wrapperType;
    private Ad ad;
    /**
     * VASTAdTagURI of the last wrapper followed.
     */
    private String vastAdTagUrl;
    /**
     * Number of wrapper hops followed before reaching the inline ad.
     */
    private int wrapperFrequency;
    /**
     * Maps a TrackingEvent to a List of URL strings; created lazily by getReportEventUrls and
     * shared by every hop, so wrapper and inline URLs collect together.
     */
    private Map reportEventUrls;
    
    /** 标识广告是否要上报 */
    private boolean adTracking;
    /** 屏幕分辨率信息 */
    private int screenArea;
    /**
     * Longer side over shorter side, so it is always at least 1.
     */
    private double screenRatio;
    
    /**
     * 计算屏幕分辨率信息
     */
    private void computeScreenMetrics(Context context) {
        // Long and short sides are taken so the ratio and area do not depend on orientation.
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
        // A density of zero or less falls back to 1 so the division below stays finite.
        if (density <= 0) {
            density = 1;
        }

        int w = Math.max(width, height);
        int h = Math.min(width, height);
        screenRatio = (double)w / (double)h;
        // Area in density-independent units, e.g. 1920x1080 at density 3 gives 640 x 360 = 230400
        // and a ratio of about 1.778.
        screenArea = (int) (w / density * (h / density));
    }

    /**
     * Lower is better: zero when the video has the screen's ratio and its pixel area equals
     * screenArea; ratio mismatch weighs 70 and area mismatch 30 per unit of absolute log.
     */
    private double calculateSizeScore(int videoWidth, int videoHeight) {
        // Not normalized to landscape, so a 360x640 video on the screen above gets r1 about 0.316
        // and p1 about 80.5, while 640x360 scores 0.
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
        if (list != null && !list.isEmpty()) {
            // Must run before any scoring, since calculateSizeScore reads screenRatio and
            // screenArea.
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
                        // Strict comparison keeps the earlier file on a tie.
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

	public Ad getAd() {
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
	 * A null pick is not cached, so later calls pick again.
	 */
	public String getVideoUrl(Context context) {
		if (videoUrl == null) {
			videoUrl = pickBestVideoUrl(context);
		}
		return videoUrl;
	}
	
	public Map getReportEventUrls() {
		if (reportEventUrls == null) {
			reportEventUrls = new HashMap();
		}
		return reportEventUrls;
	}

	
	/**
	 * When an ad is set, it is reported on every call that turns tracking on.
	 */
	public void setAdTracking(boolean adTracking) {
		this.adTracking = adTracking;
		
		// 将关联的广告交给上报模块处理
		if(adTracking && null != ad){
			 AdReporter.report(ad.getId(), ad);
		}
	}

    /**
     * Parses a VAST 3 document for the given picks ad. A wrapper is followed (blocking, so call
     * this off the main thread) to the document its VASTAdTagURI names; the tracking urls of
     * every hop are kept, the creative comes from the inline ad.
     */
    public static VastModel parse(String vastXml, Ad ad) throws Exception {
        VastModel model = new VastModel();
        model.ad = ad;
        model.vastTag = vastXml;
        // vastTag keeps only the first document; later hops are not stored.
        model.readDocument(vastXml);
        return model;
    }

    /**
     * Parses one document in place; called again for each wrapper hop, so tracking URLs accumulate
     * and only the inline document sets the creative fields.
     */
    private void readDocument(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        // getElementsByTagName searches all descendants, so every matching element anywhere in the
        // document contributes a URL.
        addUrls(root, "Impression", AdTracker.TrackingEvent.IMPRESSION);
        addUrls(root, "Error", AdTracker.TrackingEvent.ERROR);
        addUrls(root, "ClickTracking", AdTracker.TrackingEvent.CLICK_TRACKING);
        NodeList trackings = root.getElementsByTagName("Tracking");
        for (int i = 0; i < trackings.getLength(); i++) {
            Element tracking = (Element) trackings.item(i);
            // Events that fromVast does not map are skipped.
            AdTracker.TrackingEvent event = AdTracker.TrackingEvent.fromVast(tracking.getAttribute("event"));
            // Tracking elements whose grandparent is Companion (Companion, TrackingEvents,
            // Tracking) are left for the companion loop below, keyed by raw event name there.
            if (event != null && !"Companion".equals(tracking.getParentNode().getParentNode().getNodeName())) {
                addUrl(getReportEventUrls(), event, text(tracking));
            }
        }
        Element wrapper = first(root, "Wrapper");
        if (wrapper != null) {
            wrapperType = true;
            wrapperFrequency++;
            vastAdTagUrl = text(first(wrapper, "VASTAdTagURI"));
            // The fetched document is parsed into this same model; the return keeps wrapper
            // documents from supplying creative fields.
            readDocument(HttpHelper.getString(vastAdTagUrl));
            return;
        }
        // first picks the earliest match in document order.
        videoId = first(root, "Ad").getAttribute("id");
        adTitle = text(first(root, "AdTitle"));
        description = text(first(root, "Description"));
        clickThrough = text(first(root, "ClickThrough"));
        mediaFiles = new ArrayList();
        NodeList files = root.getElementsByTagName("MediaFile");
        for (int i = 0; i < files.getLength(); i++) {
            Element e = (Element) files.item(i);
            MediaFile file = new MediaFile();
            file.videoUrl = text(e);
            // A missing attribute reads as an empty string, so it becomes 0 and pickBestVideoUrl
            // skips that file.
            file.videoWidth = toInt(e.getAttribute("width"));
            file.videoHeight = toInt(e.getAttribute("height"));
            mediaFiles.add(file);
        }
        Element icon = first(root, "Icon");
        // Icon URL is the first StaticResource inside the first Icon.
        iconUrl = icon == null ? null : text(first(icon, "StaticResource"));
        companionAds = new ArrayList();
        NodeList companions = root.getElementsByTagName("Companion");
        for (int i = 0; i < companions.getLength(); i++) {
            Element e = (Element) companions.item(i);
            CompanionAds companion = new CompanionAds();
            companion.adWidth = toInt(e.getAttribute("width"));
            companion.adHeight = toInt(e.getAttribute("height"));
            companion.staticResources = new ArrayList();
            NodeList resources = e.getElementsByTagName("StaticResource");
            for (int j = 0; j < resources.getLength(); j++) {
                companion.staticResources.add(text(resources.item(j)));
            }
            NodeList events = e.getElementsByTagName("Tracking");
            for (int j = 0; j < events.getLength(); j++) {
                Element tracking = (Element) events.item(j);
                // Unlike the main map, companion URLs are keyed by the raw event attribute string.
                addUrl(companion.getCompanionReportUrls(), tracking.getAttribute("event"), text(tracking));
            }
            companionAds.add(companion);
        }
    }

    private void addUrls(Element root, String tag, AdTracker.TrackingEvent event) {
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            addUrl(getReportEventUrls(), event, text(nodes.item(i)));
        }
    }

    /**
     * Groups URLs per key in document order; duplicates are kept.
     */
    private static void addUrl(Map map, Object key, String url) {
        if (!map.containsKey(key)) {
            map.put(key, new ArrayList());
        }
        ((List) map.get(key)).add(url);
    }

    /**
     * Returns null when no descendant has the tag.
     */
    private static Element first(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    /**
     * Text content includes all descendant text, trimmed; null node gives null.
     */
    private static String text(org.w3c.dom.Node node) {
        return node == null ? null : node.getTextContent().trim();
    }

    /**
     * Empty input gives 0; non-numeric input throws NumberFormatException, which parse passes to
     * its caller.
     */
    private static int toInt(String value) {
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

	/**
	 * readDocument fills videoUrl from the element text and the two sizes from its width and
	 * height attributes.
	 */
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

	/**
	 * Each instance comes from one Companion element: its sizes, every StaticResource text inside
	 * it and its own tracking URLs.
	 */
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

		/**
		 * Lazily created so readDocument can add to it directly.
		 */
		public Map getCompanionReportUrls() {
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
