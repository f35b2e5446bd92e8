/*
 * Lets Unity start social shares by passing a JSON string. Each entry point parses the text into a
 * map, reads shareType, builds a ShareContent from the nested content object, and hands it to the
 * share tool together with one shared static listener. That listener reports success, fail and
 * finish to the Unity object NESDK_Mgr. It calls whichever method name is currently held in
 * callbackFunction, which ShareToPlatform sets from its request.
 */
package com.belmemex.onlineplugin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.boltrend.tool.NeshShareTool;
import com.boltrend.tool.share.PlatformType;
import com.boltrend.tool.share.ShareContent;
import com.boltrend.tool.share.ShareType;
import com.boltrend.tool.share.callback.BoltrendShareListener;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ShareToolPlugin{
	
	private static final String TAG = "NeshShareUnity";
	/**
	 * Only ShareToPlatform assigns this. ShareWithUI reports through whatever name is current at
	 * that time.
	 */
	private static String callbackFunction = "";

	private static BoltrendShareListener listener = new BoltrendShareListener() {
		@Override
		public void onShareSuccess() {
			Log.e(TAG, "onShareSuccess++++++++++");
			UnityPlayer.UnitySendMessage("NESDK_Mgr", callbackFunction, "success");
		}
		
		@Override
		public void onShareFail() {
			Log.e(TAG, "onShareFail++++++++++");
			UnityPlayer.UnitySendMessage("NESDK_Mgr", callbackFunction, "fail");
		}

		@Override
		public void onFinish() {
			Log.e(TAG, "onFinish++++++++++");
			UnityPlayer.UnitySendMessage("NESDK_Mgr", callbackFunction, "finish");
		}
	};


	/**
	 * Returns null when the map has no content key. Otherwise it copies title, description, url
	 * and img_path, skipping any that are missing or empty, and always sets the share type.
	 */
	private static ShareContent GetShareContent(Map map, ShareType shareType)
	{
		if (!map.containsKey("content"))
			return null;
		
		JSONObject content = (JSONObject) map.get("content");
		ShareContent shareContent = new ShareContent();
		
		String title = (String) content.get("title");
		if (!TextUtils.isEmpty(title))
			shareContent.setTitle(title);
		
		String desc = (String) content.get("description");
		if (!TextUtils.isEmpty(desc))
			shareContent.setDescription(desc);
		
		String url = (String) content.get("url");
		if (!TextUtils.isEmpty(url))
			shareContent.setUrl(url);
		
		// The path is first decoded as a local file. If that gives no bitmap, the same string is
		// fetched as a URL. If both fail, the image stays null, but the path is still set as the
		// thumbnail.
		String mPath = (String) content.get("img_path");
		if (!TextUtils.isEmpty(mPath))
		{
			Log.e(TAG, "mPath++++++++++" + mPath);
			shareContent.setThumbmail(mPath);
			Bitmap bitmap = BitmapFactory.decodeFile(mPath);
			if (bitmap == null)
			{
				try {
					bitmap = getImage(mPath);
				} catch (Exception e) {
					Log.e(TAG ,"bitmap decode error : " + mPath);
				}
			}
			// Logs 1 when no bitmap was obtained and 0 when one was.
			Log.e(TAG, "bitmap++++++++++" + (bitmap == null ? 1 : 0));
			shareContent.setImg(bitmap);
		}
		
		shareContent.setShareType(shareType);
		
		return shareContent;
	}

	/**
	 * Performs a blocking HTTP fetch and decodes the response body into a Bitmap. The stream is
	 * closed and the connection disconnected whether decoding succeeds or throws. decodeStream
	 * returns null for data that is not an image.
	 */
	public static Bitmap getImage(String url) throws Exception {
		URL imageUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)imageUrl.openConnection();
		try (InputStream is = conn.getInputStream()) {
			return BitmapFactory.decodeStream(is);
		} finally {
			conn.disconnect();
		}
	}
	
	/**
	 * Returns null when channels is absent, which ShareWithUI treats the same as an empty list.
	 * Each element is cast to String.
	 */
	public static   List<String> GetChannels(Map map)
	{
		List<String> channels = null;
		if (map.containsKey("channels"))
		{
			channels = new ArrayList<String>();
			JSONArray channel = (JSONArray)map.get("channels");
			for (int i=0; i<channel.size(); ++i)
				channels.add((String) channel.get(i));
		}
		return channels;
	}
	
	/**
	 * Empty or null text yields a null map instead of a parsed one.
	 */
	private static Map Parse(String text)
	{
		Map map = null;
		if (!TextUtils.isEmpty(text))
			map = JSON.parseObject(text, Map.class);

		return map;
	}
	
	/**
	 * 分享到UI界面
	 */
	public static void ShareWithUI(String text)
	{
		Activity activity = UnityPlayer.currentActivity;
		Map map = Parse(text);
		
		// valueOf needs the exact enum constant name and throws IllegalArgumentException for
		// anything else.
		ShareType type = ShareType.valueOf((String) map.get("shareType"));
		ShareContent content = GetShareContent(map, type);
		List<String> channels = GetChannels(map);
		
		// Without a channel list, the tool's default share UI is shown. Otherwise only the listed
		// channels are offered.
		if (channels == null || channels.size() == 0)
			NeshShareTool.getInstance(activity).shareWithUI(content, type, listener);
		else
			NeshShareTool.getInstance(activity).shareWithUI(channels, content, type, listener);
	}

	/**
	 * 分享到平台界面
	 */
	public static void ShareToPlatform(String text)
	{
		Map map = Parse(text);
		
		ShareType type = ShareType.valueOf((String) map.get("shareType"));
		// platformType must likewise match a PlatformType constant name exactly.
		final PlatformType platform = PlatformType.valueOf((String) map.get("platformType"));
		callbackFunction = (String) map.get("callbackFunction");
		ShareContent content = GetShareContent(map, type);
		NeshShareTool.getInstance(UnityPlayer.currentActivity).shareToPlatform(content, type, platform, listener);
	}
}
