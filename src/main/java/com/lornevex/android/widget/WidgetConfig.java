/*
 * Reads a plain-text menu definition and spreads its buttons into static lookup tables for a
 * widget's button grid. load reads one line at a time and drops blanks and ';' lines. Each
 * remaining line is split into five columns: position, platform, label, command and flag. Rows
 * marked PC are skipped, and every other row goes to storeItem, which writes the command, label
 * characters and flag value into either the primary [row][column] arrays or the paged
 * [page][row][column] arrays. All state is static and shared, and load only adds to items,
 * itemNames and indexByName without clearing them, so a second load accumulates. modifierFlags is
 * filled lazily on the first getFlagValue call, while iconResources stays empty until initIcons is
 * called.
 */
package com.lornevex.android.widget;

import com.lornevex.android.apps.lifering.LifeRingApplication;
import com.lornevex.android.apps.lifering.R;

import app.group.model.GroupMember;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class WidgetConfig 
{
	/**
	 * Both texts are resolved once, when the class is first initialized, from the application's
	 * string resources, so they follow the locale active at that moment.
	 */
	public static final String titleText = LifeRingApplication.getInstance().getString(R.string.group_message_group);
	public static final String subtitleText =  LifeRingApplication.getInstance().getString(R.string.group_my_groups);
	public static final GroupMember spacePattern = new GroupMember(" ");
	private static ArrayList<ConfigItem> items;
	public static boolean loaded, dirty;
	public static Hashtable<String,Integer> modifierFlags = new Hashtable<String,Integer>();
	public static Set<String> itemNames = new HashSet<String>();
	public static Hashtable<String,Integer> indexByName = new Hashtable<String,Integer>();
	// Primary menu: [row][column]
	public static int[][] flagValues = new int[6][5];
	public static String[][] names = new String[6][5];	
	/**
	 * The innermost length of 10 only applies until storeItem runs: it replaces each slot with the
	 * label's own char array, so slot lengths then match the label lengths.
	 */
	public static char [][][] descriptions =new char[6][5][10];
	
	//pagedFlagValues[pageIndex][row][column]
	public static int[][][] pagedFlagValues = new int[25][6][5];
	public static String[][][] pagedNames = new String[25][6][5];
	public static char[][][][] pagedDescriptions = new char[25][6][5][10];

	/**
	 * reset returns these to -1 and false, except listActive, which it leaves as is.
	 */
	public static int activeIndex = -1;
	public static boolean fireActive = false;
	public static boolean holdActive = false;
	public static boolean cancelActive = false;
	public static boolean listActive = false;
	
	// Mapping of command names to icon resource ids
	public static HashMap<String, Integer> iconResources = new HashMap<String, Integer>();
	
    public static String[] menuCommands = new String[] {
    	"SETUP",
    	"WBOARD",
    	"VOICE",
    	"FTEXT_MENU",
    	"REPORT",
    	"PLACES",
    	"COMMAND_REQUEST",
    	"MARKER",
    	"GROUP"
    };
    
    public static String[] mapCommands = new String[] {
    	"MAPS"
    };
    
    public static String[] commandRequests = new String[] {
    	"COMMAND_REQUEST"
    };
    
    public static String firesCommand = "FIRES";
    public static String fireCommand = "FIRE";
    public static String holdFireCommand = "HOLDFIRE";
    public static String checkFiresCommand = "CHECK FIRES";
    public static String commandList = "COMMAND_LIST";
    public static String listCommand = "LIST";
    public static String cancelCommand = "CANCEL";
    public static String cancelLabel = "CANCEL";
    /**
     * Each of these arrays holds a label, a command and the string "false", in that order.
     */
    public static String[] fireItem = new String[] { fireCommand, firesCommand, Boolean.FALSE.toString() };
    public static String[] checkFiresItem = new String[] { checkFiresCommand, holdFireCommand, Boolean.FALSE.toString() };
    public static String[] listItem = new String[] {listCommand, commandList, Boolean.FALSE.toString() };
    public static String[] cancelItem = new String[] { cancelLabel, cancelCommand, Boolean.FALSE.toString() };
    
    public static int baseLevel = 1;
	
	public static class ConfigItem
	{

		@Override
		public String toString()
		{
			return "{Item: " + label + " " + command + " " + flagName + "}"; 
		}
		
		public ItemPosition position;
		public Platform platform;
		public String label;
		public String command;
		public String flagName;
		public ItemGroup group;
		ConfigItem parent;
	}
	
	public static class ItemPosition
	{
		public int page;
		public int row;
		public int column;
	}
	
	public enum Platform
	{
		PC, MOBILE, BOTH;
		
		/**
		 * Only "PPC" maps to MOBILE; "BOTH" or any unrecognised text falls through to BOTH, and a
		 * null argument throws NullPointerException.
		 */
		public static Platform parsePlatform(String s)
		{
			if (s.equals("PC")) return PC;
			if (s.equals("PPC")) return MOBILE;
			return BOTH;
		}
	}
	
	public enum ButtonType
	{
		PUSH, TOGGLE, PARENT, IGNORE;
		
		static ButtonType parseType(String s)
		{
			if (s.equals("SECONDARY")) return PARENT;
			if (s.equals("TOGGLE")) return PUSH;
			if (s.equals("STATE")) return TOGGLE;
			return IGNORE;
		}
	}
	
	public enum ItemGroup
	{
		PRIMARY, SECONDARY;
		
		/**
		 * Only the exact value -1, which parsePosition produces for "-", counts as PRIMARY; every
		 * other page number is SECONDARY.
		 */
		static ItemGroup fromIndex(int page)
		{
			if (page == -1) return PRIMARY;
			return SECONDARY;
		}		
	}
	
	private WidgetConfig() {} 
	
	/**
	 * Scans every key for an exact match instead of using a direct lookup, and returns -1 for
	 * unknown or null names. For example, "HOLD" gives (1<<18)|(1<<16) = 327680, and "SECONDARY"
	 * gives 16384.
	 */
	public static int getFlagValue(String flag)
	{
		// The field starts as an empty table, so the first call always runs initFlags; after that
		// the table is never empty and is not refilled.
		if((modifierFlags==null)||(modifierFlags.size()<1))
		{
			modifierFlags = new Hashtable<String,Integer>();
			initFlags();
		}
		Enumeration<String> e = modifierFlags.keys();
		while (e.hasMoreElements()) {
		    String alias = e.nextElement();
			if (alias.equals(flag)) return modifierFlags.get(flag);
		}
		return -1;
	}
	/**
	 * The parsed data lands in the static fields. The returned instance carries no state of its
	 * own.
	 */
	public static WidgetConfig load(InputStream inputStream) throws IOException
	{
		WidgetConfig ret = new WidgetConfig();
		try
		{
			// No charset is given, so the platform default decoding applies to the file.
			InputStreamReader input = new InputStreamReader(inputStream);
			BufferedReader reader = new BufferedReader(input);
			try
			{
				String line;
				ArrayList<ConfigItem> toplevelItems = new ArrayList<ConfigItem>();
				ArrayList<ConfigItem> secondaryItems = new ArrayList<ConfigItem>();
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();

					// Trimming first means an indented ';' line is still treated as a comment.
					if (line.length() == 0 || line.startsWith(";")) continue;
					// tabs --> spaces
					line = line.replaceAll("\\t+", " ");
					// multispaces --> single space
					line = line.replaceAll(" +", " ");
					String[] split = splitColumns(line);
					// One malformed line aborts the whole load, but items stored from earlier
					// lines stay in the static tables.
					if (split.length != 5) 
						throw new IllegalArgumentException("InputStream points to a file containing the wrong number of columns.");
					ConfigItem item = new ConfigItem();					
					item.position = parsePosition(split[0]);
					item.platform = Platform.parsePlatform(split[1]);
					//platform check
					if(item.platform.name().equals("PC"))
					{
						continue;
					}
					
					// splitColumns keeps the quote characters inside the token; they are removed
					// here so that '"Fire mission"' is stored as 'Fire mission'.
					item.label = split[2].replaceAll("\"", "");					
					item.command = split[3];

					itemNames.add(item.command);					
					
					if(item.command!=null)
					{
						if(item.command.trim().equals("TRACK_ID".trim()))
						{
							//special case for the track id button
							TrackInfo.hasTrackIdCommand = true;
						}
					}
					
					item.flagName = split[4];
					
					// The group comes from the page alone: '-,2,3' gives page -1 and PRIMARY,
					// while '4,2,3' gives SECONDARY.
					item.group = ItemGroup.fromIndex(item.position.page);
					ButtonType.parseType(item.flagName);
					// storeItem runs before the item joins the list, so a bad position throws
					// before the list entry is added.
					storeItem(item);					
					getItems().add(item);
															
					// remember the page of the button at row 0, column 4 of a secondary page
					int pageIndex = item.position.page;
					// Only the first page whose row 0, column 4 holds a given command is kept. If
					// 'GROUP' sits there on pages 3 and 7, indexByName maps it to 3.
					if (pageIndex >= 0 && item.position.row == 0 && item.position.column == 4 && !indexByName.containsKey(item.command))
					{
						indexByName.put(item.command, pageIndex);
					}
				}
				for (ConfigItem item : toplevelItems)
				{
					for (ConfigItem sub : secondaryItems)
					{
						if (sub.command != null && sub.command.equals(item.command))
						{
							sub.parent = item;
							
							break;
						}
					}
				}
			}
			finally
			{
				// Closing the reader also closes the wrapped InputStreamReader and stream. The
				// outer finally still closes the stream if the readers were never built.
				reader.close();
			}
		}
		finally
		{
			inputStream.close();
		}
		return ret;
	}
	
	public static void reset() 
	{
		fireActive = false;
		holdActive = false;
		cancelActive = false;
		activeIndex = -1;
	}	
	
	/**
	 * A negative page selects the primary two-dimensional arrays, and any other page selects the
	 * paged arrays. A later item at the same cell overwrites the earlier one's command, label and
	 * flag.
	 */
	private static void storeItem(ConfigItem item)
	{
		String command = item.command;
		// An unknown flag name is stored as -1.
		int flagValue = getFlagValue(item.flagName);
		if (item.position.page < 0)
		{
			flagValues[item.position.row][item.position.column] = flagValue;
			names[item.position.row][item.position.column] = command;
			descriptions[item.position.row][item.position.column]=item.label.toCharArray();			
		} 
		else
		{
			pagedFlagValues[item.position.page][item.position.row][item.position.column] = flagValue;
			pagedNames[item.position.page][item.position.row][item.position.column] = command;
			pagedDescriptions [item.position.page][item.position.row][item.position.column] = item.label.toCharArray();
		} 

	}
	
	/**
	 * Created on first access, so callers always get the same non-null shared list.
	 */
	public static ArrayList<ConfigItem> getItems()
	{
		if (items == null) items = new ArrayList<ConfigItem>();
		return items;
	}
	
	public static boolean isMapCommand(String command)
	{
		for (String mc : mapCommands)
			if (mc.equals(command))
				return true;
		return false;
	}
	
	/**
	 * Builds a new list on each call, keeping the load order of the items that are in the PRIMARY
	 * group.
	 */
	public static ArrayList<ConfigItem> getPrimaryItems()
	{
		ArrayList<ConfigItem> ret = new ArrayList<ConfigItem>();
		for (ConfigItem item : getItems())
			if (item.group == ItemGroup.PRIMARY)
				ret.add(item);
		return ret;
	}

	public static boolean isMenuCommand(String command)
	{
		for (String mc : menuCommands)
			if (mc.equals(command))
				return true;
		return false;
	}
	
	/**
	 * Keys are command names, or the localized subtitle text. A repeated key keeps its last value,
	 * so TRACK_VAMP ends with the tracking icon, not the pause icon set earlier.
	 */
	public static void initIcons()
	{
		iconResources.put("MSG_CHAT",R.drawable.ic_message_white_24dp);
		iconResources.put("VOICE",R.drawable.ic_wifi_tethering_white_24);
		iconResources.put("CALL",R.drawable.ic_call_white_24);
		iconResources.put("MUMBLE_CALL",R.drawable.ic_call_white_24);
		iconResources.put("PTT",R.drawable.ic_voice_mic_white_24);
		iconResources.put("PTT_ICON",R.drawable.ic_voice_mic_red_24);
		iconResources.put("MSG_WBCLR",R.drawable.ic_photo_white_24dp);
		iconResources.put("MSG_WBSAV",R.drawable.ic_photo_save_white_24_24dp);
		iconResources.put("MSG_WBORD",R.drawable.ic_photo_order_white_24dp);
		iconResources.put("WBOARD",R.drawable.ic_whiteboard_white_24dp);
		iconResources.put("ZOOM_OUT",R.drawable.ic_zoom_out_white_24dp);
		iconResources.put("ZOOM_IN",R.drawable.ic_zoom_in_white_24dp);
		iconResources.put("BLANK",R.drawable.cmenu_blank);
		
		iconResources.put("TRACK_TAMP", R.drawable.ic_track_white_24dp);	
		iconResources.put("MSG_FREETEXT", R.drawable.ic_text_white_24dp);
		iconResources.put("TRACK_AAMP", R.drawable.ic_pause_white_24dp);
		iconResources.put("TRACK_PAMP", R.drawable.ic_pause_white_24dp);
		iconResources.put("TRACK_VAMP", R.drawable.ic_pause_white_24dp);
		iconResources.put("TRACK_FAMP", R.drawable.ic_pause_white_24dp);
		iconResources.put("MSG_PHOTO", R.drawable.ic_photo_camera_white_24dp);
		
		iconResources.put("SETUP",R.drawable.ic_settings_white_24dp);
		iconResources.put("GROUP",R.drawable.ic_group_white_24dp);
		iconResources.put("GROUP_ADHOC",R.drawable.ic_group_white_24dp);
		iconResources.put("GROUP_ADMIN",R.drawable.ic_admin_panel_settings_white_24);
		iconResources.put("GROUP_INVITE",R.drawable.ic_group_white_24dp);
		iconResources.put("GROUP_MY_GROUPS",R.drawable.ic_group_white_24dp);
		iconResources.put("GROUP_MAILBOX",R.drawable.ic_mail_white_24dp);
		iconResources.put("PING",R.drawable.ic_ping_pong_white_24dp);
		
		iconResources.put("LOGS",R.drawable.ic_notes_white_24dp);
		iconResources.put("NETS",R.drawable.ic_nets_white_24);
		iconResources.put("CONTACT",R.drawable.ic_emergency_white_24dp);
		iconResources.put("EMERGENCY",R.drawable.ic_emergency_white_24dp);
		iconResources.put("FTEXT_MENU",R.drawable.ic_quick_contacts_mail_white_24dp);
		iconResources.put("READOUT_SCREEN",R.drawable.ic_readout_white_24dp);
		iconResources.put("MAPS",R.drawable.ic_map_white_24dp);
		iconResources.put("GPS_PLAYBACK",R.drawable.ic_map_white_24dp);

		iconResources.put("MSG_WBLOAD",R.drawable.ic_photo_load_white_24dp);
		iconResources.put("MSGLIST",R.drawable.ic_photo_load_white_24dp);
				
		iconResources.put("TRACK_VAMP",R.drawable.ic_tracking_white_24dp);
		iconResources.put("TLEVEL",R.drawable.ic_tracking_level_white_24dp);
		iconResources.put("UTRK",R.drawable.ic_upload_white_24dp);
		iconResources.put("DROPTRK",R.drawable.ic_delete_white_24dp);	
		iconResources.put("TRACK_CAMERA",R.drawable.ic_tracking_camera_white_24dp);
		iconResources.put("HISTORY",R.drawable.ic_history_white_24dp);
		iconResources.put("HIST_SELECT",R.drawable.ic_history_select_white_24dp);

		iconResources.put("SITE_AMP",R.drawable.ic_line_weight_white_24dp);
		iconResources.put("INFO_MONITOR",R.drawable.ic_line_weight_white_24dp);
				
		iconResources.put("HOME",R.drawable.ic_home_white_24dp);
		iconResources.put("TRACK_NAVIGATE",R.drawable.ic_my_location_white_24dp);
		iconResources.put("ADDRESS_LOOKUP",R.drawable.ic_add_location_white_24dp);
		iconResources.put("PLACES",R.drawable.ic_location_white_24dp);	
		
		iconResources.put("TOGGLE_INAV",R.drawable.ic_line_weight_c_white_24);	
		iconResources.put("COMMAND_REQUEST",R.drawable.ic_bored_white_24dp);	
				
		iconResources.put(firesCommand,R.drawable.ic_fires_white_24);	
		iconResources.put(holdFireCommand,R.drawable.ic_fire_white_24);
		iconResources.put(commandList,R.drawable.ic_line_weight_white_24dp);	
		iconResources.put(cancelCommand,R.drawable.ic_delete_white_24dp);	
		
		iconResources.put("MARKER",R.drawable.ic_marker_white_24dp);			
		
		iconResources.put("DB_LIST",R.drawable.ic_list_white_24dp);
		iconResources.put("DB_QUERY",R.drawable.ic_question_answer_white_24);
		iconResources.put("DB_REPORT",R.drawable.ic_assignment_white_24dp);
		iconResources.put("DB_FIXEDPT",R.drawable.ic_fixed_point_white_24);
		iconResources.put("DB_NAME",R.drawable.ic_dl_white_24dp);
		iconResources.put("DL_NAME",R.drawable.ic_dl_white_24dp);
		iconResources.put("DB_UTRK",R.drawable.ic_file_upload_white_24dp);
		iconResources.put("DB_DELETE",R.drawable.ic_delete_white_24dp);
		iconResources.put("DB_TAMP",R.drawable.ic_track_white_24dp);	
		iconResources.put("DB_AAMP",R.drawable.ic_access_time_white_24dp);
		iconResources.put("DB_MIC_AMP",R.drawable.ic_ck_voice_cmd_white_24);	
		iconResources.put("DB_PAMP",R.drawable.ic_pause_white_24dp);	
		iconResources.put("DB_VAMP",R.drawable.ic_videocam_white_24dp);
		iconResources.put("DB_FAMP",R.drawable.ic_forum_chat_white_24dp);
		
		// Because this key is a localized string, which entry it matches depends on the language
		// in use when the class was initialized.
		iconResources.put(subtitleText,R.drawable.ic_people_white_24dp);
		iconResources.put("SIZE",R.drawable.ic_people_white_24dp);
		iconResources.put("BUTTON_SIZE",R.drawable.ic_people_white_24dp);
		
		iconResources.put("DB_STATUS",R.drawable.ic_draft_white_24dp);
		iconResources.put("CSIGN",R.drawable.ic_draft_white_24dp);
		iconResources.put("MIC",R.drawable.ic_bored_white_24dp);	
	
		iconResources.put("POINTER_REMOVE",R.drawable.ic_delete_white_24dp);
		iconResources.put("DIRECT_VIDEO",R.drawable.ic_tracking_white_24dp);	
		iconResources.put("BARCODE",R.drawable.ic_tracking_white_24dp);	
		
		iconResources.put("SHARE_MSG",R.drawable.ic_quick_contacts_mail_white_24dp);
		iconResources.put("SHARE_CHAT",R.drawable.ic_message_white_24dp);
	}
	
	// Splits on whitespace, except inside double quotes
	public static String[] splitColumns(String str) {
		// Each quote character flips the quoted state and is itself added to the current token. An
		// unbalanced quote makes the rest of the line one token. For example, '-,0,1 BOTH "Fire
		// mission" FIRE FALSE' yields five tokens.
		boolean isQuoted = false;
		List<String> subStrings = new ArrayList<String>();
		int length = str.length();
		String subString = null;
		for (int i = 0; i < length; i++) {
			char c = str.charAt(i);
			if (c == '\"') isQuoted = !isQuoted;
			if (Character.isWhitespace(c) && !isQuoted) {
				if (subString != null) {
					subStrings.add(subString);
					subString = null;
				}
			} else {
				// The token is started lazily so that runs of whitespace produce no empty tokens.
				if (subString == null) subString = "";
				subString += c;
			}
		}
		// The last token has no trailing whitespace to end it, so it is added after the loop.
		if (subString != null) subStrings.add(subString);
		return subStrings.toArray(new String[subStrings.size()]);
	}
	
	/**
	 * Expects 'page,row,column', with '-' standing for the primary page. Fewer than three parts
	 * throws ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
	 */
	public static ItemPosition parsePosition(String position)
	{
		String[] split = position.split(",");
		ItemPosition ret = new ItemPosition();
		ret.page = split[0].equals("-") ? -1 : Integer.valueOf(split[0]);	
		ret.row = Integer.valueOf(split[1]);	
		ret.column = Integer.valueOf(split[2]);
		return ret;
	}
	
	/**
	 * The three single-bit values can be combined without overlap, while HOLD sets two bits of its
	 * own and FALSE sets none.
	 */
	private static void initFlags()
	{
		 modifierFlags.put("SECONDARY", 1<<14);
		 modifierFlags.put("STATE", 1<<13);
		 modifierFlags.put("TOGGLE", 1<<12);
		 modifierFlags.put("FALSE", 0);
		 modifierFlags.put("HOLD", (1<<18) | (1<<16));
	 }
}
