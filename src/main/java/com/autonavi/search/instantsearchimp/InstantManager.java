/*
 * Keeps a per-category cache of map POIs cut into a quadtree of tiles, each tile a rectangle in
 * millionths of a degree snapped to a grid anchored at the national bounds and halved per zoom
 * step. Tiles under the visible map are found from the screen corners and edge midpoints, ordered
 * by how much of each is on screen, and queued as search tasks unless already waiting or finished.
 * Results come back through updateTile, which caches them and spreads each POI into the tile, its
 * zoom-1 parent and its four zoom+1 children. Within each tile a 10x10 cell grid lets only the
 * first POI per cell keep that zoom's bit in mExtendLevel, thinning the set marked for each zoom.
 * Tapping a POI fetches its detail on a worker thread, and mHandler opens the detail screen.
 */
package com.autonavi.search.instantsearchimp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.autonavi.localsearch.POIDetailActivity;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.util.TipUtil;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstantManager {

	// 全国范围的边界
	public static int BoundLeft = 70000000;
	public static int BoundRight = 136000000;
	public static int BoundTop = 54000000;
	public static int BoundBottom = 15000000;
	// 最小格子的跨度
	public static int BaseLatSpan = 780;
	/**
	 * Both spans, like the bounds above, are in millionths of a degree, matching GeoPoint E6
	 * values; they size a zoom-20 tile, and getLevel doubles them for each zoom step below 20.
	 */
	public static int BaseLngSpan = 640;

	private ProgressDialog mProgressDialog;
	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of whichever
	 * thread first calls getInstance, and that thread must have one. what 0 reports a failed
	 * request, what 1 carries a POIEntity under the key poi, and any open tip is closed first in
	 * every case.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (TipUtil.getInstance().isWorking())
				TipUtil.getInstance().closeTip();
			switch (msg.what) {
			case 0:
				Toast.makeText(mContext, "请求数据失败，检查网络后请重试", Toast.LENGTH_SHORT)
						.show();
				break;
			case 1:
				Bundle data = msg.getData();
				POIEntity poientity = (POIEntity) data.getSerializable("poi");
				openDetailActivity(mContext, poientity);
				break;
			default:
				break;
			}
		}
	};

	private static InstantManager mInstance;

	/**
	 * Queue of InstantSearchTask jobs, capped by setLimit(8) in the constructor; first-page
	 * requests go through push and paged follow-ups through append.
	 */
	private TaskStackEx mTaskStack;
	/**
	 * Cache of tile entities by tile index, filled both from downloads and from splitting parents;
	 * lookups with freshly built TileIndex keys depend on TileIndex value equality.
	 */
	private Hashtable<TileIndex, PoiTileEntity> mPoiTiles;
	/**
	 * Child tile indexes seeded by checkSplitForNextLevel, grouped by zoom level.
	 */
	private Hashtable<Integer, Vector<TileIndex>> mTileIndex;
	/**
	 * Tiles requested but not yet answered; addTasks checks it to avoid queueing a tile twice, and
	 * updateTile removes an entry whatever the outcome.
	 */
	private Vector<TileIndex> mWatingTasks;

	/**
	 * Set by onClick and read by mHandler, so it holds the context of the latest click.
	 */
	private Context mContext;

	private InstantManager() {
		mPoiTiles = new Hashtable<TileIndex, PoiTileEntity>();
		mWatingTasks = new Vector<TileIndex>();
		mTileIndex = new Hashtable<Integer, Vector<TileIndex>>();
		mTaskStack = new TaskStackEx(this);
		mTaskStack.setLimit(8);
	}

	public int getWaitingTaskSize() {
		return mWatingTasks.size();
	}

	public void removeFromWatingTask(String geo, String cate, int zoomlevel) {
		TileIndex ti = new TileIndex(geo, cate, zoomlevel);
		mWatingTasks.remove(ti);
	}

	/**
	 * Creates the single instance on first call; see mHandler for what that thread needs.
	 */
	public static InstantManager getInstance() {
		if (null == mInstance) {
			mInstance = new InstantManager();
		}
		return mInstance;
	}

	/**
	 * Returns the total count reported by the server, or -1 when the string is empty or lacks the
	 * expected fields; parsed POIs are appended to poilist.
	 */
	public int parseTilePoi(Vector<InstantPoi> poilist, String category,
			String jpoistr, int zoomlevel) {
		if (TextUtils.isEmpty(jpoistr)) {
			return -1;
		}
		return parse(poilist, jpoistr, zoomlevel, category);
	}

	/**
	 * Returns null for a null or empty buffer; otherwise a new list that can be shorter than the
	 * record count when decoding stops on an error.
	 */
	public Vector parseTilePoiWithBinary(String category, byte[] buf,
			int zoomlevel) {
		Vector<InstantPoi> poilist = null;
		if (buf != null && buf.length > 0) {
			poilist = new Vector<InstantPoi>();
			parseBinary(poilist, buf, zoomlevel, category);
		}
		return poilist;
	}

	private void parseBinary(Vector<InstantPoi> poilist, byte[] buf,
			int zoomlevel, String category) {
		// Each POI starts with only its own zoom's bit set; zoom 15 gives 0x8000.
		int extendLevel = 0x1 << zoomlevel;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			DataInputStream input = new DataInputStream(bais);

			// Layout read below: a big-endian short record count, then per record a 10-byte id,
			// longitude and latitude as doubles, a short name length and that many name bytes
			// decoded as GBK.
			short SIZE = input.readShort();

			byte[] pid = new byte[10];
			byte[] namebuf = new byte[256];
			for (int i = 0; i < SIZE; i++) {
				input.read(pid, 0, 10);
				double lng = input.readDouble();
				double lat = input.readDouble();
				short namelen = input.readShort();
				// A name longer than the 256-byte buffer throws here; the catch logs it and keeps
				// the POIs already added.
				input.read(namebuf, 0, namelen);
				InstantPoi poi = InstantPoi.get(pid, lng, lat, namebuf,
						namelen, "GBK");
				if (null != poi) {
					poi.mZoomLevel = zoomlevel;
					poi.mExtendLevel = extendLevel;
					poi.mCateg = category;
					poilist.add(poi);
				}
			}
			input.close();
			bais.close();
		} catch (Exception e) {
			Log.e("error", String.valueOf(e.getMessage()));
		}
	}

	private int parse(Vector<InstantPoi> poilist, String jpoistr,
			int zoomlevel, String category) {
		// -1 means no usable reply and makes updateTile drop the result; 0 means the server has no
		// POIs for the tile.
		int totalcount = -1;
		if (TextUtils.isEmpty(jpoistr)) {
			return totalcount;
		}
		int extendLevel = 0x1 << zoomlevel;
		try {
			JSONObject jobj = new JSONObject(jpoistr);
			if (!jobj.has("str")) {
				return totalcount;
			}
			// The payload is a JSON string nested in the outer object under str, so it is parsed a
			// second time.
			String str = jobj.getString("str");
			JSONObject tmpJobj = new JSONObject(str);
			if (!(tmpJobj.has("pois") || tmpJobj.has("count"))) {
				return totalcount;
			}
			totalcount = tmpJobj.getInt("count");
			if (totalcount == 0) {
				return totalcount;
			}
			JSONArray poisJson = tmpJobj.getJSONArray("pois");
			for (int i = 0; i < poisJson.length(); i++) {
				JSONObject poiJson = (JSONObject) poisJson.get(i);
				if (poiJson == null) {
					continue;
				}
				// Entries missing any of id, name, x or y are skipped.
				if (poiJson.has("id") && poiJson.has("name")
						&& poiJson.has("y") && poiJson.has("x")) {
					InstantPoi poi = InstantPoi.parse(poiJson);

					if (null != poi) {
						poi.mZoomLevel = zoomlevel;
						poi.mExtendLevel = extendLevel;
						poi.mCateg = category;
						poilist.add(poi);
					}
				}
			}
		} catch (Exception e) {
			Log.e("error", e.getMessage());
		}
		return totalcount;
	}

	public PoiTileEntity queryTileEntity(TileIndex ti) {
		if (mPoiTiles.containsKey(ti)) {
			return mPoiTiles.get(ti);
		} else {
			return null;
		}
	}

	public PoiTileEntity queryTileEntity(String geo, String cate, int zoomlevel) {
		TileIndex ti = new TileIndex(geo, cate, zoomlevel);
		if (mPoiTiles.containsKey(ti)) {
			return mPoiTiles.get(ti);
		} else {
			return null;
		}
	}

	public Vector<InstantPoi> getPoisByTileIndex(TileIndex ti) {
		if (mPoiTiles.containsKey(ti)) {
			return mPoiTiles.get(ti).mEntity;
		} else {
			return null;
		}
	}

	/**
	 * getScreenGeo can return the same tile twice; the second copy is skipped because the first
	 * was just added to mWatingTasks.
	 */
	public void addTasks(MapViewActivity context, MapView mapview, String cate) {
		int zoomlevel = mapview.getZoomLevel();
		String[] geos = getScreenGeo(context, mapview);
		for (int i = 0; i < geos.length; i++) {
			TileIndex ti = new TileIndex(geos[i], cate, zoomlevel);
			if (!mWatingTasks.contains(ti) && checkTileCache(ti)) {
				mWatingTasks.add(ti);
				addTask(cate, geos[i], zoomlevel);
			}
		}
	}

	/**
	 * Returns false only for a cached tile marked finished; an unfinished cached tile first seeds
	 * its children from its current POIs and still returns true so more are fetched.
	 */
	public boolean checkTileCache(TileIndex ti) {
		if (mPoiTiles.containsKey(ti)) {
			PoiTileEntity parent = mPoiTiles.get(ti);
			if (null != parent) {
				if (parent.mFinished) {
					return false;
				}
				checkForZoomInImp(ti, parent);
			}
		}
		return true;
	}

	/**
	 * Seeds the zoom+1 children of each cached on-screen tile from the POIs it already holds,
	 * without a network request.
	 */
	public void checkForZoomIn(MapViewActivity base, MapView mapview,
			String cate) {
		int zoomlevel = mapview.getZoomLevel();
		String[] geos = getScreenGeo(base, mapview);

		for (int i = 0; i < geos.length; i++) {
			TileIndex ti = new TileIndex(geos[i], cate, zoomlevel);
			PoiTileEntity parent = mPoiTiles.get(ti);
			if (null != parent) {
				checkForZoomInImp(ti, parent);
			}
		}
	}

	public void addTask(String category, String geo, int zoomlevel) {
		InstantSearchTask task = new InstantSearchTask(this, geo, category,
				zoomlevel);
		mTaskStack.push(task);
	}

	/**
	 * page is the offset cachTile takes from the tile's mTotal.
	 */
	public void addTask(String category, String geo, int zoomlevel, int page) {
		InstantSearchTask task = new InstantSearchTask(this, geo, category,
				zoomlevel, page);
		mTaskStack.append(task);
	}

	/**
	 * Clears both the waiting list and queued tasks, so any tile can be requested again on the
	 * next addTasks.
	 */
	public void clearTask() {
		mWatingTasks.clear();
		mTaskStack.clear();
	}

	/**
	 * Result callback for a tile request; the waiting entry is removed before any check so even a
	 * failed tile can be requested again.
	 */
	public void updateTile(Vector poiset, int zoomlevel, String geo,
			String cate, int totalcount) {
		TileIndex ti = new TileIndex(geo, cate, zoomlevel);
		mWatingTasks.remove(ti);
		if (null == poiset) {
			return;
		}
		// A negative count is the parser's failure value, so the tile stays unfinished and can be
		// retried.
		if (totalcount < 0) {
			return;
		}
		if (poiset.size() > 0 && totalcount > 0) {
			cachTile(ti, poiset, totalcount);
		} else {
			// web端没数据返回，则认为该瓦片已经下载完毕，不需要继续放大下载
			if (mPoiTiles.containsKey(ti)) {
				mPoiTiles.get(ti).mFinished = true;
			}
		}
	}

	/**
	 * Merges a downloaded page into the tile and its neighbours, then decides whether the tile is
	 * complete, assuming a page size of 100.
	 */
	public void cachTile(TileIndex ti, Vector<InstantPoi> poilist, int totalcount) {
		PoiTileEntity old;
		// A newly created entity is not stored here; splitTileForNextLevel puts the tile into
		// mPoiTiles.
		if (mPoiTiles.containsKey(ti)) {
			old = mPoiTiles.get(ti);
			splitTileForNextLevel(ti, old, poilist);
		} else {
			old = new PoiTileEntity();
			splitTileForNextLevel(ti, old, poilist);
		}
		// A short page ends the tile whatever the count; e.g. 60 POIs finish it at once.
		if (poilist.size() < 100 || old.mTotal >= totalcount) {
			// 当前瓦片已经下载完毕,不需要继续放大下载
			old.mFinished = true;
		}
		// 满页返回且总数不多时，追加请求下一页
		if (!old.mFinished && old.mTotal <= 100 && old.mSize < 100
				&& poilist.size() == 100) {
			// Marked finished before the follow-up is queued, so checkTileCache keeps addTasks
			// from requesting the first page again.
			old.mFinished = true;
			addTask(ti.mCate, ti.mGeo, ti.mZoomLevel, old.mTotal);
		}
	}

	/**
	 * Expects four integers separated by semicolons: left, top, right, bottom.
	 */
	public int[] convertStr2IntGeo(String geo) {
		int[] ret = new int[4];
		String[] str = geo.split(";");
		for (int i = 0; i < str.length; i++) {
			ret[i] = Integer.parseInt(str[i]);
		}
		return ret;
	}

	/**
	 * Quadrants come back as north-west, north-east, south-west, south-east, the same order that
	 * whichSon = x + y * 2 indexes; e.g. 0;10;8;0 gives 0;10;4;5, 4;10;8;5, 0;5;4;0 and 4;5;8;0.
	 */
	public String[] splitGeoObj(String geo) {
		String[] newGeo = new String[4];
		int[] intGeo = convertStr2IntGeo(geo);
		int midx = (intGeo[0] + intGeo[2]) / 2;
		int midy = (intGeo[1] + intGeo[3]) / 2;
		newGeo[0] = intGeo[0] + ";" + intGeo[1] + ";" + midx + ";" + midy;
		newGeo[1] = midx + ";" + intGeo[1] + ";" + intGeo[2] + ";" + midy;
		newGeo[2] = intGeo[0] + ";" + midy + ";" + midx + ";" + intGeo[3];
		newGeo[3] = midx + ";" + midy + ";" + intGeo[2] + ";" + intGeo[3];
		return newGeo;
	}

	/**
	 * Snaps a point to the tile containing it at parentlevel, on the same grid the screen tiles
	 * use.
	 */
	public String getParentGeo(GeoPoint pg, int parentlevel) {
		int level = getLevel(parentlevel);
		int latSpan = BaseLatSpan * level;
		int lngSpan = BaseLngSpan * level;
		String ret = calcGeoObjByGeoPoint(pg, latSpan, lngSpan);
		return ret;
	}

	/**
	 * Children already holding data taken from a parent are left alone; only if at least one lacks
	 * it is the parent's list redistributed.
	 */
	private void checkForZoomInImp(TileIndex ti, PoiTileEntity parent) {
		String[] geos = splitGeoObj(ti.mGeo);
		TileIndex[] sonIndexs = new TileIndex[geos.length];
		Rect[] sonRects = new Rect[geos.length];
		for (int i = 0; i < geos.length; i++) {
			sonIndexs[i] = new TileIndex(geos[i], ti.mCate, ti.mZoomLevel + 1);// 子瓦片的
			sonRects[i] = getRectByString(geos[i]);
		}
		PoiTileEntity[] sonTiles = new PoiTileEntity[geos.length];

		boolean need = true;
		for (int i = 0; i < sonTiles.length; i++) {
			if (mPoiTiles.containsKey(sonIndexs[i])) {
				sonTiles[i] = mPoiTiles.get(sonIndexs[i]);
			} else {
				sonTiles[i] = new PoiTileEntity();
			}
			need = need & sonTiles[i].mFormParent;
		}
		if (!need) {
			Rect pRect = getRectByString(ti.mGeo);
			checkSplitForNextLevel(ti, parent, pRect, sonIndexs, sonTiles,
					sonRects);
		}
	}

	public void checkSplitForNextLevel(TileIndex ti, PoiTileEntity parent,
			Rect pRect, TileIndex[] sonIndexs, PoiTileEntity[] sonTiles,
			Rect[] sonRects) {
		// Shift binds looser than +, so this is 1 << (zoom + 1).
		int sTag = 0x1 << ti.mZoomLevel + 1;// 子瓦片的1
		int vSTag = ~(0x1 << ti.mZoomLevel + 1);// 有效值

		// Half the parent's width and height, so x and y below come out 0 or 1 for POIs inside the
		// parent.
		int pLngSpan = (pRect.right - pRect.left) / 2;// 子瓦片的经度跨度
		int pLatSpan = (pRect.top - pRect.bottom) / 2;// 子瓦片的纬度跨度

		int pUnitW = (pRect.right - pRect.left) / 10;
		int pUnitH = (pRect.top - pRect.bottom) / 10;

		// Each child is cut into a 10x10 grid. E.g. a 640-wide, 780-high child has 64 by 78 cells,
		// and a POI 60 east and 100 south of its corner falls in cell 1 * 10 + 0 = 10.
		int detalSW = (sonRects[0].right - sonRects[0].left) / 10;// 子瓦片的div划分单位
		int detalSH = (sonRects[0].top - sonRects[0].bottom) / 10;

		int size = parent.mEntity.size();
		for (int i = 0; i < size; i++) {
			InstantPoi poi = parent.mEntity.get(i);

			int x = (poi.mIntLng - pRect.left) / pLngSpan;
			int y = (pRect.top - poi.mIntLat) / pLatSpan;

			int whichSon = x + y * 2;// 所属子瓦片的位置

			// 子瓦片边界
			Rect sRect = sonRects[whichSon];
			PoiTileEntity sonTile = sonTiles[whichSon];
			// The loop ends at the first POI that falls into a child already filled from a parent,
			// leaving later POIs unassigned.
			if (sonTile.mFormParent) {
				break;
			}
			int srow = (poi.mIntLng - sRect.left) / detalSW;
			int scol = (sRect.top - poi.mIntLat) / detalSH;
			int sidx = scol * 10 + srow;// 在子瓦片中的idx
			if (sonTile.mBitTag.get(sidx)) {
				poi.mExtendLevel &= vSTag;
				sonTile.addPoi(poi);
			} else {
				poi.mExtendLevel |= sTag;
				sonTile.mBitTag.set(sidx, true);
				sonTile.addValidatePoi(poi);
			}
		}
		// Children are flagged and cached only after the loop, so each is filled once and recorded
		// in mTileIndex.
		for (int i = 0; i < sonTiles.length; i++) {
			if (!sonTiles[i].mFormParent) {
				sonTiles[i].mFormParent = true;
				mPoiTiles.put(sonIndexs[i], sonTiles[i]);
				cachTileIndex(sonIndexs[i], ti.mZoomLevel + 1);
			}
		}
	}

	/**
	 * 将新的poi归入当前瓦片、上级瓦片和子瓦片
	 */
	public void splitTileForNextLevel(TileIndex ti, PoiTileEntity parent,
			Vector<InstantPoi> newPois) {
		// Each POI is classified in up to three grids: this tile's own 10x10 grid, the grid of the
		// zoom-1 tile around this tile's centre, and the grid of the zoom+1 quadrant holding it.
		// In each grid the first POI in a cell sets that zoom's bit and joins via addValidatePoi;
		// later ones clear the bit and, except in the zoom-1 tile, join via addPoi.
		BitSet parentTag = parent.mBitTag;

		int pTag = 0x1 << ti.mZoomLevel;// 父级的1
		int vPTag = ~(0x1 << ti.mZoomLevel);// 父级的有效值

		int sTag = 0x1 << ti.mZoomLevel + 1;// 子瓦片的1
		int vSTag = ~(0x1 << ti.mZoomLevel + 1);// 有效值

		// Bit for zoom - 1, the level of the tile found through getParentGeo below.
		int rTag = 0x1 << ti.mZoomLevel - 1;// 上上级的1
		int vRTag = ~(0x1 << ti.mZoomLevel - 1);// 有效值

		String[] geos = splitGeoObj(ti.mGeo);
		TileIndex[] sonIndexs = new TileIndex[geos.length];
		Rect[] sonRects = new Rect[geos.length];
		for (int i = 0; i < geos.length; i++) {
			sonIndexs[i] = new TileIndex(geos[i], ti.mCate, ti.mZoomLevel + 1);// 子瓦片的
			sonRects[i] = getRectByString(geos[i]);
		}

		PoiTileEntity[] sonTiles = new PoiTileEntity[geos.length];
		for (int i = 0; i < sonTiles.length; i++) {
			if (mPoiTiles.containsKey(sonIndexs[i])) {
				sonTiles[i] = mPoiTiles.get(sonIndexs[i]);
			} else {
				sonTiles[i] = new PoiTileEntity();
			}
		}
		// 父级的Rect
		Rect pRect = getRectByString(ti.mGeo);
		GeoPoint center = new GeoPoint((pRect.top + pRect.bottom) / 2,
				(pRect.left + pRect.right) / 2);
		String rootGeo = getParentGeo(center, ti.mZoomLevel - 1);
		Rect rRect = getRectByString(rootGeo);
		TileIndex rootIndex = new TileIndex(rootGeo, ti.mCate,
				ti.mZoomLevel - 1);
		PoiTileEntity rootTile;
		if (mPoiTiles.containsKey(rootIndex))
			rootTile = mPoiTiles.get(rootIndex);
		else
			rootTile = new PoiTileEntity();

		int pLngSpan = (pRect.right - pRect.left) / 2;// 子瓦片的经度跨度
		int pLatSpan = (pRect.top - pRect.bottom) / 2;// 子瓦片的纬度跨度

		int detalPW = (pRect.right - pRect.left) / 10;// 父瓦片的div划分单位
		int detalPH = (pRect.top - pRect.bottom) / 10;

		int detalRW = (rRect.right - rRect.left) / 10;// 上级瓦片的div划分单位
		int detalRH = (rRect.top - rRect.bottom) / 10;

		int detalSW = (sonRects[0].right - sonRects[0].left) / 10;// 子瓦片的div划分单位
		int detalSH = (sonRects[0].top - sonRects[0].bottom) / 10;
		// 计算坐标,归类
		int size = newPois.size();
		// Below zoom 19 all three grids thin the POIs; from 19 on the own tile keeps every POI,
		// and only at exactly 19 are the zoom-18 and zoom-20 tiles updated too, with the zoom-20
		// child also keeping every POI.
		if (ti.mZoomLevel < 19) {
			for (int i = 0; i < size; i++) {
				InstantPoi poi = newPois.get(i);

				int x = (poi.mIntLng - pRect.left) / pLngSpan;
				int y = (pRect.top - poi.mIntLat) / pLatSpan;
				// An exception, such as a POI outside the tile giving a quadrant index above 3 or
				// a negative cell index, skips the rest of that POI's steps; additions already
				// made for it stay.
				try {
					int whichSon = x + y * 2;// 所属子瓦片的位置

					int prow = (poi.mIntLng - pRect.left) / detalPW;// 在父瓦片中的列
					int pcol = (pRect.top - poi.mIntLat) / detalPH;// 在父瓦片中的行
					int pidx = pcol * 10 + prow;// 在父瓦片中的idx

					if (parentTag.get(pidx)) {
						poi.mExtendLevel &= vPTag;
						parent.addPoi(poi);
					} else {
						poi.mExtendLevel |= pTag;
						parentTag.set(pidx, true);
						parent.addValidatePoi(poi);
					}

					int rrow = (poi.mIntLng - rRect.left) / detalRW;// 在上级瓦片中的列
					int rcol = (rRect.top - poi.mIntLat) / detalRH;// 在上级瓦片中的行
					int ridx = rcol * 10 + rrow;// 在上级瓦片中的idx
					// A POI whose zoom-1 cell is taken only loses that bit; it is not added to the
					// zoom-1 entity.
					if (rootTile.mBitTag.get(ridx)) {
						poi.mExtendLevel &= vRTag;
					} else {
						poi.mExtendLevel |= rTag;
						rootTile.mBitTag.set(ridx, true);
						rootTile.addValidatePoi(poi);
					}

					// 子瓦片边界
					Rect sRect = sonRects[whichSon];
					PoiTileEntity sonTile = sonTiles[whichSon];

					int srow = (poi.mIntLng - sRect.left) / detalSW;// 在子瓦片中的列
					int scol = (sRect.top - poi.mIntLat) / detalSH;// 在子瓦片中的行
					int sidx = scol * 10 + srow;// 在子瓦片中的idx
					if (sonTile.mBitTag.get(sidx)) {
						poi.mExtendLevel &= vSTag;
						sonTile.addPoi(poi);
					} else {
						poi.mExtendLevel |= sTag;
						sonTile.mBitTag.set(sidx, true);
						sonTile.addValidatePoi(poi);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			for (int i = 0; i < size; i++) {
				InstantPoi poi = newPois.get(i);
				int x = (poi.mIntLng - pRect.left) / pLngSpan;
				int y = (pRect.top - poi.mIntLat) / pLatSpan;
				try {
					int whichSon = x + y * 2;// 所属子瓦片的位置

					int prow = (poi.mIntLng - pRect.left) / detalPW;// 在父瓦片中的列
					int pcol = (pRect.top - poi.mIntLat) / detalPH;// 在父瓦片中的行
					int pidx = pcol * 10 + prow;// 在父瓦片中的idx

					poi.mExtendLevel |= pTag;
					parentTag.set(pidx, true);
					parent.addValidatePoi(poi);

					if (ti.mZoomLevel == 19) {
						int rrow = (poi.mIntLng - rRect.left) / detalRW;// 在上级瓦片中的列
						int rcol = (rRect.top - poi.mIntLat) / detalRH;// 在上级瓦片中的行
						int ridx = rcol * 10 + rrow;// 在上级瓦片中的idx
						if (rootTile.mBitTag.get(ridx)) {
							poi.mExtendLevel &= vRTag;
						} else {
							poi.mExtendLevel |= rTag;
							rootTile.mBitTag.set(ridx, true);
							rootTile.addValidatePoi(poi);
						}

						// 子瓦片边界
						Rect sRect = sonRects[whichSon];
						PoiTileEntity sonTile = sonTiles[whichSon];

						int srow = (poi.mIntLng - sRect.left) / detalSW;// 在子瓦片中的列
						int scol = (sRect.top - poi.mIntLat) / detalSH;// 在子瓦片中的行
						int sidx = scol * 10 + srow;// 在子瓦片中的idx
						poi.mExtendLevel |= sTag;
						sonTile.mBitTag.set(sidx, true);
						sonTile.addValidatePoi(poi);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// Re-assigns the same BitSet object, so the tile keeps the cells marked above.
		parent.mBitTag = null;
		parent.mBitTag = parentTag;
		mPoiTiles.put(ti, parent);
		// Zoom-20 tiles store only themselves; below that the children are flagged as filled so
		// checkForZoomInImp does not redistribute into them.
		if (ti.mZoomLevel < 20) {
			mPoiTiles.put(rootIndex, rootTile);
			for (int i = 0; i < sonTiles.length; i++) {
				sonTiles[i].mFormParent = true;
				mPoiTiles.put(sonIndexs[i], sonTiles[i]);
			}
		}
	}

	/**
	 * Appends without checking for duplicates; each zoom level gets its own list on first use.
	 */
	private void cachTileIndex(TileIndex ti, int zoomlevel) {
		if (mTileIndex.containsKey(zoomlevel)) {
			Vector<TileIndex> vs = mTileIndex.get(zoomlevel);
			vs.add(ti);
		} else {
			Vector<TileIndex> v = new Vector<TileIndex>();
			v.add(ti);
			mTileIndex.put(zoomlevel, v);
		}
	}

	/**
	 * @param str
	 *            1234;278;1235;277
	 */
	public static Rect getRectByString(String str) {
		// Returns null for an empty string or one without four parts; non-numeric parts throw
		// NumberFormatException. The Rect keeps geographic order, so top is the northern edge and
		// exceeds bottom.
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		String[] strXY = str.split(";");
		if (strXY.length != 4) {
			return null;
		}
		int x1 = Integer.parseInt(strXY[0]);
		int y1 = Integer.parseInt(strXY[1]);
		int x2 = Integer.parseInt(strXY[2]);
		int y2 = Integer.parseInt(strXY[3]);
		return new Rect(x1, y1, x2, y2);
	}

	/**
	 * Re-runs the 10x10 thinning for one tile on a fresh grid, setting or clearing zoomlevel's
	 * bit, and returns how many POIs kept it, which equals the number of occupied cells; a
	 * 640-wide tile has cells 64 wide.
	 */
	public int fixPoisZoomLevel(Vector<InstantPoi> poilist, int zoomlevel,
			String geo) {
		// geo must parse, otherwise rect is null and the width calculation below throws.
		Rect rect = getRectByString(geo);
		int bitTag = 0x1 << zoomlevel;
		int vBitTag = ~(0x1 << zoomlevel);
		BitSet bs = new BitSet(100);
		bs.set(0, 100, false);

		int detalW = (rect.right - rect.left) / 10;
		int detalH = (rect.top - rect.bottom) / 10;
		int count = 0;
		for (int i = 0; i < poilist.size(); i++) {
			InstantPoi poi = poilist.get(i);
			int row = (poi.mIntLng - rect.left) / detalW;
			int col = (rect.top - poi.mIntLat) / detalH;
			int idx = col * 10 + row;
			if (bs.get(idx)) {
				poi.mExtendLevel &= vBitTag;
			} else {
				count++;
				bs.set(idx, true);
				poi.mExtendLevel |= bitTag;
			}
		}
		bs.clear();
		return count;
	}

	/**
	 * Samples six points, the four screen corners and the midpoints of the top and bottom edges,
	 * each snapped to its tile at the current zoom; points in the same tile give duplicate
	 * entries.
	 */
	public String[] getScreenGeo(MapViewActivity context, MapView mapview) {
		String[] ret = new String[6];
		int zoomLevel = mapview.getZoomLevel();

		LBSApp.getApp().refreshGeoObject(mapview);
		GeoPoint lt = LBSApp.mMapData.mLeftTop;
		GeoPoint rb = LBSApp.mMapData.mRightBottom;
		GeoPoint lb = new GeoPoint(rb.getLatitudeE6(), lt.getLongitudeE6());
		GeoPoint rt = new GeoPoint(lt.getLatitudeE6(), rb.getLongitudeE6());
		int midX = (lt.getLongitudeE6() + rb.getLongitudeE6()) / 2;
		GeoPoint mt = new GeoPoint(lt.getLatitudeE6(), midX);
		GeoPoint mb = new GeoPoint(rb.getLatitudeE6(), midX);

		int level = getLevel(zoomLevel);
		int latSpan = BaseLatSpan * level;
		int lngSpan = BaseLngSpan * level;
		ret[0] = calcGeoObjByGeoPoint(mt, latSpan, lngSpan);
		ret[1] = calcGeoObjByGeoPoint(mb, latSpan, lngSpan);
		ret[2] = calcGeoObjByGeoPoint(lt, latSpan, lngSpan);
		ret[3] = calcGeoObjByGeoPoint(rt, latSpan, lngSpan);
		ret[4] = calcGeoObjByGeoPoint(lb, latSpan, lngSpan);
		ret[5] = calcGeoObjByGeoPoint(rb, latSpan, lngSpan);
		sortGeoObj(ret, mapview);
		return ret;
	}

	/**
	 * Sorts the tile strings in place by their overlap with the visible map, largest first, using
	 * an insertion sort; equal areas keep their order because the shift uses a strict less-than.
	 * E.g. areas 5, 9, 2 become 9, 5, 2 with the first two strings swapped; off-screen tiles score
	 * 0 and end last. Returns the sorted areas.
	 */
	public int[] sortGeoObj(String[] ret, MapView mapView) {
		String[] ss = new String[ret.length];
		int[] areas = new int[ret.length];

		Rect screen = getMapRect(mapView);

		for (int i = 0; i < ret.length; i++) {
			Rect rect = getRectByString(ret[i]);
			Rect irect = intersectRect(rect, screen);
			int area = irect == null ? 0 : (irect.top - irect.bottom) * (irect.right - irect.left);
			areas[i] = area;
		}
		for (int i = 1; i < areas.length; i++) {
			int tmparea = areas[i];
			String tmpgeo = ret[i];
			int j = i - 1;
			for (; j >= 0 && areas[j] < tmparea; j--) {
				areas[j + 1] = areas[j];
				ret[j + 1] = ret[j];
				areas[j] = tmparea;
				ret[j] = tmpgeo;
			}
		}

		return areas;
	}

	/**
	 * Builds the visible area from centre and spans with top as the northern edge, matching the
	 * tile rects; odd spans lose one unit to integer halving.
	 */
	public Rect getMapRect(MapView mapView) {
		int latSpan = mapView.getLatitudeSpan();
		int lngSpan = mapView.getLongitudeSpan();
		int latD = latSpan / 2;
		int lngD = lngSpan / 2;
		GeoPoint center = mapView.getMapCenter();
		Rect rect = new Rect(center.getLongitudeE6() - lngD,
				center.getLatitudeE6() + latD, center.getLongitudeE6() + lngD,
				center.getLatitudeE6() - latD);
		return rect;
	}

	/**
	 * Uses the geographic convention top > bottom; returns null when the rectangles only touch or
	 * do not overlap.
	 */
	public static Rect intersectRect(Rect a, Rect b) {

		int left = Math.max(a.left, b.left);
		int top = Math.min(a.top, b.top);
		int right = Math.min(a.right, b.right);
		int bottom = Math.max(a.bottom, b.bottom);
		Rect r = null;
		if (left < right && top > bottom) {
			r = new Rect(left, top, right, bottom);
		}
		return r;
	}

	/**
	 * Tile size multiplier: 1 at zoom 20, doubling per step out; e.g. zoom 15 gives 1 << 5 = 32,
	 * so a tile spans 24960 in latitude and 20480 in longitude.
	 */
	public int getLevel(int zoomLevel) {
		int j = 20 - zoomLevel;
		int level = 0x1 << j;
		return level;
	}

	/**
	 * Snaps down to the grid anchored at BoundTop and BoundLeft by integer division and returns
	 * left;top;right;bottom. E.g. latitude 39900000 and longitude 116400000 with zoom-20 spans
	 * give 116400000;39900720;116400640;39899940.
	 */
	public String calcGeoObjByGeoPoint(GeoPoint gp, int latSpan, int lngSpan) {
		String geo = null;
		int x1, y1, x2, y2;

		y1 = BoundTop - (BoundTop - gp.getLatitudeE6()) / latSpan * latSpan;
		x1 = (gp.getLongitudeE6() - BoundLeft) / lngSpan * lngSpan + BoundLeft;
		y2 = y1 - latSpan;
		x2 = x1 + lngSpan;
		geo = x1 + ";" + y1 + ";" + x2 + ";" + y2;
		return geo;
	}

	/**
	 * Stores the context for mHandler and runs the detail fetch on a new thread; the tip shown
	 * here is closed by mHandler when a message arrives.
	 */
	public void onClick(Context context, String id) {
		TipUtil.getInstance().showTip(context, "正在请求数据...");
		
		mContext = context;

		InstantPoiDetailFretchTask imp = new InstantPoiDetailFretchTask(this,
				mHandler, id);
		Thread thread = new Thread(imp);
		thread.start();
	}

	public void openDetailActivity(Context context, POIEntity poientity) {
		if (poientity != null) {
			Intent intent = new Intent(context, POIDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("poi", poientity);
			bundle.putString("from", "MapActivity");
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	}
}
