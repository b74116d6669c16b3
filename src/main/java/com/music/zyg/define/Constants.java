/*
 * Gathers the app's fixed values in one class: the server address, request parameter names,
 * relative endpoint paths, song and training category codes, answer-card indexes, list module
 * types and a scroll interval. Every member is a static field read directly by name, and most are
 * final. Several int groups reuse the same small numbers, so a value has meaning only alongside
 * the group it belongs to. The string values are exact key or path text. A field can be renamed
 * without changing that text, but editing a value changes the text wherever the field is used.
 */
package com.music.zyg.define;

public class Constants {

	/**
	 * Absolute server root, ending in a slash. The endpoint paths below are relative, and each
	 * begins with its own slash.
	 */
	public final static String SERVER_PREFIX = "https://www.musicserver.example/";
	//sdcard
	public static String SERVER_BASE_PATH = "musicstore";
	/**
	 * The suffix keeps its leading dot, so it can be appended straight to a file name. Note the
	 * spelling SUBFIX when searching.
	 */
	public final static String DOWNLOAD_SUBFIX = ".downt";
	//日期格式
	public static String DATE_YYYYMMDD = "yyyyMMdd";
	
	/**
	 * Key strings for a saved account and password. As Strings they fit the id argument of
	 * SavedDataStore's string setter and getter, which reads an absent key as an empty string.
	 */
	public final static String DB_KEY_ACCOUNT = "Prefer_Account";
	/**
	 * Shares the Prefer_ prefix with the account key. Both are plain key names and hold no stored
	 * value themselves.
	 */
	public final static String DB_KEY_PWD = "Prefer_Pwd";
	
	/***********************************************************************
	 * 参数名
	 ***********************************************************************/
	public final static String PARM_ID = "id";
	/**
	 * Each value is the exact parameter name with its camel case intact, as in uId, fId and sId.
	 * The field names lose that case.
	 */
	public final static String PARM_UID = "uId";
	public final static String PARM_FID = "fId";
	public final static String PARM_SID = "sId";
	public final static String PARM_PRICEID = "priceId";
	public final static String PARM_PASSWORD = "password";
	public final static String PARM_EMAIL = "email";
	public final static String PARM_NICKNAME = "nickname";
	public final static String PARM_TOKEN = "token";
	public final static String PARM_TYPE = "type";
	public final static String PARM_SEARCH_CONTENT = "searchContent";
	public final static String PARM_START = "start";
	public final static String PARM_SIZE = "size";
	public final static String PARM_CONSUMETYPE = "consumeType";
	public final static String PARM_COIN = "coin";
	public final static String PARM_AUTHOR = "author";
	public final static String PARM_VCODE = "vcode";
	/**
	 * Named with PARAM_ rather than PARM_, like PARAM_USERNAME below, so a search on the PARM_
	 * prefix misses both.
	 */
	public final static String PARAM_PHONE = "phone";
	public final static String PARM_NAME = "name";
	public final static String PARAM_USERNAME = "username";
	public final static String PARM_SRCFILE = "srcFile";
	public final static String PARM_CATEGORY = "category";
	/**
	 * Together with PARM_CATEGORY above, this names a category and a sub-category. The value is
	 * written in camel case as subCategory.
	 */
	public final static String PARM_SUBCATEGORY = "subCategory";
	/**********************************************************************
	 * SERVER URL TAIL
	 **********************************************************************/
	//获取所有歌曲
	public final static String REST_GETMUSICLIST = "/mobile/song/getList";
	//登录
	public final static String REST_LOGIN = "/mobile/user/login";
	//注册
	public final static String REST_REGISTER = "/mobile/user/register";
	//获得验证码
	public final static String REST_GETVCODE = "/mobile/user/sendVCode";
	//重置密码
	public final static String REST_RESETPWD = "/mobile/user/resetPwd";
	//注销
	public final static String REST_LOGOUT = "/mobile/user/logout";
	//更新歌曲下载次数
	public final static String REST_UPDATEDOWNLOADTIMES = "/mobile/song/addDownloadTimes";
	//获取新闻列表
	public final static String REST_GETNEWSLIST = "/mobile/news/getList";
	//获取用户VIP信息
	public final static String REST_GETVIPINFO = "/mobile/user/getVipInfo";
	//添加订单
	public final static String REST_ADD_ORDER = "/mobile/order/add";
	//查看歌曲是否购买
	public final static String REST_CHECKSONGBUY = "/mobile/user/checkSongBuy";
	//查看歌曲是否收藏
	public final static String REST_CHECKSONGFAVORITE = "/mobile/user/checkFavoriteBySong";
	//添加收藏
	public final static String REST_ADDFAVORITE = "/mobile/user/addFavorite";
	//添加消费记录
	public final static String REST_ADDCONSUME="/mobile/user/addConsume";
	//添加试唱记录
	public final static String REST_ADDTRY="/mobile/user/addTry";
	//删除收藏
	public final static String REST_REMOVEFAVORITE="/mobile/user/removeFavorite";
	//查看收藏列表
	public final static String REST_GETFAVORITE="/mobile/user/getFavorite";
	//查看消费记录
	public final static String REST_GETCONSUMELIST="/mobile/user/getConsumeList";
	//获取价格列表
	public final static String REST_GETPRICELIST="/mobile/order/getPriceList";
	//获取消费金币价格列表
	public final static String REST_GETCONSUMECOINLIST="/mobile/order/getConsumeCoinList";
	//获取充值记录列表
	public final static String REST_GETCHARGELIST="/mobile/order/getChargeList";
	//修改头像
	public final static String REST_UPLOADPHOTO = "/mobile/user/uploadPhoto";
	//获取用户信息
	public final static String REST_GETUSERINFO = "/mobile/user/getInfo";
	//修改用户信息
	public final static String REST_MODIFYUSERINFO = "/mobile/user/setInfo";
	//调用支付接口
	public final static String REST_CHARGE = "/mobile/order/charge";
	//购买歌曲
	public final static String REST_BUYSONG = "/mobile/order/buySong";
	//获取听音列表
	public final static String REST_GETLISTENLIST = "/mobile/trainning/listen/getList";
	//获取听音子类别
	public final static String REST_GETLISTENSUBCATEGORY="/mobile/trainning/listen/getSubCategory";
	//获取听音详情
	public final static String REST_GETLISTENDETAIL = "/mobile/trainning/listen/getDetail";
	//识谱列表
	public final static String REST_GETSINGLIST = "/mobile/trainning/sing/getList";
	//识谱详情
	public final static String REST_GETSINGDETAIL = "/mobile/trainning/sing/getDetail";
	//乐理知识列表
	public final static String REST_GETMUSICTHEORYLIST = "/mobile/trainning/musicTheory/getList";
	//乐理知识详情
	public final static String REST_GETMUSICTHEORYDETAIL = "/mobile/trainning/musicTheory/getDetail";
	//模拟试题列表
	public final static String REST_GETMODELEXAMLIST = "/mobile/trainning/modelExam/getList";
	//模拟试题详情
	public final static String REST_GETMODELEXAMDETAIL = "/mobile/trainning/modelExam/getDetail";
	//发声列表
	public final static String REST_GETFASHENGLIST = "/mobile/trainning/voice/getList";
	//发声详情
	public final static String REST_GETFASHENGDETAIL = "/mobile/trainning/voice/getDetail";
	//空白纸下载列表
	public final static String REST_GETBLANKPAPERLIST = "/mobile/trainning/opernDownload/getList";	
	
