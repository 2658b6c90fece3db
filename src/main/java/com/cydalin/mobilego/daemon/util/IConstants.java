/*
 * Gathers the daemon's shared constants in one interface with no methods: the command port number,
 * int codes for process categories and app-disable abilities, bare names of files that hold
 * per-category process lists, and a long run of strings used as element and attribute names in the
 * daemon's XML messages. Every field is a compile-time constant, so the compiler copies its value
 * into each class that reads it, and those classes must be recompiled after a value changes.
 * Several constants share one string, so text alone cannot tell them apart.
 */
package com.cydalin.mobilego.daemon.util;

/**
 * Implementing this interface only brings these names into a class's scope; every field here is
 * implicitly public, static and final whether or not the modifiers are written.
 */
public interface IConstants {    
  
	/**
	 * 7867 lies within the 0 to 65535 TCP port range; as an int it can fill the %d of
	 * XML_CHANNEL_CHANGE directly.
	 */
	public static final int CMD_PORT = 7867;
	public static final String FLURRY_KEY  = "YOUR_FLURRY_KEY"; //daemon的KEY 
	
	
	//-------------------------- 返回参数定义 ------------------------------
    public static final int INVALIDPARAMETER = 3333;     
	
	
	
	//------------------------ 进程信息需要 --------------------------
	static final int ALLPROCESSTYPE = 0;
	/**
	 * The seven process-category codes run 0 to 6 without gaps, ALLPROCESSTYPE being 0, so they
	 * can serve as indexes into a seven-slot array; they are public despite the missing modifier.
	 */
	static final int USERPROCESSTYPE = 1;
	static final int SYSTEMPROCESSTYPE = 2;
	static final int GAMESPROCESSTYPE = 3;
	static final int INTERNETPROCESSTYPE = 4;
	static final int CAMERAPROCESSTYPE = 5;
	static final int MEDIAPROCESSTYPE = 6;
	 
	/**
	 * 7 and 8 continue past MEDIAPROCESSTYPE's 6, so these two codes never equal a
	 * process-category code and one int switch can tell all nine values apart.
	 */
	public static final int CANDISABLEAPP = 7; //是否可以禁用的能力
	public static final int DISABLEDAPP = 8; //是否被禁用的能力
	
	/**
	 * The four list files are bare names with no directory part, so whoever opens them must join
	 * each to a base directory; being distinct, they keep the four categories in separate files.
	 */
	public static final String GAMEMEMORYFILE = "game_memory.txt"; //游戏进程保存的文件
	public static final String MEDIAMEMORYFILE = "media_app.txt"; //媒体进程保存的文件
	public static final String INTERNETRAMEMORYFILE = "internet_app.txt"; //网络进程保存的文件
	public static final String CAMERAMEMORYFILE = "camera_app.txt"; //相机进程保存的文件
	
	/**
	 * The disable and enable strings share the advanced_ prefix and differ only in the word after
	 * it, so comparisons need the whole value.
	 */
	public static final String ADVANCED_DISABLE_APP = "advanced_disable_app"; //禁用程序
	public static final String ADVANCED_ENABLE_APP = "advanced_enable_app"; //启用程序
	
	
	//------------------------ 连接相关，定义为小写 --------------------------
	public static final String XML_CHANNEL_SESSION                            = "session";//服务器端响应头
	/**
	 * A format pattern rather than a finished tag: String.format(XML_CHANNEL_CHANGE, 7867) gives
	 * <session port="7867">, while passing a String for the %d throws
	 * IllegalFormatConversionException.
	 */
	public static final String XML_CHANNEL_CHANGE                             = "<session port=\"%d\">";
	/**
	 * Finished opening and closing tags with angle brackets, unlike the bare name session; this
	 * opening tag has no port attribute, so it never equals a string built from
	 * XML_CHANNEL_CHANGE.
	 */
	public static final String XML_SESSION_STARTED             = "<session>";
	public static final String XML_SESSION_STOPPED             = "</session>";
	public static final String XML_SESSION_CONNECTPRODUCT      = "product";
	public static final String XML_SESSION_CONNECTMODE      = "connectmode";
	
	
	
	//------------------------ 图片缩放的需要 --------------------------
	
	public static final String XML_CMD_THUMBNAIL                       = "mediathumbnail";
	/**
	 * mediaid, mediatype, width and height are attribute names for the mediathumbnail element; XML
	 * attribute values are text, so anything read under width and height must be parsed before
	 * numeric use.
	 */
	public static final String XML_CMD_THUMBNAIL_MEDIAID               = "mediaid";
	public static final String XML_CMD_THUMBNAIL_TYPE                  = "mediatype";
	public static final String XML_CMD_THUMBNAIL_SCALE_WIDTH           = "width";  //缩略图的宽
	public static final String XML_CMD_THUMBNAIL_SCALE_HEIGHT          = "height";   //缩略图的高
    

	
	
