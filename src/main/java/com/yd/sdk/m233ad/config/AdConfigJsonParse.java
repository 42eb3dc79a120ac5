package com.yd.sdk.m233ad.config;

import com.yd.sdk.m233ad.utils.net.BaseJsonParse;

public class AdConfigJsonParse extends BaseJsonParse<AdConfigJsonParse.ReleaseBean> {
	
	public static class ReleaseBean {
		public Integer gameId;
		public Integer channelId;
		public String environment;
		public String rewardSwitch;
		public String fullSwitch;
		public String bannerSwitch;
		public String interSwitch;
		public String splashSwitch;
		public String nativeBannerSwitch;
		public String nativeInterSwitch;
		public String evntSwitch;//事件开关
		public String isReview;


    @Override
    public String toString() {
        return "ReleaseBean{" +
                "gameId=" + gameId +
                ", channelId=" + channelId +
                ", environment='" + environment + '\'' +
                ", rewardSwitch='" + rewardSwitch + '\'' +
                ", fullSwitch='" + fullSwitch + '\'' +
                ", bannerSwitch='" + bannerSwitch + '\'' +
                ", interSwitch='" + interSwitch + '\'' +
                ", splashSwitch='" + splashSwitch + '\'' +
                ", nativeBannerSwitch='" + nativeBannerSwitch + '\'' +
                ", nativeInterSwitch='" + nativeInterSwitch + '\'' +
                ", evntSwitch='" + evntSwitch + '\'' +
                ", isReview='" + isReview + '\'' +
                '}';
    }
}
}