	/**
	 * The four EXAM_ paths sit under /mobile/modelexam/. REST_GETMODELEXAMLIST and
	 * REST_GETMODELEXAMDETAIL sit under /mobile/trainning/modelExam/, so the two sets address
	 * different paths.
	 */
	public final static String EXAM_CATEGORY_LIST = "/mobile/modelexam/getCategoryList";
	
	public final static String EXAM_MODEL_LIST = "/mobile/modelexam/getModelExamList";
	
	public final static String EXAM_MODEL_DETAIL = "/mobile/modelexam/getModelExamDetail";
	
	/**
	 * The field name says PAID, but the path ends in getBuyList. When tracing this request, search
	 * by either wording.
	 */
	public final static String EXAM_PAID_LIST = "/mobile/modelexam/getBuyList";
	//邀请码验证
	public final static String CHECK_INVITE_CODE = "/mobile/couponCode/check";
	//精品课程
	public final static String REST_SUPREME_COURSE_LIST = "/mobile/qualityCourse/getList";
	
	
	
	/**************************************************************
	 *乐知库曲目类型常量
	 **************************************************************/
	//歌剧
	public final static int CATEGORY_TYPE_GEJU = 1;
	//音乐剧
	public final static int CATEGORY_TYPE_YINYUEJU = 3;
	//艺术
	public final static int CATEGORY_TYPE_YISHU = 5;
	//通俗
	public final static int CATEGORY_TYPE_TONGSU = 7;
	//民族
	public final static int CATEGORY_TYPE_MINZU = 9;
	//一般
	public final static int CATEGORY_TYPE_YIBAN = 11;
	