	//----------------------------------- 数值转换 ----------------------------------------
	public static final String XML_CMD_MSG                       = "msg"; 
	
	
	//----------------------------------- 信息查询 ----------------------------------------
	public static final String XML_CMD_QUERY                     = "query";
	public static final String XML_CMD_OPTION                     = "option";
	public static final String XML_CMD_QUERY_PARAM                     = "param";
	public static final String XML_CMD_FOCUS                     = "focus";	
	public static final String XML_CMD_RESULT                     = "result";
	public static final String XML_CMD_RESPONSE                     = "response";
	
	
	
	
	
	
		
	//----------------------------------- 信息操作码 ------------------------------------------ 
	/**具体信息的Action**/
	public static final String XML_CMD_ACTION                   = "action";


 

    
    
	//----------------------------------- 错误信息 ------------------------------------------
	public static final String XML_CMD_ERROR                   = "error"; 
	public static final String XML_CMD_ERROR_CODE              = "code"; 
	
	
	
	//----------------------------------- wallpaper/lockscreen ------------------------------------------
	public static final String XML_CMD_WALLPAPER				= "wallpaper";
	/**
	 * homescreenwallpaper and lockscreenwallpaper both end with wallpaper, the value of
	 * XML_CMD_WALLPAPER, so an endsWith test on wallpaper matches all three; the two data names
	 * are separate strings.
	 */
	public static final String XML_CMD_HOMESCREEN				= "homescreenwallpaper";
	public static final String XML_CMD_LOCKSCREEN				= "lockscreenwallpaper";
	public static final String XML_CMD_HOMESCREENDATA			= "homescreendata";
	public static final String XML_CMD_LOCKSCREENDATA			= "lockscreendata";
	
	
	//----------------------------------- bookmark 信息 ------------------------------------------
	public static final String XML_CMD_BOOKMARK                   = "bookmark";
	/**
	 * name is also the value of XML_CMD_CALENDAR_ATTENDEES_NAME, so a bookmark name and an
	 * attendee name carry identical tag text.
	 */
	public static final String XML_CMD_NAME                   = "name";
	public static final String XML_CMD_URL                   = "url";
	/**
	 * visible and visiable are two different strings, so a value written under one name is not
	 * found when reading under the other.
	 */
	public static final String XML_CMD_VISIBLE                   = "visible";
	public static final String XML_CMD_VISIABLE                   = "visiable";
	public static final String XML_CMD_MIRROR                   = "mirror";
	public static final String XML_CMD_SHORTCUTPATH                   = "shortcutpath";
	
	
	//----------------------------------------------- calllog  ---------------------------------
	public static final String XML_CMD_CALLLOG = "calllog";
	/**
	 * call is a prefix of calllog and callringtone, so a startsWith test on call also matches
	 * those longer names.
	 */
	public static final String XML_CMD_CALL = "call";
	
	
	
	
    //----------------------------------------------- 应用无法安装/移动  ---------------------------------------------------
	public static final String XML_CMD_APP_ALLOWUNMARKET = "unmarket";
	
	
	//-------------------------------------------- 截图信息 ----------------------------------------------------
	public static final String XML_CMD_ALBUM                      = "album";
	/**
	 * mimetype is also the value of XML_CMD_MEDIASCANNER_MIMETYPE, so the two constants can be
	 * swapped without any change in the text produced.
	 */
	public static final String XML_CMD_MIME_TYPE                      = "mimetype";
	public static final String XML_CMD_SIZE                      = "size";
	/** 图片信息添加字段 start **/
	public static final String XML_CMD_DATE                     = "date";
	public static final String XML_CMD_PLACE                     = "place";//拍摄地点
	/** 图片信息添加字段 end **/
	// 添加分类栏目
	public static final String XML_CMD_BUCKET = "folder";	
	/**
	 * data is a prefix of datamember and datasize; telling them apart needs a full-string
	 * comparison.
	 */
	public static final String XML_CMD_DATA = "data";
	public static final String XML_CMD_DATAMEMBER = "datamember";

	public static final String XML_CMD_FILESTREAM = "filestream";	
	public static final String XML_CMD_DATAMEMBER_PARENTID="pid";	
	public static final String XML_CMD_DATAMEMBER_PARENTTEXT="ptext";	
	public static final String XML_CMD_DATAMEMBER_ITEMS="items";
	public static final String XML_CMD_HASCHILD="haschild";	

	
	
