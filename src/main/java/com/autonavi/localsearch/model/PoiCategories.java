/*
 * Static lookup tables that tie point-of-interest category codes and display names to drawable
 * resource ids. initDetailIcon splits each comma-separated code list in PoiCateList and stores
 * every code in the shared mDetailIcon map, paired with the Icon_Ids entry at the same index.
 * getIconId reads only that map, so it returns the fallback icon for every name until
 * initDetailIcon has run. The other arrays are name, code and icon tables that are meant to be
 * read by position.
 */
package com.autonavi.localsearch.model;

import android.text.TextUtils;

import com.autonavi.localsearch.R;

import java.util.HashMap;

public class PoiCategories {
	/**
	 * Process-wide mutable map, filled only by initDetailIcon. It is not synchronized, and calling
	 * initDetailIcon again just rewrites the same entries.
	 */
	public static HashMap<String, Integer> mDetailIcon = new HashMap<String, Integer>();

	/**
	 * 
	 * 自有特色 周边特色
	 */
	public final static String CharacterType[] = new String[] { "自有特色",
			"周边特色" };

	/**
	 * Seven category names in the same order as the seven code lists in PoiCateList, so PoiType[i]
	 * names the codes in PoiCateList[i].
	 */
	public final static String PoiType[] = new String[] { "餐饮", "娱乐", "交通",
			"银行", "住宿", "购物", "生活" };

	/**
	 * 餐饮、娱乐、交通、银行、住宿、购物、生活
	 */
	public final static String PoiCateList[] = new String[] {
			"05,0501,050117,0503,050301,050302,050118,0505",
			"08,11,071400,080308,11,071400,080302,080304,080301,080601,080501",
			// 交通类,
			"15,01,03,0703,150200,150400,1507,0101,150100,070302,03,0703,150500,1509",
			// 银行类
			"16,1601,1603,160105,160302,160106,160303,160107,160304,160104,160301,160109,160306,160108,160305",
			"10,1001,1002,100105",// 住宿类
			// 购物类
			"06,0604,0601,061001,0906,0607,0611,061205,0603,0602,060705",
			// 生活类
			"07,20,12,1412,110101,110102,0704,200300,170300,120302,071100,070603" };

	public final static String PoiTypeCodeEx[] = new String[] { "000000",
			"050000", "080000", "070000", "060000", "160000", "200000", "090000",
			"150000", "100000" };

	public final static String PoiTypeEx[] = new String[] { "全部", "餐饮", "娱乐",
			"交通", "银行", "住宿", "购物", "生活" };

	/**
	 * One row of sub-category labels per top-level category, in the order given by the inline
	 * comments, and each row starts with the "全部" (all) option.
	 */
	public final static String[][] SubPoiType = {
			// 餐饮
			{ "全部", "餐馆", "中餐", "火锅", "快餐", "肯德基", "麦当劳", "特色风味", "咖啡厅", },
			// 娱乐
			{ "全部", "网吧", "景点", "洗浴", "ktv", "酒吧", "夜总会", "电影院", "游乐场" },
			// 交通
			{ "全部", "火车站", "汽车站", "公交车站", "加油站", "机场", "火车票代售点", "汽车维修",
					"售票处", "地铁", "停车场" },
			// 银行
			{ "全部", "银行", "ATM", "工商银行", "建设银行", "农业银行", "中国银行", "招商银行",
					"交通银行" },
			// 住宿
			{ "全部", "宾馆酒店", "旅馆招待所", "快捷酒店", "如家快捷酒店", "汉庭快捷酒店", "七天快捷酒店" },
			// 购物
			{ "全部", "超市", "商场", "步行街", "药店", "市场", "服装鞋帽", "书店", "家电卖场",
					"便利店", "菜市场" },
			// 生活
			{ "全部", "学校", "医院", "公园", "动物园", "邮局", "市政府", "公共厕所", "工厂",
					"小区", "美容美发", "移动营业厅", "派出所" } };
	/**
	 * Rows line up entry for entry with SubPoiTypeCode: all nine rows have matching lengths. For
	 * example, row 4 entry 2 "自动提款机" pairs with "160300".
	 */
	public final static String[][] SubPoiTypex = {
	// 餐饮
			{ "全部", "中餐厅", "外国餐厅", "快餐厅", "咖啡厅", "茶艺馆", "冷饮店", "糕饼店" },
			// 娱乐
			{ "全部", "运动场馆", "娱乐场所", "休闲场所", "影剧院", "高尔夫", "度假疗养" },
			// 生活
			{ "全部", "售票处", "美容美发", "洗浴推拿", "邮局", "维修站点", "电讯营业厅", "旅行社",
					"摄影冲印店", "洗衣店", "中介机构", "彩票彩券", "人才市场", "物流速递" },
			// 购物
			{ "全部", "商场", "超市", "便利店", "商业街", "专营店", "服装鞋帽", "家电电子",
					"综合市场", "文化用品", "体育用品", "花鸟鱼虫", "家居建材", "拍卖典当" },
			// 金融
			{ "全部", "银行", "自动提款机", "保险公司", "证券公司" },
			// 公共设施
			{ "全部", "报刊亭", "公用电话", "公共厕所" },
			// 医疗
			{ "全部", "综合医院", "专科医院", "诊所", "急救中心", "疾病预防", "医药销售",
					"动物医疗" },
			// 交通
			{ "全部", "停车场", "地铁站", "公交车站", "飞机场", "火车站", "长途汽车站", "港口码头",
					"轻轨站" }, { "全部", "宾馆酒店", "旅馆招待所" } };

