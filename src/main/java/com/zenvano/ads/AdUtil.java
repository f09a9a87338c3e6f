/*
 * Parses a JSON array of ad entries into static lists of Ad objects and builds a weighted ID pool
 * in which each ad's ID appears as many times as its Weight. getRandomAD draws one ID from that
 * pool and returns the matching Ad, so getAllAds has to run first to fill the shared `ads` and
 * `adIds` lists. Before returning the chosen ad, getRandomAD replaces two ImageData placeholder
 * strings in its HTML with inline PNG data URIs and stores the result back on the Ad. getSendBody
 * is separate from the ad lists and builds a JSON request body from fixed values.
 */
package com.zenvano.ads;

import android.content.Context;

import com.zenvano.util.ImageData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdUtil {
	
	/**
	 * Every successfully parsed Ad, in array order; getAllAds replaces this list on each call, and
	 * getRandomAD searches it by ID.
	 */
	public static List<Ad> ads;
	/**
	 * Weighted draw pool of ad IDs: with ad A at Weight 3 and ad B at Weight 1 it holds [A, A, A,
	 * B], so A is picked with probability 3/4.
	 */
	public static List<String> adIds;
	
	/**
	 * Both lists are recreated before the null check, so a null array leaves them empty and
	 * getRandomAD then returns null. A non-object element or a missing "msg" key throws
	 * JSONException out of this method, leaving the lists holding only the entries processed
	 * before it.
	 */
	public static void getAllAds(Context context, JSONArray jsonArray) throws JSONException {
		ads = new ArrayList<Ad>();
		adIds = new ArrayList<String>();
		if (jsonArray != null) {
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {				
				JSONObject temp = jsonArray.getJSONObject(i);
				// The "msg" value is itself JSON text that gets parsed a second time; entries that
				// fail to parse or whose Status is not 200 come back null and are skipped
				// entirely.
				Ad ad = creareAdByJson(context, temp.getString("msg"));
				if (ad != null) {
					ads.add(ad);
					int adLevel = ad.getLevel();
					String id = ad.getAdId();
					// A Weight of zero or below adds no IDs, so such an ad sits in `ads` but can
					// never be drawn.
					addADIDs(id, adLevel);
				}
			}
		}
	}
	/**
	 * Returns null for null or empty input and for a Status other than 200. It also returns null
	 * when any required field is missing or has the wrong type, because the catch discards the
	 * partly filled Ad.
	 */
	private static Ad creareAdByJson(Context context, String info) {
		Ad ad = null;
		if (info == null || info.equals("")) {
			return ad;
		}
		try {
			
			JSONObject jsonObject = new JSONObject(info);
			int status = jsonObject.getInt("Status");
			if (status == 200) {
				ad = new Ad();
				ad.setContext(context);
				ad.setAdId(jsonObject.getString("AdId"));
				ad.setClickUrl(jsonObject.getString("ClickUrl"));
				ad.setHtmlText(jsonObject.getString("AdHtml"));
				ad.setActionId(jsonObject.getInt("ActionId"));
				ad.setLevel(jsonObject.getInt("Weight"));
				System.out.println("AdPoisList---"+jsonObject.getString("POIList"));
				// POIList is pasted into the wrapper text unparsed, so it must already be valid
				// JSON (an array, going by the key name) for the result
				// {"AdPois":{"AdPoisList":...}} to parse later.
				ad.setPoisJson("{\"AdPois\":{\"AdPoisList\":" + jsonObject.getString("POIList") + "}}");
			}
		} catch (JSONException e) {
			e.printStackTrace();
			ad = null;
		}
		return ad;
	}
	/**
	 * 将AdId按权重加入到List中
	 * @param adId AdId
	 * @param len 数量
	 */
	static void addADIDs(String adId, int len) {
		// Creating the list lazily lets this be called without getAllAds having run first.
		if (adIds == null) {
			adIds = new ArrayList<String>();
		}
		// `len` is the ad's Weight, so the ID is appended once per unit of weight.
		for (int i = 0; i< len; i++) {
			adIds.add(adId);
		}
	}
	
	/**
	 * 返回规定数量中的随机一个Idstring
	 * @param adIDs 集合
	 * @return 输出随机的string
	 */
	static String getRandomADID(List<String> adIDs) {
        // Math.random() is in [0,1), so the index runs from 0 to size-1; for example, size 4 and a
        // random value of 0.99 give 3.96, which truncates to 3. An empty list would make get(0)
        // throw, so callers must check the size first, as getRandomAD does.
        int index = (int) (Math.random() * adIDs.size());
        String adID = adIDs.get(index);
        return adID;
	}

	/**
	 * 返回随机一个ad
	 */
	public static Ad getRandomAD(Context ctx) {
		Ad nextad = null;
		if ((adIds != null)&&(adIds.size()>0)) {
			// The shuffle reorders the shared list in place but keeps every ID's count, so the
			// weights are unchanged.
			Collections.shuffle(adIds);
			String randomAdId = getRandomADID(adIds);
			
			// Linear search where the first Ad with the drawn ID wins; if two ads share an ID,
			// both of their weights add to that ID's count but only the first can be returned.
			Iterator<Ad> iterator = ads.iterator();
			while (iterator.hasNext()) {
				Ad ad = iterator.next();
				if (ad.getAdId().equals(randomAdId)) {
					nextad = ad;
					// The chosen ad's HTML has the close and local button placeholders from
					// ImageData swapped for inline base64 PNG data URIs. Because setHtmlText
					// writes the result back onto the shared Ad, a later pick of the same ad
					// starts from the already replaced text.
					String html = ad.getHtmlText();
					
					//close icon
				    html = html.replace(ImageData.closeBtn, "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAACoAAAAsCAYAAAATmipGAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAC99JREFUeNq8WX1s0+UW7vq9j3brVjbYR8s2EDK5wDZhQBCiQMgliP5njBoVg0ZMjBqNRo34mWhUMJH4lRghQvzLmIgSEkCCJnoBh069XGAwxtgH6z66rlu7tlt3n9M873KsGxf+uUtO1rW/nfd5z/uc55zzNmdyctJynT85MCvMBrPDHDAnzcH3bXxOnE7QUrAkTV6P8/00n7u+xVevXn3NB3788cccBU5AuWG5sDxYPl+7+ZldAR0nuDFYjDYKi/O9pNrM/wRsvw6AYi4CK4AV0or420OwLkbWymgJ0ATBRWHDsCFaBDZC0Ak+e80I268B0kRQAHphPlgJbBbNT7AePuPO8qeBCsgwbADWR5PXg9xEnBEenwmsfRqQVr7vZgSLYaWwcmUC1Idn/SdPnixu6enJg+XH43F7X19fXnFx8VhBQUEyPz8/tWjRosG1a9f2LVmyJExgArIH1s3fIb4/wo2lpgP7F45mgSwioEpYABaEVQwODpZ+/vnnwaNHj1ZGo1E5bovb7R4vLS2NeTyepN/vHxsaGnKGw2E3zGWewWeJO++8s/3ee++9gk304q0uWAfsMkH3kRJj04GdAsrjdiiQcwiuFlaTTCaDH374YfW3335bnUgkbOXl5dHly5eHNm7c2IuoRWfiVktLi0ciD5vT3d3tycvLS911112XHnnkkTabzSYg22gC+io5/DewGaCKkxpkDewm2PwLFy4EX3zxxaWy0OzZs0ewyLkNGzb002Eki2dpJpRT0UeSLg+bLPvyyy9rOjo6vPPnzx987bXX/qisrBSA52GtsEukgwE7xVkD1EanXnJQQC4U++mnn+bt2LGjYWJiIueee+5p3bp1awciMcLdG34NE2gqC6hORKFRmQB///33a7/++uva3Nzc1Msvv/zbqlWrBOQ52FlGt4cBMIpgsV2+fNkceT6dBRjJhdjAAjhqdLlcE2+++WbzHXfc0Wu1WsXJRTqUo7tCjgnwXmZzmOBHqJ9xJUXWFStWJGtqasIIQhm4XtHQ0BADx3OoqQlGM6E2bslBZbJz535ysg62+OrVqzc9+OCDq+ShnTt3nqqrq4uSR50EZQBFCGqUR29hNAsYzUL+9vC1n6dWdebMGc/TTz+9zG63pz/++OMToIFQ4HfYGQahjxsdNyUxl8cjDgI45sALL7yweGxszP7666+fJsh2Au1jdHJIFzfF3qZKrYObL6S8FfKZFKkip9AufsX/yMiI89lnn21Aws5lsMqJJ89UO9srr7yST2ciQ/Pk2JHdN//www+V999//zk5bhXJCMldQEdFfO1Utd+jKFRDq+CzdoKNMfqTFRUVuQjMONargA6nm5qaRlU1GzVJZWVECul8DnZXeuDAgepgMBjZtm3bZSXOQ0wSSYiFzc3NG0CPtXi9HFZPyiwgv+X1Uvnszz//XHffffdtQy6sZCB85OIAN98Dil2pra0Nf/PNNzUoGGWqqHiJz2ZleI24l+7ZsycQi8UcAHmeuxKQ/YyARC+IxZeAGuu3b9/+TwC4Ge81wZbBGmEN/L2sra0t+PzzzzfgmcInnniiCZyczyrnYKIJ169ARaIPPfTQBdHnvXv3Bg0W4hJ8Dg3UjyMogdbNBamjKHuDzOJeHrlkn6ezs7NaFpfNSLl87LHHVgC4UKeaAG+R1/jM9cwzz9wSiUQkIhZUNPdTTz21HCW3mnyOM6qZE5P1AoHA8Pfff18hONhX+KhGGaD5PHrfiRMnikdHR53r16/v5I5N8xAlt+wQ/iVmcfmREikAIDU+8x4+tz/55JONshFdpaT2A8wofY0ysUImu2+//fYu8QccPoL0MpBOE9GMdPz888+yC8ttt93WpzqesJKfOLLzjNRtDUDU4aWXXmo8ePBgKTLXikjWS/XRzxQWFo69++67v6Cy9aq2z6whgCNc14JN+5WkTR29m3/ktba2FgoIiHGcEY0op5ndo65f3L1794lZs2bFNJBUKmV7++23l4JrTWfPni3Wn0nT8tZbb52G32HF+SH6Nf6jsq6sj5JtImnaxwxQBzXOhSzOx45H6d9Uk1ECHuAi7XAYg4SdFE5pQOl0Oic7kg6HYwLV7Vc2Lp3k5ADBxSg/Zi2LrB8KhfKIyUwOU0AznTn46UAvaY41xTJmmt8wszTTmsFh4pNPPjkpzcVMnRPK7SRo8Putt95qnhlkJHUTk1Jm8fl8SfDUSSm006xWNbTJ8VnFOUU9Pc1IYSggR2dBXzmB0tecHVnzI+qBxOxXb02q6mX+1mtNQqrS4LmpcgZfjlU9KMeUhjRo8FMPzrCQ5ciRI35Ilmc6oEKDxx9/vBFFxCxcwiropdq4TMTMWkIfp9M5YdhkNmNVYU9Lh46u3GnopczJfsBDzS1ms12MTF4szmc6fkmsRx99dDmkSnzMZWmdrTTSpQZD0VuXyJg6zczgZ9VclHFCEopr5KpR2PSVJWyqKyHyHjS+9ZLtGpjQgPT5S2QBtgkVKpdgy+nLq0ZuMYtK6IQaq1NWPXfPmzdvWAQX8mC01at+F5kWDaXRK9VJ9FMDWrhw4SDmqRPPPffcb5Lt+jMRf9CgCRusNcOhGrfFfwH85sr6SNAIc8KoQgZozGgZOu0M8Y8fP+5XLZqpEBnQ2HGZLo06kqDBr+BXetOmTaFXX331tOinfkb+55133qlTdwSm+8+scezYMdmAZeXKlQNKY2MaaKZCoMUKi+DiH8rpzDQHxabm4hjzRcY0ABF/jBfNqD5TwESSdu3adVJXMalOmBRaTDlmNM1dQYGsC34mgWNQNeWZhtyqNHIA0jAg9Va6HUS1mHycQ2fCoQlMnpcEgMzuujQCbILD2S+wZnktM/1HH330L9mITJ9SnSBZbax6Np6atHVlkpiy7ubNm9sFh6pemd5VRhGJWBV7SGkkFmOIWwOHw5999tkp/FMXZ6QBypI4DsJptUym4Oq/payqCcCIexGTZo7QpaurK6+xsbFdDYRpnlQmuR544IEmSaSvvvrqOPT5D7x3GvYfTgNDdpJ1mB1MN3Zfhl1dwj/MQ29a9fDDD0+qWSjCRVJorK/u27fvFCtMSA14w9Q+D1vEK8hiL8yubvdsaiPlCEgAiVR09913nwfIEMusvpCYsBNElKGWxWahIS5BJ1X2xRdfLKivrx/ClBjk4lYeRz9B6HbNDHsxPmsamrCZ60kfM+dn5rNTp04V7t+//ybp8NHbtrEfMI1LlDKV0dFxOg/zgQ5kbvt77713Wu6P0L41nDt3roBHVEW+OujARDhislNVLz36jvH9XEqc+KmGX8+OHTvqpRK98cYbv4NmHaRPN/HEzbWkVTkc5hFmrlnkBkPIL4KOxngZesRiVhUt2AWqHfOSc/q2z5RMP6tRgFdEcxHJIvErWgyut/DGxFzthIgnQXwW29GjRy1bt27NUQ2CiYgVlcpeXV2dxIQ4+9ChQ1UQ40lIR4r8c6lxuUCVVyM3s00VI0AZQaplzAAng1COf6D0WjEFn4aUtfJKp1UBHVVXRH+7e8olf+bQcebuCU1HABRYfPHiRZ8IO1ShDQnXqzqqqLrY0lc6hpOyAffhw4f9n3766QJkd4FcskFTf0M1vEyA5ynv3TPePc1wm6ePqgaRCH7wwQe133333Vw5LgGMCnIVuttXV1c3ktXKTTUp0hOgwyrFUZdKzZfSumXLlktI2EvgZgel7yIp13PN27ysm2aHmvXNBW6QoCtQBssw0gZAhYC5+xTRhyVLSkriXq831d/f75bmd2BgwC3DIge75Jo1a7owhrdDAkPMbnM/2qnkKK6uymf+skGBdakb5zLSoZyRlg34WlpafKhgs2RclrJqLm7NjTMAxauqqkaWLl0aXrduXT8zOaQuNbopc+bGeWw6kDN+K5J1h5+rmge/ymrdsOgmOPsOP6b01FyNh6iTYTU7XfMOf8avbwjWzC2uLLEuonnV7K279fQ0QPW3IrozSlzP1zg38j2TLet7pvyskdbc6GmgSQKJq/4yphri8ev9ninn//jNnZ42b/ybuxsAOh1oDd6qZUkNjRrUDYHTP/8VYACdQOxJA8vnxQAAAABJRU5ErkJggg=="); 
				   html = html.replace(ImageData.localBtn, "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAEsAAAA8CAYAAAAuaUeTAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAACHNJREFUeNrsW2tMVFcQHlwElVUUga4SH9EIERZtRKs0RHC1Si1FreAPTKqCTTXRH/4wNhKboIn6yxhRa7UmhKSNRLRBY4JGgwQfgEZRHg2KQgv4wqAgC8hDer5hz3qBBfbyMO3unWQ4d+8959wz35mZMzPLunR0dJBG9tEIDQINLA0sDSwNLMckVzWdExIS5GWI4BjBXzkgJoWC0wRnDgosQXrBydOmTds4f/58CgoKcjikqqqqQvLz8zcWFRX9KT7+KLhGPnOxN84SWgWgciIjIz+PiYlxeJPLyMigixcvAqgvBZep9Vm/OgtQoFWrVtG6det8xGWqYJ3dYAmtCp05c2acswAlafny5WQymULF5TY1mpUQFhZGMFln48WLF7P8asAKnTFjhlOGC35+fuTh4REsLr3sPQ0N48aNI2dNuiG72Ww22KtZuhEjnDd+tciuszvOkjaspTsaDW26o2mWplmaZjmcZtXX1zPbSGQpNze3z3EOp1np6elUXV1NLi4unRm7pd2+fTu3Z8+epf3791N2djYHfspxycnJVFZWZhOoqKgoWrFiBSUmJtpbRWAuKSmhZ8+e0ezZs2nt2rWqQJJyDxtY586do8ePH3MZR6fT0fPnz5m3beM0iy5cuEDBwcE0efLkHvO6urr2WCho7NixLOjx48d5XiS7kqCN+fn5lJeXx3ERNgrgYJPAuId1bN26dcDupF+wRBKNjFuHF6p5CRZnNBopJSWFF7tp0yaaN28e33/06BFVVFRQUlISP4MQbW1t1vlHjhxpFbC1tbXLvNDMgoICOnLkCAMmEny+D6COHj3KQGMTZs2axVoIgPFebMqkSZOs4OFdHz58GHIz/Ck8PFzv7u6uamIsCAuHwC9fvqTKykqKi4vjz+fPn6fRo0cTCogPHjzg/i0tLdTe3s7aB7Du37/PfSdOnMhCKunw4cOECgjGAhQIjb4YV1xczNfdzb87qQWqX7CEVplEk7Rs2TLVqis1A3Tjxg3S6/W0ZMkSevfuHV25coUFA4i7du1ikJqampgxbsyYMbRz504GOzY2ljZs2NBlbswFn+fl5cX9lWAp3ytdhwRGtkNuhgIoFL5+j4+P13l6eqp+gbLMAf+1cOFCvp+amsr3AIS/vz9rCbRK9s3MzKTr16/ToUOH2DwnTJhgNRvlGgAYxrm5uVmfo7/s8/79+09zGlr81JnIyEjD3LlzBxVfwZxevHhBBw8eZE1KS0tjQSEMsnn4F/glaAUIpxYAwHuVBO2DhqEFwV9B+yQoco07duzg8dBSgKncCMnR0dG0evXqIdOsxLCwMBMqhXJxakkuDD4IWgTAsrKy2P+EhobS5cuX+fnp06dZM9avX2/VCAgIhw9NUYIBM0Lfp0+fss9Trk1eS9AwFoy+GAPfZi2hiPtq5Oo1dBBa9YVofsaO4+gdKEFgLArAXLt2jU6dOkW7d+9mjcFpiGcNDQ1UV1fHzxcsWMC+qra2lpqbm+n169d8kgFsSXv37uX2wIEDrD3oB1ARf2Eu3mURf2GcBHnPnj0MlhwrCWOln+yP5IlsK4IvEJx99+5dXshAWelc16xZw6chzDAgIIBNDjsLAfHMbDaz1kltweLQYqytuWW4AYYzx73CwkKaPn26dZxkGbfJ/spn6GuPLL2mO8IsWkTz3Z07dwoR4A20dq0kRM0A6NatW+ynsJsABAv28fFhAOHYZbgBoWwdFJIbGxutc8g+iNu8vb2t42pqaphx+mIz0Bcs74NxX40sNnNDAVidaL6+fft22b1794ak8G8wGKi0tNR6vCu1LyIiggNI3B81ahT36Wuu7o4bQAHAwMBANk/lM5gbTHKw6+8zkRaAVQOwnJycGpxQg9EsEHZYahO0R9kPfgyA4b48FeUzW3PDfJQOGloJbQwJCeHxyo3AO5WmNBgr6bPqIABDNht19erVdgip9gVQdYQKx44d42QWcZV0/DKyVo6Bo4ZpSOH6Wzyui4qK6ObNmxzwynQG2mSr72BdSr8lGgFYvmgabMUr/b0A/ghVBETwMBGTydQDJOU1TAlOX77LlpBPnjyh8vJy7iurFwiakUohfgPhWW8aPhiwhq3qIPtCs2BeAAGt9CkwIyUgyjJMb89w4qGsg3wRIce+ffvY14ER6Xt4ePB7lMm3NG9b8/2nKqVKv4HdB+EUkwLhGcIJBKY4JQGU8JHk6+vbY2dfvXrFMRSCS8RM8IEnTpzg2hfAnTp1KsdpmANmiA2R/hFFAAANQkiEmG7Lli3DCVYnD5QqKv5WBKyt1t0HMOLUZQEhNMDYvPkHET/prO/tNGlfDnDj4xOEFnlxuIG8Eqc1onQw5uxMqN24BdDysySjMZhWrvxGlSyyr4r/z+qwsH0k1b/r+E4KCPAXQnxr/Xzy5EnuO378eHbuEFCv97A4+o/jUKFAP4PhM9act2/f8qGB/0eQlQapUf0RQhRoODIF+2QfRs0KD4/osivKsYGBQcxyTnBra5vwOfou6RIE6f5O9DObGzktam9HFN4isoMqNkH4Q7A91NTULPxevSqZXGmYSeZstgimB+34aKoVds0J/9W9kNfXff77FxbDBRZY+ypM+95QA0sjDayhI0tg3G6vg69ubDR7uru7OSVYlkOoxl6wCmrfvAn09vFxOqCQPokUrVwNWL+UFBfHBRuNTgfWXyUlaFLwR80vLDIWLVoUjTTGWQjJ96VLl/4Rl/jdTYOaoPT73NzcPJ1OF7B06VKHBwrVj6ysLJTXYwGUKs2yaBfqLL9NmTIlZs6cOSRaLrihvPJ/J5mLok728OFD/M8EfhW2GYfbQNMdRrqysjJUcJy4xk81DIL9HECZoD2lgmF2fwhO797BRfv1vRaUamBpYGlgaWA5Pf0rwAB9oxZV1cJ0NQAAAABJRU5ErkJggg=="); 
				    ad.setHtmlText(html);
					// Stops at the first match so that only one ad is rewritten per call.
					break;
				}
			}
		}
		// Null when the pool is empty or not yet loaded, or when no Ad carries the drawn ID.
		return nextad;
	}
	/**
	 * Rebuilds the same body on every call from constant values. Every value is stored as a JSON
	 * string, including the numeric-looking ones, so a receiver reads them as strings and not as
	 * numbers.
	 */
	public static String getSendBody() {
		JSONObject message = null;
		try
		{
			message = new JSONObject();
			message.put("Actid", "ZENVANO");
			message.put("H_Wide", "480"); 
			message.put("Lat", "39.989753349044804"); 
			message.put("Clecs", "4600");
			message.put("H", "XT883");
			message.put("Lng", "116.48076698184013"); 
			message.put("H_High", "800"); 
			message.put("H_K", "88888888");
			message.put("C_Code", "021"); 
			message.put("H_Os", "Anroid2.2");
			message.put("Ad_V", "1");
			message.put("NetType", "2");
		} 
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
		return (message != null) ? message.toString() : "aaaa";
		
	}
}