	//----------------------------------- 系统信息 --------------------------------------------------------------
	public static final String XML_CMD_STORAGEINFO							= "storageinfo";						
	/**
	 * memtotal is shared with XML_CMD_MEMTOTAL in the memory group, so the internal-storage total
	 * and the memory total cannot be told apart by name alone.
	 */
	public static final String XML_CMD_STORAGEINFO_MEMTOTAL					= "memtotal";//内部存储空间总大小
	public static final String XML_CMD_STORAGEINFO_MEMAVAILABLE  			= "memavailable";//内部存储空间可用空间字节
	public static final String XML_CMD_STORAGEINFO_SDAVAILABLE  			= "sdavailable";//外部存储空间可用空间字节
	public static final String XML_CMD_STORAGEINFO_SDTOTAL  				= "sdtotal";//外部存储空间总大小字节
	public static final String XML_CMD_STORAGEINFO_SDEXTTOTAL  				= "sdexttotal";//外部存储空间总大小字节
	/**
	 * The stored text is the short form sdextavail; readers must match this exact value.
	 */
	public static final String XML_CMD_STORAGEINFO_SDEXTAVAILABLE  			= "sdextavail";
	public static final String XML_CMD_STORAGEINFO_SDEXTPATH_CAN_WRITE  	= "sdextpathcanwrite";
	/**
	 * pathcanwrite drops the sd part of the constant's name, while the external variant keeps it
	 * as sdextpathcanwrite, so the two values do not follow one pattern.
	 */
	public static final String XML_CMD_STORAGEINFO_SDPATH_CAN_WRITE 		= "pathcanwrite";
	public static final String XML_CMD_STORAGEINFO_SDEXTPATH  				= "sdextpath";
	/**
	 * path is also held by XML_CMD_PATH in the process group, so these two constants hold one and
	 * the same string.
	 */
	public static final String XML_CMD_STORAGEINFO_SDPATH  					= "path";
	
	
	public static final String XML_CMD_STORAGEINFO_MEDIA  					= "media";
	public static final String XML_CMD_STORAGEINFO_ISSHARED  				= "isshared";
	
	
	//----------------------------------- 系统信息 --------------------------------------------------------------
	public static final String XML_CMD_MEMORY                   		    = "memory";
	/**
	 * sdextPathSize and sdPathSize use capital letters, unlike most names here; XML names are
	 * case-sensitive, so sdextpathsize would not match.
	 */
	public static final String XML_CMD_SDEXTPATHSIZE            			= "sdextPathSize";
	public static final String XML_CMD_SDPATHSIZE            				= "sdPathSize";
	/**
	 * Same text as XML_CMD_STORAGEINFO_MEMTOTAL.
	 */
	public static final String XML_CMD_MEMTOTAL                 			= "memtotal";//本地内存总大小字节
	public static final String XML_CMD_MEMFREE                  			= "memfree";//本地空闲内存字节
	public static final String XML_CMD_CACHESIZE                			= "cachesize";
	public static final String XML_CMD_DATASIZE                 			= "datasize";
	/**
	 * The stored text is processor, not cpu.
	 */
	public static final String XML_CMD_CPU                     			  	= "processor";//CPU信息
	public static final String XML_CMD_SYSTEMID                			 	= "systemid";//系统类型
	public static final String XML_CMD_OSVERSION              			 	= "osversion";//系统版本
	public static final String XML_CMD_ICON                    				= "icon";
	public static final String XML_CMD_PACKAGENAME                		 	= "packagename";
	public static final String XML_CMD_INSTALLDATE               		 	= "installdate";
	public static final String XML_CMD_VERSIONNAME                		 	= "versionname";
	public static final String XML_CMD_VERSIONCODE              		 	= "versioncode";
	public static final String XML_CMD_CANWRITE                   		 	= "canwrite";
	public static final String XML_CMD_SOURCEDIR                  		 	= "sourcedir";
	/**
	 * enabled, cmdport, dataport and charset are attribute names under the ftp element; cmdport is
	 * only a name here and holds no port number, unlike the int CMD_PORT.
	 */
	public static final String XML_CMD_FTP                      		 	= "ftp";
	public static final String XML_CMD_FTP_ENABLED                		 	= "enabled";
	public static final String XML_CMD_FTP_CMDPORT               		 	= "cmdport";
	public static final String XML_CMD_FTP_DATAPORT              		 	= "dataport";
	public static final String XML_CMD_FTP_CHARSET               		 	= "charset";
	public static final String XML_CMD_PCINFO                     		 	= "pcinfo";
	public static final String XML_CMD_PCINFO_IP                  		 	= "ip";
	/**
	 * port equals XML_CMD_PORT, and XML_CMD_PCINFO_TYPE equals XML_CMD_TYPE, so these pcinfo names
	 * collide with tags used elsewhere.
	 */
	public static final String XML_CMD_PCINFO_PORT                		 	= "port";
	public static final String XML_CMD_PCINFO_SYS                 		 	= "sys";
	public static final String XML_CMD_PCINFO_TYPE                		 	= "type";
	public static final String XML_CMD_PCINFO_UNIQUE              		 	= "unique";
	public static final String XML_CMD_PACKAGEADD                 		 	= "packageadd";
	public static final String XML_CMD_PACKAGEREMOVE               		 	= "packageremove";
	public static final String XML_CMD_STATISTICS                 		 	= "statistics";
	public static final String XML_CMD_STATISTICS_RECOMMEND        		 	= "recommend";
	public static final String XML_CMD_DEVICEINFO                  		 	= "deviceinfo";
	public static final String XML_CMD_DEVICEINFO_BRAND            		 	= "brand";
	public static final String XML_CMD_MANUFACTURER                		 	= "manufacturer";
	public static final String XML_CMD_DEVICEINFO_DEVICEID         		 	= "deviceid";
	public static final String XML_CMD_DEVICEINFO_BOOTLOADER       		 	= "bootloader";
	public static final String XML_CMD_DEVICEINFO_RADIO            		 	= "radio";
	public static final String XML_CMD_DEVICEINFO_GOOGLEACCOUNT         	= "googleaccount";
	public static final String XML_CMD_SDK                     			    = "sdk";
	public static final String XML_CMD_DEVICEINFO_LOCALE              		= "locale";
	/**
	 * batterystate and batterystatus differ only after batterystat, so a startsWith test on that
	 * stem matches both; only equals separates them.
	 */
	public static final String XML_CMD_DEVICEINFO_BATTERYSTATE     			= "batterystate";
	public static final String XML_CMD_DEVICEINFO_BATTERYLEVEL   		    = "batterylevel";
	public static final String XML_CMD_DEVICEINFO_BATTERYSTATUS    			= "batterystatus";
	
