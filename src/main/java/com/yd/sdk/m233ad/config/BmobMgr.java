package com.yd.sdk.m233ad.config;

import android.util.Log;

import com.yd.sdk.m233ad.utils.StringUtil;
import com.yd.sdk.m233ad.utils.net.BaseJsonParse;
import com.yd.sdk.m233ad.utils.net.HttpConnectionHelper;
import com.yd.sdk.m233ad.utils.net.WebAccessThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class BmobMgr {
    private static final BmobMgr sBmobMgr = new BmobMgr();
    private String appId;

    private TbAdHeightenConfigJsonParse.TbAdHeightenConfig tbAdConfig;//后台配置
    private String mcityName = "北京市，厦门市";

    private BmobMgr() {
    }

    public static BmobMgr getInstance() {
        return sBmobMgr;
    }

    public void loadConfig(String gameId) {
        appId = gameId;
        loadBmob();
        loadMyCity();
    }

    public int getTimingTime() {
        if(tbAdConfig == null) return 0;
        if(!isCityOpenReward()) {
            return tbAdConfig.getShieldCityTimingVideoCoolTime();
        } else {
            return tbAdConfig.getNoShieldCityTimingVideoCoolTime();
        }
    }

    public int getCoolTime() {
        if(tbAdConfig == null) return 60 * 3 * 1000;
        if(!isCityOpenReward()) {
            return tbAdConfig.getShieldCityNoTimingVideoCoolTime();
        } else {
            return tbAdConfig.getNoShieldCityNoTimingVideoCoolTime();
        }
    }

    public boolean getFullScreenOpen() {
        if(tbAdConfig == null) return false;
        if(!isCityOpenReward()) {
            return getTimeOpen(tbAdConfig.getShieldCityFullscreenSwitch());
        } else {
            return getTimeOpen(tbAdConfig.getNoShieldCityFullscreenSwitch());
        }
    }

    public boolean getTimingOpen() {

        if(tbAdConfig ==  null) {
            return false;
        }
        if(!isCityOpenReward()) {
            return getTimeOpen(tbAdConfig.getShieldCityTimingSwitch());
        } else {
            return getTimeOpen(tbAdConfig.getNoShieldCityTimingSwitch());
        }
    }

    /**
     * 获取服务器广告配置
     */
    public void loadBmob() {
        try {
            WebAccessThread webAccessThread = new WebAccessThread("http://adconfig-server.example/ad/heightenConfig/getAdConfig", false, new WebAccessThread.WebAccessResponse() {
                @Override
                public void onResponse(HttpConnectionHelper.ConnectResult result) {
                    Log.i("ydgame", "response:" + result.getResult() + ";code:" + result.getResponseCode());
                    if (result != null && result.getResponseCode() == 200 && StringUtil.isNotEmpty(result.getResult())) {
                        TbAdHeightenConfigJsonParse tbAdHeightenConfigJsonParse = new TbAdHeightenConfigJsonParse();
                        BaseJsonParse.JsonBean<TbAdHeightenConfigJsonParse.TbAdHeightenConfig> tbAdHeightenConfigJsonBean = tbAdHeightenConfigJsonParse.parseJson(result.getResult());
                        if (tbAdHeightenConfigJsonBean == null || tbAdHeightenConfigJsonBean.getBean() == null) {
                            //程序异常，解析失败
                            Log.i("ydgame", "后台数据解析异常");
                        } else {
                            Log.i("ydgame", "tbAdHeightenConfigJsonBean:" + tbAdHeightenConfigJsonBean.toString());
                            tbAdConfig = tbAdHeightenConfigJsonBean.getBean();//加载广告配置
                        }
                    } else {
                        //请求数据失败

                        Log.i("ydgame", "后台配置信息获取失败");
                    }
                }
            });
            Map<String, Object> params = new HashMap<>();
            params.put("gameId", appId);
            webAccessThread.executeSafe(params);
        } catch (Exception e) {
            Log.i("ydgame", "获取当前城市失败");
            e.printStackTrace();
        }
    }


    /**
     * 获取当前所在城市
     */
    public void loadMyCity() {
        WebAccessThread webAccessThread;
        try {
            webAccessThread = new WebAccessThread("https://api.bilibili.com/x/web-interface/zone?jsonp=jsonp", false, new WebAccessThread.WebAccessResponse() {
                @Override
                public void onResponse(HttpConnectionHelper.ConnectResult result) {
                    try {
                        if (result != null && result.getResponseCode() == 200 && StringUtil.isNotEmpty(result.getResult())) {
                            JSONObject jsonObject = new JSONObject(result.getResult());
                            JSONObject city = jsonObject.getJSONObject("data");
                            String cityName = city.getString("city");
                            Log.i("ydgame", "通过bilibili接口获取当前所在城市:" + cityName);
                            getInstance().setCityName(cityName);//设置城市
                        } else {
                            Log.i("ydgame", "通过bilibili接口获取当前城市失败");
                        }
                    }catch (Exception e) {}
                }
            });
            webAccessThread.executeSafe();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            webAccessThread = new WebAccessThread("http://ip.geo.iqiyi.com/cityjson?format=json&ip=", false, new WebAccessThread.WebAccessResponse() {
                @Override
                public void onResponse(HttpConnectionHelper.ConnectResult result) {
                    try {
                        if (result != null && result.getResponseCode() == 200 && StringUtil.isNotEmpty(result.getResult())) {
                            JSONObject jsonObject = new JSONObject(result.getResult());
                            JSONObject city = jsonObject.getJSONObject("data");
                            String cityName = city.getString("city");
                            Log.i("ydgame", "通过爱奇艺接口获取当前所在城市:" + cityName);
                            getInstance().setCityName(cityName);//设置城市
                        } else {
                            Log.i("ydgame", "通过爱奇艺接口获取当前城市失败");
                        }
                    }catch (Exception e){}
                }
            });
            webAccessThread.executeSafe();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCityName(String cityName) {
        if(cityName == null) {
            return;
        }
        mcityName = cityName;
    }

    public boolean isOpenBanner() {
        if(tbAdConfig != null) {
            if(!getTimeOpen(tbAdConfig.getBannerSwitch())) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean isOpenSplash() {
        if(tbAdConfig != null) {
            if(!getTimeOpen(tbAdConfig.getSplashSwitch())) {
                return false;
            }
        }
        return true;
    }

    public boolean isOpenFullScreen() {
        if (tbAdConfig != null) {
            if(!getFullScreenOpen()) {
                return false;
            }
        }
        return true;
    }

    public boolean isOpenTimingAd() {
        if(tbAdConfig != null) {
            if(!getTimingOpen())
                return false;
        } else {
            return false;
        }
        return true;
    }

    public boolean isOpenInsert() {
        if(tbAdConfig != null) {
            if(!getTimeOpen(tbAdConfig.getInsertSwitch())) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    public boolean isCityOpenReward() {
        if(tbAdConfig != null && tbAdConfig.getCityShield().contains(mcityName)) {
            Log.i("ydgame", "当前所在的城市屏蔽广告");
            return false;
        }
        return true;
    }

    public boolean getTimeOpen(String timeDuration) {
        int h = new Date().getHours();
        String[] time = timeDuration.split(",");
        if(time.length < 2) {
            return false;
        }
        try {
            int minH = Integer.parseInt(time[0]);
            int maxH = Integer.parseInt(time[1]);
            if( h >= minH && h < maxH)
                return true;
            return false;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int random(List<Integer> weightList) {
        List<Integer> sumList = new ArrayList<>(weightList.size() + 1);
        sumList.add(0);
        Integer sumWeight = 0;
        for (Integer weight : weightList) {
            sumWeight += weight;
            sumList.add(sumWeight);
        }
        if (sumWeight <= 0) {
            sumWeight = 1;
        }
        Random random = new Random();
        int value = random.nextInt(sumWeight);
        int index = 0;
        for (int i = sumList.size() - 1; i > 0; i--) {
            if (value >= sumList.get(i)) {
                index = i;
                break;
            }
        }
        return index;
    }
}