	/**
	 * Index 0 of each row is the category-wide code ending in 0000, matching the "全部" label at
	 * index 0 of the same SubPoiTypex row.
	 */
	public final static String[][] SubPoiTypeCode = { { "050000", "050100",
			"050200", "050300", "050500", "050600", "050700", "050800" },
			{ "080000", "080100", "080300", "080500", "080600", "080200",
					"080400" },
			// 生活
			{ "070000", "070300", "071100", "071400", "070400", "071200",
					"070600", "070100", "071300", "071500", "071600", "071800",
					"070800", "070500" },
			// 购物
			{ "060000", "060100", "060400", "060200", "061000", "061200",
					"061100", "060300", "060700", "060800", "060900", "060500",
					"060600", "061300" },
			// 金融
			{ "160000", "160100", "160300", "160400", "160500" },
			// 公共设施
			{ "200000", "200100", "200200", "200300" },
			// 医疗
			{ "090000", "090100", "090200", "090300", "090400", "090500",
					"090600", "090700" },
			// 交通
			{ "150000", "150900", "150500", "150700", "150100", "150200",
					"150400", "150300", "150600" }, { "100000", "100100", "100200" } };

	/**
	 * Ten icon ids. initDetailIcon indexes them by PoiCateList position, so it only ever reads
	 * positions 0 to 6.
	 */
	public final static int Icon_Ids[] = new int[] {
			R.drawable.type_restaurant, R.drawable.type_entertainment,
			R.drawable.type_transmit, R.drawable.type_financial,
			R.drawable.type_hotel, R.drawable.type_buy,
			R.drawable.type_public, R.drawable.type_parkarea,
			R.drawable.type_medical, R.drawable.type_hotel };

	/**
	 * Ten marker drawables, lettered a to j, one per list position from 0 to 9.
	 */
	public static int Icon_Index[] = new int[] { R.drawable.icon_marka,
			R.drawable.icon_markb, R.drawable.icon_markc, R.drawable.icon_markd,
			R.drawable.icon_marke, R.drawable.icon_markf, R.drawable.icon_markg,
			R.drawable.icon_markh, R.drawable.icon_marki, R.drawable.icon_markj };

	/**
	 * Runs every code through put, so a code that appears more than once keeps the icon of the
	 * last list containing it; within one list the repeats give the same icon anyway.
	 */
	public static void initDetailIcon() {
		for (int i = 0; i < PoiCateList.length; i++) {
			String detailList[] = PoiCateList[i].split(",");
			for (int j = 0; j < detailList.length; j++) {
				mDetailIcon.put(detailList[j], Icon_Ids[i]);
			}
		}
	}

	/**
	 * Looks up the trimmed code exactly, then its first two characters as the top-level code, and
	 * otherwise returns the generic icon. For example, "0505" hits directly, while "050119"
	 * misses, then its prefix "05" hits and gives the restaurant icon. Null or empty input returns
	 * the generic icon at once, and a name of two or fewer characters uses the whole name as its
	 * prefix.
	 */
	public static int getIconId(String name) {
		int id = R.drawable.others;
		if (TextUtils.isEmpty(name))
			return R.drawable.others;
		// Trimming happens before the lookup, so " 0505 " still matches "0505".
		name = name.trim();
		String firstLevel = "";
		if (!TextUtils.isEmpty(name) && name.length() > 2) {
			firstLevel = name.substring(0, 2);
		} else {
			firstLevel = name;
		}
		if (name != null && mDetailIcon.containsKey(name)) {
			id = mDetailIcon.get(name);
		} else if (name != null && mDetailIcon.containsKey(firstLevel)) {
			id = mDetailIcon.get(name.substring(0, 2));
		} else {
			id = R.drawable.others;
		}
		return id;
	}

	/**
	 * 地图图层
	 */
	public final static String[] Map_Layer_Tv = new String[] { "关注历史",
			"本地特色推荐", "分类" };

	public final static int[] Map_Layer_Iv_ID = new int[] {
			R.drawable.map_layer_history, R.drawable.map_layer_local_item,
			R.drawable.map_layer_fav, R.drawable.map_layer_realtime_traffic,
			R.drawable.map_layer_cate };
}