	/**
	 * batteryinfo is a separate element name from the deviceinfo battery fields above, though all
	 * four start with battery.
	 */
	public static final String XML_CMD_BATTERY               				= "batteryinfo";			
	
	
	//----------------------------------- 进程信息 --------------------------------------------------------------
	public static final String XML_CMD_PROCESS                  			= "process";
	public static final String XML_CMD_UID                      			= "uid";// 该进程所属用户的ID
	public static final String XML_CMD_PATH                     			= "path";// 进程绝对路径
	public static final String XML_CMD_POSITION                 			= "position";// 进程在进程列表上的位置
	public static final String XML_CMD_STATE                    			= "state";// 该进程当前状态（在分时系统中）
	/**
	 * Many names here end in id, among them uid, pid, cid, mediaid, nameid, contactid and syncid,
	 * so id can be matched only by equals.
	 */
	public static final String XML_CMD_ID                       			= "id";// 进程标识
	public static final String XML_CMD_TIME                     			= "time";// 进程开始时间
	/**
	 * type is also the value of XML_CMD_PCINFO_TYPE.
	 */
	public static final String XML_CMD_TYPE                     			= "type";// 1.草根2.ROOT进程3.系统进程
	public static final String XML_CMD_DESTPATH                   			= "destpath";// for move file

    
	
	//----------------------------------- 使用权限信息 --------------------------------------------------------------
	public static final String XML_CMD_PERMISSIONS              			= "permissions";
	public static final String XML_CMD_USE                      			= "use";
	public static final String XML_CMD_NOTE                     			= "note";
	
	
	
	//-----------------------------------查询联系人使用到的FIELD--------------------------------------
	  
	public static final String XML_CMD_ADDRESS = "address";
	public static final String XML_CMD_BODY = "body";
	public static final String XML_CMD_CHSET = "chset";
	public static final String XML_CMD_CONTENT = "content";
	public static final String XML_CMD_CT_T = "ct_t";
	public static final String XML_CMD_FROM = "from";
	public static final String XML_CMD_NS = "ns";
	public static final String XML_CMD_NUMBER = "number";
	
	/**
	 * d_rpt, sub_cs and ct_t contain underscores while most names in this group do not; the values
	 * must be matched exactly as written.
	 */
	public static final String XML_CMD_D_RPT = "d_rpt";
	public static final String XML_CMD_OLDID = "oldid";
	public static final String XML_CMD_PDU = "pdu"; 
	public static final String XML_CMD_PRI = "pri";
	public static final String XML_CMD_RR = "rr";
	public static final String XML_CMD_SEEN = "seen";
	public static final String XML_CMD_STARED = "stared";
	public static final String XML_CMD_SUB = "sub";
	public static final String XML_CMD_SUB_CS = "sub_cs";
	/**
	 * text is a suffix of tickertext, summarytext, subtext and ptext, so endsWith on text catches
	 * all of them; use equals to select this one.
	 */
	public static final String XML_CMD_TEXT = "text";
	public static final String XML_CMD_THREADID = "threadid";
	public static final String XML_CMD_V = "v";
	   
	public static final String XML_CMD_SEARCHVALUE  = "searchvalue";
	
