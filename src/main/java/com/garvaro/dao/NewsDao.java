/*
 * Keeps news items fetched from the v1/feed/ resource in memory. syncNews sends a last_id
 * parameter and, on success, stores the parsed response before forwarding the response to the
 * caller's callback, while getNews returns whatever list the last sync stored.
 */
package com.garvaro.dao;

import android.util.Log;

import com.garvaro.dto.News;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsDao {

	public NewsDao () {
		
	}
	
	List<News> news = new ArrayList<News>();
	
	public List<News> getNews (int fromId, int lastId, int count) {
		
		return news;
	}
	
	public void syncNews (final RequestCallback uicallback) {
		
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("last_id", getLastId());
		
		RequestCallback callback = new RequestCallback() {
			
			@Override
			public void onSuccess(Response response) {
				// Replaces the list rather than appending to it, so only the latest response's
				// items are kept.
				news = response.parseJSON(News.class);
				uicallback.onSuccess(response);
			}
			
			@Override
			public void onError(MobbError error) {
				Log.e("NewsDao", "http request error " + error.getErrorCode());
				uicallback.onError(error);
			}	
		};
		
		Request.getResource("v1/feed/", requestParams, callback);
	}
	
	private int getLastId () {
		return 0;
	}
	
}
