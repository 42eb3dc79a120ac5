package com.yd.sdk.m233ad.config;

import android.content.Context;

import com.yd.sdk.m233ad.utils.LogUtils;
import com.yd.sdk.m233ad.utils.PlacementIdUtil;
import com.yd.sdk.m233ad.utils.net.BaseJsonParse;
import com.yd.sdk.m233ad.utils.net.HttpConnectionHelper;
import com.yd.sdk.m233ad.utils.net.WebAccessThread;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigParser {
    public static AdConfigJsonParse.ReleaseBean bean;
    private final static ConfigParser CONFIG_PARSER = new ConfigParser();
    public static Map<String, String> evnetMap = new HashMap<>();
    public static WeightRandom<String> interIdWeightRandom = WeightRandom.create();
    public static WeightRandom<String> bannerIdWeightRandom = WeightRandom.create();
    public static WeightRandom<String> fullVideoIdWeightRandom = WeightRandom.create();
    public static WeightRandom<String> rewardVideoIdWeightRandom = WeightRandom.create();

    private ConfigParser() {

    }

    public static ConfigParser getInstance() {
        return CONFIG_PARSER;
    }

    public void init(Context context) {
        try {
            WebAccessThread webAccessThread = new WebAccessThread("http://admin-server.example:9002/release/config/getAdConfig", false, new WebAccessThread.WebAccessResponse() {
                @Override
                public void onResponse(HttpConnectionHelper.ConnectResult result) {
                    if (result.getResponseCode() == 200 && !result.getResult().isEmpty()) {
                        AdConfigJsonParse mAdConfigJsonParse = new AdConfigJsonParse();
                        BaseJsonParse.JsonBean<AdConfigJsonParse.ReleaseBean> mJsonBean = mAdConfigJsonParse.parseJson(result.getResult());
                        if (mJsonBean != null && mJsonBean.getBean() != null) {
                            bean = mJsonBean.getBean();
                            LogUtils.d("bean:" + bean.toString());
                            if (bean != null && "1".equals(bean.evntSwitch)) {
                                parseEvnet(result.getResult());
                                LogUtils.d("事件开关开启");
                                parseIds("bannerIds", bannerIdWeightRandom);
                                parseIds("interIds", interIdWeightRandom);
                                parseIds("fullVideoIds", fullVideoIdWeightRandom);
                                parseIds("rewardVideoIds", rewardVideoIdWeightRandom);
                            } else {
                                LogUtils.d("事件开关关闭");
                                evnetMap.clear();
                            }
                        } else {
                            LogUtils.d("数据解析异常");
                        }
                    } else {
                        LogUtils.d("配置信息获取失败");
                    }
                }
            });
            String gameId = (String) PlacementIdUtil.getPlacements(context, "other").get("config_id");
            Map<String, Object> params = new HashMap<>();
            params.put("gameId", gameId);
            params.put("channelId", "50002");
            params.put("environment", "1");
            webAccessThread.executeSafe(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseEvnet(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray tbAdEvents = jsonObject.getJSONObject("data").getJSONObject("adConfig").getJSONArray("tbAdEvents");
            for (int i = 0; i < tbAdEvents.length(); i++) {
                JSONObject itemObject = tbAdEvents.getJSONObject(i);
                String dictKey = itemObject.getString("dictKey");
                String dictValue = itemObject.getString("dictValue");
                evnetMap.put(dictKey, dictValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseIds(String key, WeightRandom<String> weightRandom) {
        if (evnetMap.size() <= 0) return;
        try {
            String ids = evnetMap.get(key);
            LogUtils.d("ids：" + ids);
            JSONObject jsonObject = new JSONObject(ids);
            Iterator<String> iteratorParse = jsonObject.keys();
            while (iteratorParse.hasNext()) {
                String id = iteratorParse.next();
                weightRandom.add(id, jsonObject.getInt(id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long getBannerMistouchCloseCnt() {
        if (evnetMap.size() > 0) {
            return Long.parseLong(evnetMap.get("bannerMistouchCloseCnt"));
        } else {
            return 1;
        }
    }

    public String getFullVideoId() {
        return fullVideoIdWeightRandom.next();
    }

    public String getRewardVideoId() {
        return rewardVideoIdWeightRandom.next();
    }

    public String getInterId() {
        return interIdWeightRandom.next();
    }

    public String getBannerId() {
        return bannerIdWeightRandom.next();
    }

    public long timerVideoTime() {
        if (evnetMap.size() > 0) {
            return Long.parseLong(evnetMap.get("timerVideoTime"));
        }
        return 0;
    }

    public boolean isOpenFullScreen() {
        if (bean == null
                || getTimeOpen(bean.fullSwitch)) {
            return true;
        }
        return false;
    }

    public boolean isOpenInsert() {
        if (bean == null
                || getTimeOpen(bean.interSwitch)) {
            return true;
        }
        return false;
    }

    public boolean isOpenBanner() {
        if (bean == null
                || getTimeOpen(bean.bannerSwitch)) {
            return true;
        }
        return false;
    }

    public boolean isSwitchFullRewardAD() {
        if (evnetMap.size() > 0) {
            return randomRate(Integer.valueOf(evnetMap.get("switchFullRewardAD")));
        }
        return false;
    }

    public boolean isOpenButtonMistouch() {
        if (evnetMap.size() > 0) {
            return randomRate(Integer.valueOf(evnetMap.get("buttonMistouchRate")));
        }
        return false;
    }

    private boolean randomRate(Integer rate) {
        Random random = new Random();
        int nextInt = random.nextInt(100);
        LogUtils.d("nextInt:" + nextInt + ",rate:" + rate);
        if (nextInt < rate) {
            return true;
        } else if (rate == 0) {
            return false;
        }
        return false;
    }


    public boolean getTimeOpen(String timeDuration) {
        int h = new Date().getHours();
        String[] time = timeDuration.split(",");
        if (time.length < 2) {
            return false;
        }
        try {
            int minH = Integer.parseInt(time[0]);
            int maxH = Integer.parseInt(time[1]);
            if (h >= minH && h < maxH)
                return true;
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }
}