	public static final String XML_CMD_SMS = "sms";
	public static final String XML_CMD_SMS_LOCKED = "locked";
	/**
	 * read is contained in thread, unreadcount and canread, so contains or endsWith checks for
	 * read also hit those names; equals keeps them apart.
	 */
	public static final String XML_CMD_SMS_READ = "read";
	public static final String XML_CMD_SMS_SUBJECT = "subject";
	public static final String XML_CMD_SMS_THREAD = "thread";
	public static final String XML_CMD_SMS_THREAD_DELLOCK = "dellock";
	public static final String XML_CMD_SMS_THREAD_LASTTYPE = "lasttype";
	public static final String XML_CMD_SMS_THREAD_MSGCOUNT = "msgcount";
	public static final String XML_CMD_SMS_THREAD_SNIPPET = "snippet";
	public static final String XML_CMD_SMS_THREAD_UNREADCOUNT = "unreadcount";
	
	public static final String XML_CMD_MMS = "mms";
	public static final String XML_CMD_M_CLS = "m_cls";
	/**
	 * m_size and m_type are distinct from size and type; the m_ prefix keeps them from colliding
	 * with XML_CMD_SIZE and XML_CMD_TYPE.
	 */
	public static final String XML_CMD_M_SIZE = "m_size";
	public static final String XML_CMD_M_TYPE = "m_type";
	
	//--------------------------地址簿底层结构-----------------------------
	public static final String XML_CMD_CONTACTGROUP         = "contactgroup";
	/**
	 * contact is a prefix of contactgroup and contactid, so startsWith on contact matches all
	 * three.
	 */
	public static final String XML_CMD_CONTACT              = "contact";
	/**
	 * account is a prefix of accounttype and accountname and a suffix of owner_account; only an
	 * exact comparison isolates it.
	 */
	public static final String XML_CMD_ACCOUNT              = "account";
	public static final String XML_CMD_ACCOUNT_SYNC          = "sync";
	
	/**
	 * Longitude and Latitude start with a capital letter, unlike the lowercase location below; XML
	 * names are case-sensitive, so longitude would not match.
	 */
	public static final String XML_CMD_Longitude                = "Longitude";
	public static final String XML_CMD_Latitude                = "Latitude";
	public static final String XML_CMD_Location                = "location";
	/**
	 * XML_CMD_Location and XML_CMD_LOCATION differ only in the case of the constant name; both
	 * hold location, so either can be used.
	 */
	public static final String XML_CMD_LOCATION                = "location";
     

	
	//--------------------------通知底层结构-----------------------------
	public static final String XML_CMD_NOTIFY                = "notify"; 
	public static final String XML_CMD_NOTIFY_BITMAP         = "bitmap"; 
	public static final String XML_CMD_TICKER_TEXT           = "tickertext"; 
	public static final String XML_CMD_SUMMARY_TEXT          = "summarytext"; 
	public static final String XML_CMD_TITLE          = "title"; 
	
	
	//--------------------------日历通知底层结构-----------------------------
	public static final String XML_CMD_MIDDLENAME               = "middlename"; //contact,中间名字
	
	
	//--------------------------其他未指定的公用X标签-----------------------------
	public static final String XML_CMD_COUNTRYID                = "country"; 
	/**
	 * country_iso, normalized_number and geocoded_location use underscores; country_iso begins
	 * with country, the value also held by XML_CMD_COUNTRYID and XML_CMD_COUNTRY.
	 */
	public static final String XML_CMD_CountryISO               = "country_iso"; 
	public static final String XML_CMD_NormalizedNumber         = "normalized_number"; 
	public static final String XML_CMD_GeocodedLocation         = "geocoded_location"; 
	public static final String XML_CMD_Name_ID                  = "nameid"; 
	public static final String XML_CMD_AUDIO                    = "audio"; 
	public static final String XML_CMD_HASTHUMB                 = "hasthumb"; 
	public static final String XML_CMD_HASPERMANENT             = "haspermanent"; 
	public static final String XML_CMD_DISPLAY                  = "display"; 
	public static final String XML_CMD_SOURCE                   = "source"; 
	public static final String XML_CMD_IQ                       = "iq"; 
	public static final String XML_CMD_WIFI_CONNECTTIME         = "connecttime"; 
	
	//--------------------------文件基本底层结构-----------------------------
	public static final String XML_CMD_DIR_TOTALSIZE                 = "totalsize"; 
	public static final String XML_CMD_DIR_FREESIZE                 = "freesize"; 
	public static final String XML_CMD_ISDIR                 = "isdir"; 
	public static final String XML_CMD_MODE                 = "mode"; 
	public static final String XML_CMD_LASTMODIFIED                 = "lastmodified"; 
	public static final String XML_CMD_ISEXISTS                 = "isexists"; 
	public static final String XML_CMD_FILE                 = "file"; 
	public static final String XML_CMD_FILE_SIZE                 = "filesize"; 
	public static final String XML_CMD_FILE_MD5                 = "md5"; 
	public static final String XML_CMD_COUNT                 = "count"; 
	/**
	 * item is a prefix of items, and count is a suffix of msgcount and unreadcount, so both need
	 * equals to match alone.
	 */
	public static final String XML_CMD_ITEM                 = "item"; 
	
	
    