	/**************************************************************
	 * 曲目类型常量
	 **************************************************************/
	//民族
	public final static String SONG_TYPE_MINSU = "minsu";
	//流行
	public final static String SONG_TYPE_LIUXING = "liuxing";
	//艺术
	public final static String SONG_TYPE_YISHU = "yishu";
	//歌剧
	public final static String SONG_TYPE_GEJU = "geju";
	//一般
	public final static String SONG_TYPE_YIBAN = "yiban";
	//音乐剧
	public final static String SONG_TYPE_YINYUEJU = "yinyueju";
	//所有
	public final static String SONG_TYPE_ALL = "all";
	/**************************************************************
	 * 训练类型
	 **************************************************************/
	public final static String TRAIN_TYPE_TINGYIN = "TINGYIN";
	/**
	 * Each value is the field's suffix in upper case; for example, TRAIN_TYPE_MONI holds "MONI".
	 */
	public final static String TRAIN_TYPE_FASHENG = "FASHENG";
	public final static String TRAIN_TYPE_MONI = "MONI";
	public final static String TRAIN_TYPE_EXAM = "EXAM";
	public final static String TRAIN_TYPE_SHICHANG = "SHICHANG";
	public final static String TRAIN_TYPE_JIBENYUELI = "JIBENYUELI";
	
	/**************************************************************
	 * 乐知库库类别
	 **************************************************************/
	public final static int SONGLIB_CATEGORY_A = 1;
	/**
	 * A to F repeat the odd values 1 to 11 of the CATEGORY_TYPE_ group, in the same order. An int
	 * alone therefore cannot tell which of the two groups it came from.
	 */
	public final static int SONGLIB_CATEGORY_B = 3;
	public final static int SONGLIB_CATEGORY_C = 5;
	public final static int SONGLIB_CATEGORY_D = 7;
	public final static int SONGLIB_CATEGORY_E = 9;
	public final static int SONGLIB_CATEGORY_F = 11;
	/**************************************************************
	 * 听音训练答题卡索引定义
	 **************************************************************/
	//听音单选
	public final static int TINGYIN_INDEX_DANXUAN = 0x01;
	//听音综合
	public final static int TINGYIN_INDEX_ZONGHE = 0x02;
	//单选 - A
	public final static int TINGYIN_DANXUAN_A = 0;
	//单选 - B
	public final static int TINGYIN_DANXUAN_B = 1;
	//单选 - C
	public final static int TINGYIN_DANXUAN_C = 2;
	//单选 - D
	public final static int TINGYIN_DANXUAN_D = 3;
	//单选 - E
	public final static int TINGYIN_DANXUAN_E = 4;
	//单选 - F
	public final static int TINGYIN_DANXUAN_F = 5;
	//单选 - G
	public final static int TINGYIN_DANXUAN_G = 6;
	
	//综合 - A
	public final static int TINGYIN_ZONGHE_A = 0;
	//综合 - B
	public final static int TINGYIN_ZONGHE_B = 1;
	//综合 - C
	public final static int TINGYIN_ZONGHE_C = 2;
	//综合 - D
	public final static int TINGYIN_ZONGHE_D = 3;
	//综合 - E
	public final static int TINGYIN_ZONGHE_E = 4;
	//综合 - F
	public final static int TINGYIN_ZONGHE_F = 5;
	//综合 - G
	public final static int TINGYIN_ZONGHE_G = 6;
	//综合 - H
	public final static int TINGYIN_ZONGHE_H = 7;
	
	/**
	 * 特训列表模块的类型
	 */
	public final static int TYPE_LISTEN = 512;
	/**
	 * These run consecutively from 512 (0x200). That is above every category, answer-card index
	 * and supreme value in this class, all of which are 11 or below, so none of the three can
	 * equal one of them.
	 */
	public final static int TYPE_SING = 513;
	public final static int TYPE_VOICE = 514;
	
	/**
	 * Two key strings that differ only by the sub_ part. Both are lower case with underscores.
	 */
	public final static String EXTRA_INFO = "extra_info";
	public final static String EXTRA_SUB_INFO = "extra_sub_info";
	
	/**
	 * Plain 1 to 4. These overlap CATEGORY_TYPE_GEJU (1), CATEGORY_TYPE_YINYUEJU (3) and both
	 * TINGYIN_INDEX values (1 and 2), so they carry meaning only where a supreme type is expected.
	 */
	public final static int SUPREME_TYPE_1 = 1;
	public final static int SUPREME_TYPE_2 = 2;
	public final static int SUPREME_TYPE_3 = 3;
	public final static int SUPREME_TYPE_4 = 4;
	
	/****************************************************
	 * 微信支付
	 * **************************************************/
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	//一般新闻自动滚动时间为五秒
	public static final int AUTO_SCROLL_TIME = 5000;
}
