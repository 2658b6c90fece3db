/*
 * Keeps a most-recent-first list of connected PC hosts in the app's private SharedPreferences file
 * "history", serialized as one JSON array string under the key "host". Each entry is a JSON object
 * keyed by its "unique" field; addItem inserts or moves an entry to the front, removeItem deletes
 * one, and getList parses the array back into PCInfo objects. Every method rereads and rewrites
 * the whole string, and failures are swallowed rather than reported.
 */
package com.cydalin.mobilego.daemon.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydalin.mobilego.daemon.target.ITarget;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class History {
	private final String History = "history";
	private final String History_Host = "host";
	protected Context context = null;
	
	public History(Context context) {
		this.context = context;
	}
	
	public ArrayList<ITarget.PCInfo> getList() {
		SharedPreferences sp = context.getSharedPreferences(History, Context.MODE_PRIVATE);
		String svr = sp.getString(History_Host, null);
		// Returns null, not an empty list, when nothing is stored; the same holds for an empty or
		// unparsable array.
		if (null == svr) {
			return null;
		}
		
		ArrayList<ITarget.PCInfo> list = null;
		try {
			JSONArray jhosts = new JSONArray(svr);
			int len = jhosts.length();
			if (len <= 0) {
				return list;
			}				

			list = new ArrayList<ITarget.PCInfo>(len);

			for (int i = 0; i < len; i++) {
				// An entry missing ip or type, or with a non-numeric type, is skipped so the rest
				// of the list still loads.
				try {
					JSONObject jobj = jhosts.getJSONObject(i);
					ITarget.PCInfo info = new ITarget.PCInfo();
					jsonToInfo(info, jobj);
					
					list.add(info);
				} catch (Exception e) {					
				}					
			}						
		} catch (Exception e) {
			return list;
		}
		
		return list;
	}
	
	public void addItem(ITarget.PCInfo info) {
		if (null == info.unique) {
			return;
		}
		
		SharedPreferences sp = context.getSharedPreferences(History, Context.MODE_PRIVATE);
		String svr = sp.getString(History_Host, null);
		JSONArray jHoosts = null;
		boolean bAdd = false;
		
		if (svr != null) {
			try {
				// only kept when the whole search succeeds
				JSONArray jParsed = new JSONArray(svr);

				int len = jParsed.length();
				for (int i = 0; i < len; i++) {
					JSONObject jobj = jParsed.getJSONObject(i);
					String sUnique = jobj.getString("unique");
					if (info.unique.equals(sUnique)) {
						// save detail.
						saveDetail(info, jobj);
						
						// move to first.
						for (int f = i; f > 0; f--) {
							// Shifts earlier entries down one slot, then the match goes to index
							// 0: for [A, B, C] with C matching, the array becomes [C, A, B].
							jParsed.put(f, jParsed.getJSONObject(f - 1));
						}
						jParsed.put(0, jobj);
						bAdd = true;
						break;
					}
				}
				jHoosts = jParsed;
			} catch (Exception e) {
			}
		}
		// Still null when nothing was stored or the parse or search threw, so in that case any
		// stored history is replaced by a list holding only the new entry.
		if (null == jHoosts) {
			jHoosts = new JSONArray();			
		}
		
		try {
			SharedPreferences.Editor editor = sp.edit();
			if (false == bAdd) {
				
				JSONObject jobj = new JSONObject();				
				jobj.put("unique", info.unique);	
				saveDetail(info, jobj);
				
				JSONArray jtmp = new JSONArray();
				jtmp.put(jobj);

				int len = jHoosts.length();
				for (int i = 0; i < len; i++) {
					JSONObject j = jHoosts.getJSONObject(i);
					jtmp.put(j);
				}		
				jHoosts = jtmp;
			}
			
			editor.putString(History_Host, jHoosts.toString());
			editor.commit();
		} catch (Exception e) {
		}
	}
	
	public void removeItem(String unique){
		if (null == unique) {
			return;
		}
		
		SharedPreferences sp = context.getSharedPreferences(History, Context.MODE_PRIVATE);
		String svr = sp.getString(History_Host, null);
		
		if (null == svr){
			return;
		}
		
		try {
			JSONArray jhosts = new JSONArray(svr);
			int index = -1;
			int len = jhosts.length();
			for (int i = 0; i < len; i++) {
				JSONObject jobj = jhosts.getJSONObject(i);
				// optString yields an empty string for an entry without unique, so such entries do
				// not throw here; only the first match is removed.
				String unique2 = jobj.optString("unique");
				if (unique.equals(unique2)) {
					index = i;
					break;
				}
			}
			
			if (index < 0) {
				return;
			}
			
			JSONArray jarr = new JSONArray();
			
			for (int i = 0; i < len; i++) {
				if (i == index) {
					continue;
				}
				jarr.put(jhosts.getJSONObject(i));
			}
			
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(History_Host, jarr.toString());
			editor.commit();
		} catch (Exception e) {}
	}
	
	private void jsonToInfo(ITarget.PCInfo info, JSONObject jobj) throws JSONException{
		info.unique = jobj.optString("unique");
		info.ip = jobj.getString("ip");
		// saveDetail writes type as a number and getString returns it as text, so a stored 3 comes
		// back as "3" and parses to 3.
		info.type = Integer.parseInt(jobj.getString("type"));
		info.name = jobj.optString("name");
		info.sys = jobj.optString("sys");
		info.connectTime = jobj.optString("connecttime");
	}
	
	private void saveDetail(ITarget.PCInfo info,JSONObject jobj) throws JSONException{
		// Null fields are skipped, so an update keeps earlier stored values for them, while type
		// is always overwritten.
		if (info.ip != null) {
			jobj.put("ip", info.ip);
		}
		if (info.name != null) {
			jobj.put("name", info.name);
		}
		if (info.sys != null) {
			jobj.put("sys", info.sys);
		}
		jobj.put("type", info.type);
		
		if (null != info.connectTime) {
			jobj.put("connecttime", info.connectTime);
		}
	}
}