	//--------------------------屏幕截图信息-----------------------------
	public static final String XML_CMD_SCREEN = "screeninfo";
	public static final String XML_CMD_SCREEN_STATE = "screenstate";
	public static final String XML_CMD_SCREEN_ROTATION = "rotation";
	
	
	public static final String XML_CMD_SRCPATH    = "srcpath"; 
	/**
	 * srcpath and destpath are distinct names; neither equals path, so they do not collide with
	 * XML_CMD_PATH.
	 */
	public static final String XML_CMD_NEWNAME           = "newname"; 
	
	public static final String XML_CMD_GET_CURIME    = "getcurime"; 
	public static final String XML_CMD_GET_SELECTTEXT    = "getselecttext"; 
	/**
	 * ime is also the tail of time, starttime, endtime, addtime, capturetime and getcurime; only
	 * equals isolates it.
	 */
	public static final String XML_CMD_IME    = "ime"; 

	
	public static final String XML_CMD_COMPANY                     ="company"; 
	public static final String XML_CMD_ORGANIZATION                    ="organization"; 
	/**
	 * country is also held by XML_CMD_COUNTRYID, so the two constants produce identical text.
	 */
	public static final String XML_CMD_COUNTRY                     ="country"; 
	/**
	 * The stored text is province, not region.
	 */
	public static final String XML_CMD_REGION                    ="province"; 
	public static final String XML_CMD_CITY                        ="city"; 
	public static final String XML_CMD_STREET                      ="street"; 
	public static final String XML_CMD_POBOX                        ="pobox"; 
	public static final String XML_CMD_POSTCODE                    ="postcode"; 
	public static final String XML_CMD_FN                      ="fn"; 
	public static final String XML_CMD_SUB_TEXT                       ="subtext"; 
	public static final String XML_CMD_MEMBERS                     ="members"; 
	public static final String XML_CMD_E164NUMBER                    ="enumber"; 
	/**
	 * XML_CMD_EVENT holds date, the same text as XML_CMD_DATE, not event; the calendar event
	 * element is XML_CMD_CALENDAREVENT.
	 */
	public static final String XML_CMD_EVENT                        ="date";
	public static final String XML_CMD_LENGTH                      ="length"; 
	/**
	 * The stored text is exist, unlike the is-prefixed issystem and isrunning beside it, and it is
	 * contained in isexists.
	 */
	public static final String XML_CMD_ISAPPEXIST                       ="exist";
	public static final String XML_CMD_ISSYSTEM                       ="issystem";
	public static final String XML_CMD_ISAPPCANMOVE                      ="iscanmove";
	public static final String XML_CMD_ICON_DATA                      ="icondata";
	public static final String XML_CMD_ISRUNNING                      ="isrunning";
	public static final String XML_CMD_PORT                      ="port";
	public static final String XML_CMD_CAPTURETIME                   ="capturetime";
	public static final String XML_CMD_IMAGE_ORIENTATION             ="orientation";//图片方位，eg：水平还是垂直
	public static final String XML_CMD_IMAGE      ="image";//图片名字字段
	public static final String XML_CMD_IMAGE_TAKENPLACE     ="takenplace"; 
	public static final String XML_CMD_VIDEO     ="video"; 
	public static final String XML_CMD_VIDEO_RESOLUTION     ="resolution"; 
	public static final String XML_CMD_TEXT_LINES      ="textlines"; 
	public static final String XML_CMD_ORIGINALNUMBER      ="originalnumber"; 
	public static final String XML_CMD_ADDTIME      ="addtime"; 
	//----------------收藏夹信息（设定页面未定）-----------------------------
	public static final String XML_CMD_TO                     ="to"; 
	public static final String XML_CMD_NICKNAME                 ="nickname"; 
	public static final String XML_CMD_OFFICELOCATION                 ="officelocation"; 
	/**
	 * email also belongs to XML_CMD_CALENDAR_ATTENDEES_EMAIL, so contact and attendee emails share
	 * one tag text.
	 */
	public static final String XML_CMD_EMAIL                 ="email"; 
	/**
	 * im is a prefix of image, ime, imei and imsi, so startsWith on im matches all five; compare
	 * with equals.
	 */
	public static final String XML_CMD_IM                 ="im"; 
	public static final String XML_CMD_SIPADDRESS                 ="sip"; 
	public static final String XML_CMD_MODEL                 ="model"; 
	public static final String XML_CMD_SYMBOL                 ="symbol"; 
	public static final String XML_CMD_WEBSITE                 ="website"; 
	public static final String XML_CMD_NEIGHBORHOOD                 ="neighborhood"; 
	public static final String XML_CMD_CL              ="cl"; 
	public static final String XML_CMD_BASE64                   ="base64"; 
	public static final String XML_CMD_PHONETICNAME                   ="phoneticname"; 
	public static final String XML_CMD_DEPARTMENT                   ="department"; 
	public static final String XML_CMD_JOBDESCRIPTION                   ="jobdescription"; 
	public static final String XML_CMD_CA_NAME                    ="ca_name"; 
	public static final String XML_CMD_GROUPS                   ="groups"; 
	public static final String XML_CMD_ATTENDEES                       ="attendees";
	/**
	 * name and email repeat the values of XML_CMD_NAME and XML_CMD_EMAIL.
	 */
	public static final String XML_CMD_CALENDAR_ATTENDEES_NAME          ="name";
	public static final String XML_CMD_CALENDAR_ATTENDEES_EMAIL         ="email";
	//----------------事件信息-----------------------------
	public static final String XML_CMD_CALENDAREVENT                ="event";
	/**
	 * duration is also the value of XML_CMD_CALENDAR_DURATION.
	 */
	public static final String XML_CMD_DURATION                     ="duration";
	public static final String XML_CMD_DESC            ="desc"; 
	public static final String XML_CMD_CALENDAR_TIMEZONE          ="timezone"; 
	/**
	 * calendar_access_level keeps underscores while its neighbours visibility, transparency and
	 * hasalarm do not, so the names cannot be derived from one pattern.
	 */
	public static final String XML_CMD_CALENDAR_ACCESS_LEVEL      ="calendar_access_level"; 
	public static final String XML_CMD_CALENDAR_VISIBILITY        ="visibility"; 
	public static final String XML_CMD_CALENDAR_TRANSPARENCY      ="transparency"; 
	public static final String XML_CMD_CALENDAR_HASALARM          ="hasalarm";
	public static final String XML_CMD_CALENDAR_DURATION            ="duration";  
	public static final String XML_CMD_CALENDAR_ALARMTIME            ="alarmtime";  

	 
	
	
	public static final String XML_CMD_SYNC_ID = "syncid";
	public static final String XML_CMD_SYNC_ACCOUNT_TYPE = "accounttype";
	public static final String XML_CMD_SYNC_ACCOUNT_NAME = "accountname";
	public static final String XML_CMD_SYNC_SOURCE_ID = "sourceid";	
	/**
	 * version is a prefix of versionname and versioncode, so only equals isolates it.
	 */
	public static final String XML_CMD_SYNC_VERSION = "version";
	public static final String XML_CMD_SYNC_DIRTY = "dirty";	
	public static final String XML_CMD_SYNC_EVENTS = "sync_events";	
	public static final String XML_CMD_CALENDAR_STATUS = "status";
	public static final String XML_CMD_CALENDAR_RRULE = "rrule";
	public static final String XML_CMD_OWNER_ACCOUNT = "owner_account";
	//----------------日历信息-----------------------------
	public static final String XML_CMD_CALENDAR                    ="calendar"; 
	public static final String XML_CMD_ORIGINAL_ID                 ="originalid"; 
	public static final String XML_CMD_ORIGINAL_INSTANCE_TIME      ="originalinstancetime"; 
	public static final String XML_CMD_CALENDAR_CALENDARID         ="calendarid"; 
	public static final String XML_CMD_CALENDAR_CALENDARNAME         ="calendarname"; 
	public static final String XML_CMD_ENDTIME         ="endtime"; 
	public static final String XML_CMD_STARTTIME         ="starttime"; 
	public static final String XML_CMD_OPERATION         ="operation"; 
	public static final String XML_CMD_ALLDAY               ="allday"; 
	public static final String XML_CMD_ALERT            ="alert"; 
	//----------------提醒信息-----------------------------
	public static final String XML_CMD_REMINDER               ="reminder"; 
	public static final String XML_CMD_EXP                    ="exp"; 
	public static final String XML_CMD_MINUTES                 ="minutes"; 
	public static final String XML_CMD_YEAR                 ="year"; 
	/**
	 * day is a prefix of days and a suffix of allday, so matching it needs equals.
	 */
	public static final String XML_CMD_DAY                   ="day"; 
	public static final String XML_CMD_HOUR                  ="hour"; 
	public static final String XML_CMD_DAYS                 ="days"; 
	public static final String XML_CMD_CID                 ="cid"; 
	public static final String XML_CMD_CANREAD                      ="canread";
	/**
	 * origin is a prefix of originalid, originalinstancetime and originalnumber.
	 */
	public static final String XML_CMD_ORIGIN                       ="origin";

	/**
	 * alarmclock, alarmtime and alarmringtone all start with alarm, but no constant here holds
	 * alarm by itself.
	 */
	public static final String XML_CMD_ALARMCLOCK                      = "alarmclock";
	
	
  	public static final String XML_CMD_BLOCKED = "blocked";

	//-----------------通讯录的定义----------------------	
	public static final String XML_CMD_CONTACTID="contactid";
	/**
	 * contactid is also held by XML_CMD_CONTACTID, so the two constants are interchangeable.
	 */
	public static final String XML_CMD_CONTACT_ID="contactid";
	public static final String XML_CMD_CONTACT_GIVENNAME="givenname";
	public static final String XML_CMD_CONTACT_PHONETICGIVEN="phoneticgiven";
	public static final String XML_CMD_CONTACT_PHONETICMIDDLE="phoneticmiddle"; 	 
	public static final String XML_CMD_CONTACT_FAMILYNAME="familyname";
	public static final String XML_CMD_CONTACT_PHONETICFAMILY="phoneticfamily";	
	public static final String XML_CMD_CONTACT_DISPLAYNAME="displayname";
	public static final String XML_CMD_CONTACT_PRIMARY="primary";	 
    
	public static final String XML_CMD_CONTACT_PREFIX="prefix";	 
    public static final String XML_CMD_CONTACT_LABEL="label";	 
    public static final String XML_CMD_CONTACT_SUFFIX="suffix";	 
    
	/**
	 * Both names keep underscores and start with can_, unlike canread and canwrite, which join the
	 * words.
	 */
	public static final String XML_CMD_CAN_MODIFY_TIMEZONE = "can_modify_timezone";
	public static final String XML_CMD_CAN_ORGANIZER_RESPOND = "can_organizer_respond";
	

	
	public static final String XML_CMD_IMEI="imei";
	public static final String XML_CMD_IMSI="imsi";
	public static final String XML_CMD_CT="ct";
	public static final String XML_CMD_OPERATOR="operator";
	
	//安装信息
	public static final String XML_CMD_ISROOT="isroot";
	
	
	/**
	 * ringtone is the tail of smsringtone, alarmringtone and callringtone, so endsWith on ringtone
	 * matches all four.
	 */
	public static final String XML_CMD_RINGTONE   ="ringtone";
	public static final String XML_CMD_SOUNDSETTING_SMSRINGTONE   ="smsringtone";
	public static final String XML_CMD_SOUNDSETTING_ALARMRINGTONE   ="alarmringtone";
	public static final String XML_CMD_SOUNDSETTING_CALLRINGTONE   ="callringtone";
	
	
	
	/**
	 * installedappinfo is the tail of allinstalledappinfo, so contains or endsWith checks for it
	 * also match the longer name.
	 */
	public static final String XML_CMD_ALL_INSTALLEDAPPINFO = "allinstalledappinfo";
	public static final String XML_CMD_INSTALLEDAPPINFO = "installedappinfo";
	public static final String XML_CMD_APPNAME = "appname";
	
	public static final String XML_CMD_SOUNDSETTING="soundsetting";
	
	
	
	
	public static final String XML_CMD_MEDIASCANNER="mediascanner";
	/**
	 * Same mimetype text as XML_CMD_MIME_TYPE.
	 */
	public static final String XML_CMD_MEDIASCANNER_MIMETYPE="mimetype";
	
	
	
	/**
	 * These two action names use underscores between words, while the pixel fields that follow
	 * join them.
	 */
	public static final String XML_CMD_ADJUST_SCREEN_BRIGHTNESS="adjust_screen_brightness";
	public static final String XML_CMD_SET_SCREEN_ALWAYS_LIGHT="set_screen_always_light";

	public static final String XML_CMD_DEVICEINFO_HEIGHTPIXELS="heightpixels";
	public static final String XML_CMD_DEVICEINFO_WIDTHPIXELS="widthpixels";
	
	
	public static final String XML_CMD_PLAYLIST = "playlist";
	public static final String XML_CMD_PLAYLIST_ORDER = "order";

	public static final String XML_CMD_GENRE = "genre";
	public static final String XML_CMD_ARTIST = "artist";
	/**
	 * part is a prefix of parts, so only equals isolates the single form.
	 */
	public static final String XML_CMD_PARTS = "parts";
	public static final String XML_CMD_PART = "part";
	
	
	public static final String XML_CMD_ISEXTSTORAGE = "isextstorage";
	
	/**
	 * daemon is a prefix of daemonroot, and root ends myroot, daemonroot, phoneroot and isroot, so
	 * these need whole-string comparison.
	 */
	public static final String XML_CMD_MY_ROOT = "myroot";
	public static final String XML_CMD_DAEMON = "daemon";
	public static final String XML_CMD_DAEMONROOT = "daemonroot";
	public static final String XML_CMD_PHONE_ROOT = "phoneroot";

 
}
