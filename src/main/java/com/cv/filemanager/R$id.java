/*
 * Holds a table of named int constants for the com.cv.filemanager package and does nothing else:
 * no method runs, no object is created, and nothing changes after compile time. Other code reads a
 * value by its qualified name, for example R$id.toolbar, which yields 2131297080. There are 896
 * values. They start at 2131296256 and rise by exactly one per declaration, and the names are
 * ordered by character code, so a name's position in that order fixes its number. Each field is a
 * compile-time constant, and reading one does not initialize the class, so no call order matters.
 */
package com.cv.filemanager;

/**
 * Marked final so no subclass can add names or shadow these ones. Together with the private
 * constructor below, this leaves the type usable only as a namespace for static fields. Every
 * field is public, so any class in any package can read it. Every field is also final, so a write
 * such as R$id.ALT = 1 is rejected at compile time rather than changing the shared value.
 */
public final class R$id {
    /**
     * Declaring this constructor removes the public no-argument constructor Java would otherwise
     * add, so new R$id() fails to compile outside this class. Nothing inside the class calls it,
     * so no R$id object arises through ordinary calls.
     */
    private R$id() {
    }

    /**
     * First and smallest value. In hexadecimal 2131296256 is 0x7F090000, and every later constant
     * adds one to the one before it. So the constant at zero-based position k holds 2131296256 +
     * k: TOP_START, at k = 10, is 2131296266. Because every step is one, no two names share a
     * value, so any mix of these names can serve together as case labels in one switch without a
     * duplicate-label error.
     */
    public static final int ALT = 2131296256;
    /**
     * Like every field here, this is a constant variable, so javac copies 2131296257 into each
     * class that reads BOTTOM_END instead of loading the field at run time. If the number here
     * changes, classes compiled against the old value keep 2131296257 until they are recompiled.
     * Until then the two sides disagree about which id this name means.
     */
    public static final int BOTTOM_END = 2131296257;
    public static final int BOTTOM_START = 2131296258;
    public static final int CTRL = 2131296259;
    public static final int FUNCTION = 2131296260;
    public static final int META = 2131296261;
    /**
     * The mixed-case name sorts among the all-capital names because only its first differing
     * character counts. 'P' (code 80) falls after the 'M' of META (77) and before the 'S' of SHIFT
     * (83). Its lowercase letters never come into the comparison, and it gets 2131296262, between
     * META's 2131296261 and SHIFT's 2131296263.
     */
    public static final int PhotoPager_Layout = 2131296262;
    public static final int SHIFT = 2131296263;
    public static final int SYM = 2131296264;
    public static final int TOP_END = 2131296265;
    public static final int TOP_START = 2131296266;
    /**
     * The first name that starts with a lowercase letter, at k = 11, with value 2131296267. Every
     * capitalised name sorts ahead of it because 'A' to 'Z' have codes 65 to 90 and 'a' to 'z'
     * have 97 to 122. That is why ALT through TOP_START hold the eleven lowest values.
     */
    public static final int a000 = 2131296267;
    public static final int a001 = 2131296268;
    public static final int a002 = 2131296269;
    public static final int a003 = 2131296270;
    public static final int a004 = 2131296271;
    public static final int a005 = 2131296272;
    public static final int a006 = 2131296273;
    public static final int a007 = 2131296274;
    public static final int a008 = 2131296275;
    /**
     * The numeric suffix does not predict the value. a008 is 2131296275 and a010 takes the very
     * next number, 2131296276, so arithmetic on a suffix such as "a0" + n cannot derive the
     * matching constant. Code that needs one of these must name it directly.
     */
    public static final int a010 = 2131296276;
    public static final int a013 = 2131296277;
    /**
     * Follows a013 (2131296277) with 2131296278, because the second character 'b' (98) is above
     * every digit (48 to 57). So all the aNNN names come before it regardless of their digits.
     */
    public static final int about = 2131296278;
    public static final int accessibility_action_clickable_span = 2131296279;
    /**
     * These indexed names follow string order, not numeric order. _0 is 2131296280 and _1 is
     * 2131296281, but the next value, 2131296282, belongs to _10, because "_1" is a prefix of
     * "_10" and a prefix sorts first. To map an index n to its constant, the mapping has to be
     * written out name by name, since 2131296280 + n gives the right answer only for n = 0 and n =
     * 1.
     */
    public static final int accessibility_custom_action_0 = 2131296280;
    public static final int accessibility_custom_action_1 = 2131296281;
    public static final int accessibility_custom_action_10 = 2131296282;
    public static final int accessibility_custom_action_11 = 2131296283;
    public static final int accessibility_custom_action_12 = 2131296284;
    public static final int accessibility_custom_action_13 = 2131296285;
    public static final int accessibility_custom_action_14 = 2131296286;
    public static final int accessibility_custom_action_15 = 2131296287;
    public static final int accessibility_custom_action_16 = 2131296288;
    public static final int accessibility_custom_action_17 = 2131296289;
    public static final int accessibility_custom_action_18 = 2131296290;
    public static final int accessibility_custom_action_19 = 2131296291;
    /**
     * _2 lands at 2131296292, after _19 (2131296291). Comparing "_19" with "_2" stops at the first
     * digit, and '1' is below '2'. As a worked case, _20 is therefore 2131296293, not 2131296300.
     */
    public static final int accessibility_custom_action_2 = 2131296292;
    public static final int accessibility_custom_action_20 = 2131296293;
    public static final int accessibility_custom_action_21 = 2131296294;
    public static final int accessibility_custom_action_22 = 2131296295;
    public static final int accessibility_custom_action_23 = 2131296296;
    public static final int accessibility_custom_action_24 = 2131296297;
    public static final int accessibility_custom_action_25 = 2131296298;
    public static final int accessibility_custom_action_26 = 2131296299;
    public static final int accessibility_custom_action_27 = 2131296300;
    public static final int accessibility_custom_action_28 = 2131296301;
    public static final int accessibility_custom_action_29 = 2131296302;
    public static final int accessibility_custom_action_3 = 2131296303;
    public static final int accessibility_custom_action_30 = 2131296304;
    public static final int accessibility_custom_action_31 = 2131296305;
    /**
     * _4 is 2131296306, directly after _31 (2131296305), because '3' sorts before '4' whatever
     * follows. The run finishes with _9 at 2131296311, which is the highest value in this group
     * even though _31 is the highest index.
     */
    public static final int accessibility_custom_action_4 = 2131296306;
    public static final int accessibility_custom_action_5 = 2131296307;
    public static final int accessibility_custom_action_6 = 2131296308;
    public static final int accessibility_custom_action_7 = 2131296309;
    public static final int accessibility_custom_action_8 = 2131296310;
    public static final int accessibility_custom_action_9 = 2131296311;
    public static final int achievement_body = 2131296312;
    public static final int achievement_icon = 2131296313;
    public static final int achievement_subtitle = 2131296314;
    public static final int achievement_title = 2131296315;
    /**
     * action0 (2131296316) precedes action_bar (2131296317) because the digit '0' (48) is below
     * the underscore (95). Any name that continues a shared stem with a digit or a capital letter
     * therefore sorts ahead of the same stem continued with an underscore.
     */
    public static final int action0 = 2131296316;
    public static final int action_bar = 2131296317;
    public static final int action_bar_activity_content = 2131296318;
    public static final int action_bar_container = 2131296319;
    public static final int action_bar_root = 2131296320;
    public static final int action_bar_spinner = 2131296321;
    public static final int action_bar_subtitle = 2131296322;
    public static final int action_bar_title = 2131296323;
    public static final int action_bar_toolbar = 2131296324;
    public static final int action_container = 2131296325;
    public static final int action_context_bar = 2131296326;
    public static final int action_delete = 2131296327;
    public static final int action_divider = 2131296328;
    public static final int action_empty_btn = 2131296329;
    public static final int action_image = 2131296330;
    public static final int action_menu_divider = 2131296331;
    public static final int action_menu_presenter = 2131296332;
    public static final int action_mode_bar = 2131296333;
    public static final int action_mode_bar_stub = 2131296334;
    public static final int action_mode_close_button = 2131296335;
    public static final int action_open_with = 2131296336;
    public static final int action_rotate = 2131296337;
    public static final int action_share = 2131296338;
    public static final int action_text = 2131296339;
    public static final int action_up_btn = 2131296340;
    public static final int action_use_as = 2131296341;
    public static final int action_voice_btn = 2131296342;
    public static final int actions = 2131296343;
    public static final int activity_chooser_view_content = 2131296344;
    public static final int activity_contact_zendesk_root = 2131296345;
    public static final int activity_main_swipe_refresh_layout = 2131296346;
    public static final int activity_mock = 2131296347;
    public static final int activity_network_no_connectivity = 2131296348;
    public static final int activity_request_fragment = 2131296349;
    public static final int activity_request_list_add_icon = 2131296350;
    public static final int activity_request_view_root = 2131296351;
    public static final int ad_view_wrapper = 2131296352;
    public static final int add = 2131296353;
    public static final int add_cloud_btn = 2131296354;
    public static final int adjust_height = 2131296355;
    public static final int adjust_width = 2131296356;
    public static final int alertTitle = 2131296357;
    public static final int all = 2131296358;
    public static final int always = 2131296359;
    public static final int anonymous = 2131296360;
    public static final int apk = 2131296361;
    public static final int apk_icon = 2131296362;
    /**
     * appX takes 2131296363, one before app_bar_layout at 2131296364. 'X' (88) is below '_' (95),
     * so the capital letter wins at the first position where the two names differ.
     */
    public static final int appX = 2131296363;
    public static final int app_bar_layout = 2131296364;
    public static final int app_data = 2131296365;
    public static final int article_attachment_row_filename_text = 2131296366;
    public static final int article_attachment_row_filesize_text = 2131296367;
    public static final int article_title = 2131296368;
    public static final int article_voting_container = 2131296369;
    public static final int async = 2131296370;
    public static final int attachment_delete = 2131296371;
    public static final int attachment_image = 2131296372;
    public static final int attachment_inline_container = 2131296373;
    public static final int attachment_inline_image = 2131296374;
    public static final int attachment_inline_progressbar = 2131296375;
    public static final int attachment_progress = 2131296376;
    public static final int audio = 2131296377;
    public static final int auto = 2131296378;
    public static final int backup = 2131296379;
    public static final int bbar = 2131296380;
    public static final int beginning = 2131296381;
    public static final int belvedere_dialog_listview = 2131296382;
    public static final int belvedere_dialog_row_image = 2131296383;
    public static final int belvedere_dialog_row_text = 2131296384;
    public static final int bg_image = 2131296385;
    public static final int blocking = 2131296386;
    public static final int body = 2131296387;
    public static final int book = 2131296388;
    public static final int bookmarkrow = 2131296389;
    public static final int bottom = 2131296390;
    public static final int box_account_description = 2131296391;
    public static final int box_account_initials = 2131296392;
    public static final int box_account_title = 2131296393;
    public static final int box_avatar_image = 2131296394;
    public static final int box_avatar_initials = 2131296395;
    public static final int boxsdk_accounts_list = 2131296396;
    public static final int buttonPanel = 2131296397;
    public static final int button_layout = 2131296398;
    public static final int buttons = 2131296399;
    public static final int buy_now = 2131296400;
    public static final int by_common = 2131296401;
    public static final int by_common_header = 2131296402;
    public static final int by_org = 2131296403;
    public static final int by_org_header = 2131296404;
    public static final int by_org_unit = 2131296405;
    public static final int by_org_unit_header = 2131296406;
    public static final int cancel_action = 2131296407;
    public static final int cancel_button = 2131296408;
    public static final int card_view = 2131296409;
    public static final int category_title = 2131296410;
    public static final int center = 2131296411;
    public static final int center_horizontal = 2131296412;
    public static final int center_vertical = 2131296413;
    public static final int cexegroup = 2131296414;
    public static final int cexeother = 2131296415;
    public static final int cexeown = 2131296416;
    public static final int chart1 = 2131296417;
    /**
     * checkBox and checkBox2 hold 2131296418 and 2131296419. Java identifiers are case-sensitive,
     * so checkBox and the lowercase checkbox below are separate constants, four apart. The capital
     * 'B' (66) sorts before the underscores of check_icon_grid and check_icon_list, and the
     * lowercase 'b' (98) sorts after them. Using one name where the other was meant yields a
     * different id.
     */
    public static final int checkBox = 2131296418;
    public static final int checkBox2 = 2131296419;
    public static final int check_icon_grid = 2131296420;
    public static final int check_icon_list = 2131296421;
    /**
     * checkbox is 2131296422, after check_icon_list (2131296421), since '_' (95) is below 'b'
     * (98). It differs from checkBox (2131296418) only by letter case.
     */
    public static final int checkbox = 2131296422;
    public static final int checked = 2131296423;
    public static final int chip = 2131296424;
    public static final int chip_group = 2131296425;
    public static final int choose_ftp_port = 2131296426;
    public static final int chronometer = 2131296427;
    public static final int circle = 2131296428;
    public static final int circle_color_view = 2131296429;
    public static final int circles = 2131296430;
    public static final int circular = 2131296431;
    public static final int clear_text = 2131296432;
    public static final int clip_horizontal = 2131296433;
    public static final int clip_vertical = 2131296434;
    public static final int close = 2131296435;
    public static final int close_card = 2131296436;
    public static final int cloud_logo = 2131296437;
    public static final int collapseActionView = 2131296438;
    public static final int color = 2131296439;
    public static final int color_indicator = 2131296440;
    public static final int colorful_color_picker_recycler = 2131296441;
    public static final int colorful_color_picker_toolbar = 2131296442;
    /**
     * compres (2131296443), compress (2131296444) and compressed (2131296445) are three distinct
     * constants. Each name is a prefix of the next, so they sort in length order. A typo that
     * drops or adds a final letter still compiles but resolves to a neighbouring value.
     */
    public static final int compres = 2131296443;
    public static final int compress = 2131296444;
    public static final int compressed = 2131296445;
    public static final int confirm_button = 2131296446;
    public static final int conn_available = 2131296447;
    public static final int connectionET = 2131296448;
    public static final int connectionTIL = 2131296449;
    public static final int contact_fragment_attachments = 2131296450;
    public static final int contact_fragment_container = 2131296451;
    public static final int contact_fragment_description = 2131296452;
    public static final int contact_fragment_email = 2131296453;
    public static final int contact_fragment_progress = 2131296454;
    public static final int contact_us_button = 2131296455;
    public static final int container = 2131296456;
    public static final int contains = 2131296457;
    public static final int content = 2131296458;
    public static final int contentPanel = 2131296459;
    public static final int content_frame = 2131296460;
    public static final int content_frames = 2131296461;
    public static final int content_layout = 2131296462;
    public static final int coordinator = 2131296463;
    public static final int cpy = 2131296464;
    public static final int creadgroup = 2131296465;
    public static final int creadother = 2131296466;
    public static final int creadown = 2131296467;
    public static final int create_shortcut = 2131296468;
    public static final int custom = 2131296469;
    public static final int customPanel = 2131296470;
    public static final int cut = 2131296471;
    public static final int cwritegroup = 2131296472;
    public static final int cwriteother = 2131296473;
    public static final int cwriteown = 2131296474;
    public static final int dark = 2131296475;
    public static final int date = 2131296476;
    public static final int date_picker_actions = 2131296477;
    public static final int decor_content_parent = 2131296478;
    /**
     * deepSearch (2131296479) and deep_search (2131296480) are separate constants one apart. 'S'
     * (83) sorts before '_' (95). Both spellings compile, so only the value shows which one a
     * caller holds.
     */
    public static final int deepSearch = 2131296479;
    public static final int deep_search = 2131296480;
    public static final int default_activity_button = 2131296481;
    public static final int delete = 2131296482;
    public static final int delete_button = 2131296483;
    public static final int design_bottom_sheet = 2131296484;
    public static final int design_menu_item_action_area = 2131296485;
    public static final int design_menu_item_action_area_stub = 2131296486;
    public static final int design_menu_item_text = 2131296487;
    public static final int design_navigation_view = 2131296488;
    public static final int details = 2131296489;
    public static final int devider_layout = 2131296490;
    public static final int dialog_button = 2131296491;
    public static final int dirprops = 2131296492;
    public static final int disableHome = 2131296493;
    public static final int divider = 2131296494;
    public static final int document = 2131296495;
    public static final int domainET = 2131296496;
    public static final int domainTIL = 2131296497;
    public static final int done = 2131296498;
    public static final int doubleRipple = 2131296499;
    public static final int down = 2131296500;
    public static final int downvote_button = 2131296501;
    public static final int downvote_button_frame = 2131296502;
    public static final int drawer_icon = 2131296503;
    public static final int dropdown_menu = 2131296504;
    public static final int dynamic = 2131296505;
    public static final int editTextInput = 2131296506;
    public static final int edit_query = 2131296507;
    public static final int edit_smb_connection = 2131296508;
    public static final int edit_text = 2131296509;
    public static final int editscroll = 2131296510;
    public static final int email_text = 2131296511;
    /**
     * At k = 256 the value is 2131296512, which is 0x7F090100 in hexadecimal. The low byte rolls
     * over from 0xFF to 0x00 here with no gap and no skipped number, so the plus-one rule holds
     * across byte boundaries.
     */
    public static final int empty_image_view = 2131296512;
    public static final int empty_view = 2131296513;
    public static final int end = 2131296514;
    public static final int end_padder = 2131296515;
    public static final int enterAlways = 2131296516;
    public static final int enterAlwaysCollapsed = 2131296517;
    public static final int exit = 2131296518;
    public static final int exitUntilCollapsed = 2131296519;
    public static final int exit_button = 2131296520;
    public static final int expand_activities_button = 2131296521;
    public static final int expanded_menu = 2131296522;
    public static final int expires_on = 2131296523;
    public static final int expires_on_header = 2131296524;
    public static final int ext = 2131296525;
    public static final int extr = 2131296526;
    public static final int extract = 2131296527;
    public static final int extract_to = 2131296528;
    public static final int fab_create = 2131296529;
    public static final int fab_label = 2131296530;
    public static final int fab_menu = 2131296531;
    public static final int fab_search = 2131296532;
    public static final int fade = 2131296533;
    public static final int fakeShadow = 2131296534;
    public static final int fastadapter_item = 2131296535;
    public static final int fastadapter_item_adapter = 2131296536;
    public static final int fastscroll = 2131296537;
    public static final int fav = 2131296538;
    public static final int ffwd = 2131296539;
    public static final int file = 2131296540;
    public static final int files_button = 2131296541;
    public static final int fill = 2131296542;
    public static final int fill_horizontal = 2131296543;
    public static final int fill_vertical = 2131296544;
    public static final int filled = 2131296545;
    public static final int filter_chip = 2131296546;
    public static final int find = 2131296547;
    public static final int first_card = 2131296548;
    public static final int first_line = 2131296549;
    public static final int first_section = 2131296550;
    public static final int first_window = 2131296551;
    /**
     * firstline (2131296552) is a separate constant from first_line (2131296549). The underscore
     * names first_card, first_line, first_section and first_window sit between them, because '_'
     * (95) is below 'l' (108).
     */
    public static final int firstline = 2131296552;
    public static final int fitToContents = 2131296553;
    public static final int fixed = 2131296554;
    public static final int flAlertBackground = 2131296555;
    public static final int flClickShield = 2131296556;
    public static final int fname = 2131296557;
    public static final int folder = 2131296558;
    public static final int forever = 2131296559;
    public static final int fraction = 2131296560;
    public static final int fragment = 2131296561;
    public static final int fragment_contact_zendesk_attachment = 2131296562;
    public static final int fragment_contact_zendesk_menu_done = 2131296563;
    public static final int fragment_container = 2131296564;
    public static final int fragment_help_menu_contact = 2131296565;
    public static final int fragment_help_menu_search = 2131296566;
    public static final int frameLayoutImageContainer = 2131296567;
    public static final int ftpAddressText = 2131296568;
    public static final int ftp_path = 2131296569;
    public static final int fullpath = 2131296570;
    public static final int fullpath_anim = 2131296571;
    public static final int gallery_details_layout = 2131296572;
    public static final int generic_icon = 2131296573;
    public static final int generictext = 2131296574;
    public static final int ghost_view = 2131296575;
    public static final int ghost_view_holder = 2131296576;
    public static final int go_network_setting_btn = 2131296577;
    public static final int grid = 2131296578;
    public static final int grid2 = 2131296579;
    public static final int grid_image = 2131296580;
    public static final int grid_size = 2131296581;
    public static final int grid_text = 2131296582;
    public static final int group_divider = 2131296583;
    public static final int headertext = 2131296584;
    public static final int heading = 2131296585;
    public static final int help_section_action_button = 2131296586;
    public static final int help_section_loading_progress = 2131296587;
    public static final int hiddenitems = 2131296588;
    public static final int hide = 2131296589;
    public static final int hideable = 2131296590;
    public static final int history = 2131296591;
    public static final int home = 2131296592;
    public static final int homeAsUp = 2131296593;
    public static final int horizontal = 2131296594;
    public static final int host_card = 2131296595;
    public static final int host_name = 2131296596;
    public static final int hotspot_start_stop = 2131296597;
    public static final int icon = 2131296598;
    public static final int icon_frame = 2131296599;
    public static final int icon_frame_parent = 2131296600;
    public static final int icon_group = 2131296601;
    public static final int icon_menu = 2131296602;
    public static final int icon_only = 2131296603;
    public static final int icon_thumb = 2131296604;
    public static final int iconics_tag_id = 2131296605;
    public static final int ifRoom = 2131296606;
    public static final int image = 2131296607;
    public static final int image1 = 2131296608;
    public static final int image2 = 2131296609;
    public static final int image3 = 2131296610;
    public static final int imageView = 2131296611;
    public static final int image_button = 2131296612;
    public static final int images = 2131296613;
    public static final int in_app_pager = 2131296614;
    public static final int info = 2131296615;
    public static final int input_password = 2131296616;
    public static final int input_password_layout = 2131296617;
    public static final int input_zip = 2131296618;
    public static final int input_zip_layout = 2131296619;
    public static final int internal_card = 2131296620;
    public static final int internal_size = 2131296621;
    public static final int internal_total_size = 2131296622;
    public static final int intro = 2131296623;
    public static final int intro_toolbar = 2131296624;
    public static final int invisible = 2131296625;
    public static final int ipET = 2131296626;
    public static final int ipTIL = 2131296627;
    public static final int is_downloaded = 2131296628;
    public static final int issued_by_header = 2131296629;
    public static final int issued_on = 2131296630;
    public static final int issued_on_header = 2131296631;
    public static final int issued_to_header = 2131296632;
    public static final int italic = 2131296633;
    public static final int item_count = 2131296634;
    public static final int item_icon = 2131296635;
    public static final int item_layout = 2131296636;
    public static final int item_touch_helper_previous_elevation = 2131296637;
    public static final int ivIcon = 2131296638;
    public static final int keyboard_button_imageview = 2131296639;
    public static final int keyboard_button_textview = 2131296640;
    public static final int labeled = 2131296641;
    public static final int largeLabel = 2131296642;
    public static final int left = 2131296643;
    public static final int light = 2131296644;
    public static final int lin = 2131296645;
    public static final int line1 = 2131296646;
    public static final int line3 = 2131296647;
    /**
     * listMode (2131296648) and listView (2131296649) come before list_item (2131296650) and
     * list_view (2131296651). The order is 'M' (77), then 'V' (86), then '_' (95). listView and
     * list_view are distinct constants, two apart.
     */
    public static final int listMode = 2131296648;
    public static final int listView = 2131296649;
    public static final int list_item = 2131296650;
    public static final int list_view = 2131296651;
    public static final int llAlertTextContainer = 2131296652;
    public static final int loading_view = 2131296653;
    public static final int login_button = 2131296654;
    public static final int login_card = 2131296655;
    public static final int logout_button = 2131296656;
    public static final int main_activity_banner = 2131296657;
    public static final int main_content = 2131296658;
    public static final int main_title = 2131296659;
    public static final int marquee = 2131296660;
    public static final int masked = 2131296661;
    public static final int material_drawer_account_header = 2131296662;
    public static final int material_drawer_account_header_background = 2131296663;
    public static final int material_drawer_account_header_current = 2131296664;
    public static final int material_drawer_account_header_email = 2131296665;
    public static final int material_drawer_account_header_name = 2131296666;
    public static final int material_drawer_account_header_small_first = 2131296667;
    public static final int material_drawer_account_header_small_second = 2131296668;
    public static final int material_drawer_account_header_small_third = 2131296669;
    public static final int material_drawer_account_header_text_section = 2131296670;
    public static final int material_drawer_account_header_text_switcher = 2131296671;
    public static final int material_drawer_animation = 2131296672;
    public static final int material_drawer_arrow = 2131296673;
    public static final int material_drawer_arrow_container = 2131296674;
    public static final int material_drawer_badge = 2131296675;
    public static final int material_drawer_badge_container = 2131296676;
    public static final int material_drawer_description = 2131296677;
    public static final int material_drawer_divider = 2131296678;
    public static final int material_drawer_email = 2131296679;
    public static final int material_drawer_icon = 2131296680;
    public static final int material_drawer_inner_shadow = 2131296681;
    public static final int material_drawer_item_centered_primary = 2131296682;
    public static final int material_drawer_item_container = 2131296683;
    public static final int material_drawer_item_custom_url_item = 2131296684;
    public static final int material_drawer_item_divider = 2131296685;
    public static final int material_drawer_item_expandable = 2131296686;
    public static final int material_drawer_item_expandable_badge = 2131296687;
    public static final int material_drawer_item_icon_only = 2131296688;
    public static final int material_drawer_item_mini = 2131296689;
    public static final int material_drawer_item_mini_profile = 2131296690;
    public static final int material_drawer_item_overflow_menu = 2131296691;
    public static final int material_drawer_item_primary = 2131296692;
    public static final int material_drawer_item_primary_switch = 2131296693;
    public static final int material_drawer_item_primary_toggle = 2131296694;
    public static final int material_drawer_item_profile = 2131296695;
    public static final int material_drawer_item_profile_setting = 2131296696;
    public static final int material_drawer_item_secondary = 2131296697;
    public static final int material_drawer_item_secondary_switch = 2131296698;
    public static final int material_drawer_item_secondary_toggle = 2131296699;
    public static final int material_drawer_item_section = 2131296700;
    public static final int material_drawer_layout = 2131296701;
    public static final int material_drawer_menu_default_group = 2131296702;
    public static final int material_drawer_name = 2131296703;
    public static final int material_drawer_profileIcon = 2131296704;
    public static final int material_drawer_profile_header = 2131296705;
    public static final int material_drawer_profile_item_divider = 2131296706;
    public static final int material_drawer_recycler_view = 2131296707;
    public static final int material_drawer_slider_layout = 2131296708;
    public static final int material_drawer_sticky_footer = 2131296709;
    public static final int material_drawer_sticky_header = 2131296710;
    public static final int material_drawer_switch = 2131296711;
    public static final int material_drawer_toggle = 2131296712;
    public static final int materialize_root = 2131296713;
    /**
     * md5 is 2131296714, directly before md_buttonDefaultNegative at 2131296715. The digit '5'
     * (53) ranks below the underscore that every other md_ name carries in the same position.
     */
    public static final int md5 = 2131296714;
    public static final int md_buttonDefaultNegative = 2131296715;
    public static final int md_buttonDefaultNeutral = 2131296716;
    public static final int md_buttonDefaultPositive = 2131296717;
    /**
     * Each colour channel appears as a bare name followed by its Label and Value variants, for
     * example md_colorA 2131296718, md_colorALabel 2131296719 and md_colorAValue 2131296720. The
     * bare name is a prefix of the others, so it sorts first, and 'L' (76) is below 'V' (86). The
     * B, G and R triples follow in the same pattern.
     */
    public static final int md_colorA = 2131296718;
    public static final int md_colorALabel = 2131296719;
    public static final int md_colorAValue = 2131296720;
    public static final int md_colorB = 2131296721;
    public static final int md_colorBLabel = 2131296722;
    public static final int md_colorBValue = 2131296723;
    /**
     * md_colorChooserCustomFrame (2131296724) lands between the B triple and md_colorG
     * (2131296725), because 'C' falls between 'B' and 'G'. For the same reason md_colorIndicator
     * (2131296728) sits between the G and R triples, so the channel names are not one unbroken run
     * of twelve.
     */
    public static final int md_colorChooserCustomFrame = 2131296724;
    public static final int md_colorG = 2131296725;
    public static final int md_colorGLabel = 2131296726;
    public static final int md_colorGValue = 2131296727;
    public static final int md_colorIndicator = 2131296728;
    public static final int md_colorR = 2131296729;
    public static final int md_colorRLabel = 2131296730;
    public static final int md_colorRValue = 2131296731;
    public static final int md_content = 2131296732;
    public static final int md_contentListViewFrame = 2131296733;
    public static final int md_contentRecyclerView = 2131296734;
    public static final int md_contentScrollView = 2131296735;
    public static final int md_control = 2131296736;
    public static final int md_customViewFrame = 2131296737;
    public static final int md_grid = 2131296738;
    public static final int md_hexInput = 2131296739;
    public static final int md_icon = 2131296740;
    public static final int md_label = 2131296741;
    public static final int md_minMax = 2131296742;
    public static final int md_promptCheckbox = 2131296743;
    public static final int md_root = 2131296744;
    public static final int md_styled_dialog_custom_view = 2131296745;
    public static final int md_styled_dialog_description = 2131296746;
    public static final int md_styled_dialog_divider = 2131296747;
    public static final int md_styled_dialog_title = 2131296748;
    public static final int md_styled_header = 2131296749;
    public static final int md_styled_header_color = 2131296750;
    public static final int md_styled_header_pic = 2131296751;
    public static final int md_title = 2131296752;
    public static final int md_titleFrame = 2131296753;
    public static final int media_actions = 2131296754;
    public static final int media_player_anchor = 2131296755;
    public static final int media_view = 2131296756;
    public static final int mediacontroller_progress = 2131296757;
    public static final int menu_container = 2131296758;
    public static final int message = 2131296759;
    public static final int middle = 2131296760;
    public static final int mini = 2131296761;
    public static final int month_grid = 2131296762;
    public static final int month_navigation_bar = 2131296763;
    public static final int month_navigation_fragment_toggle = 2131296764;
    public static final int month_navigation_next = 2131296765;
    public static final int month_navigation_previous = 2131296766;
    public static final int month_title = 2131296767;
    public static final int more_options = 2131296768;
    public static final int mtrl_calendar_day_selector_frame = 2131296769;
    public static final int mtrl_calendar_days_of_week = 2131296770;
    public static final int mtrl_calendar_frame = 2131296771;
    public static final int mtrl_calendar_main_pane = 2131296772;
    public static final int mtrl_calendar_months = 2131296773;
    public static final int mtrl_calendar_selection_frame = 2131296774;
    public static final int mtrl_calendar_text_input_frame = 2131296775;
    public static final int mtrl_calendar_year_selector_frame = 2131296776;
    public static final int mtrl_card_checked_layer_id = 2131296777;
    public static final int mtrl_child_content_container = 2131296778;
    public static final int mtrl_internal_children_alpha_tag = 2131296779;
    public static final int mtrl_picker_fullscreen = 2131296780;
    public static final int mtrl_picker_header = 2131296781;
    public static final int mtrl_picker_header_selection_text = 2131296782;
    public static final int mtrl_picker_header_title_and_selection = 2131296783;
    public static final int mtrl_picker_header_toggle = 2131296784;
    public static final int mtrl_picker_text_input_date = 2131296785;
    public static final int mtrl_picker_text_input_range_end = 2131296786;
    public static final int mtrl_picker_text_input_range_start = 2131296787;
    public static final int mtrl_picker_title_text = 2131296788;
    public static final int multi_selection_grid_layout = 2131296789;
    public static final int multi_selection_row_layout = 2131296790;
    public static final int multiply = 2131296791;
    public static final int name = 2131296792;
    public static final int name_dir = 2131296793;
    public static final int name_field = 2131296794;
    public static final int name_text = 2131296795;
    public static final int name_text_layout = 2131296796;
    public static final int native_ad_container = 2131296797;
    public static final int navigation_header_container = 2131296798;
    public static final int network_status = 2131296799;
    public static final int never = 2131296800;
    public static final int next = 2131296801;
    public static final int next_button = 2131296802;
    public static final int nnf_action_createdir = 2131296803;
    public static final int nnf_button_cancel = 2131296804;
    public static final int nnf_button_container = 2131296805;
    public static final int nnf_button_ok = 2131296806;
    public static final int nnf_button_ok_newfile = 2131296807;
    public static final int nnf_buttons_container = 2131296808;
    public static final int nnf_current_dir = 2131296809;
    public static final int nnf_item_container = 2131296810;
    public static final int nnf_newfile_button_container = 2131296811;
    public static final int nnf_picker_toolbar = 2131296812;
    public static final int nnf_text_filename = 2131296813;
    public static final int noScroll = 2131296814;
    public static final int no_button = 2131296815;
    public static final int nofilelayout = 2131296816;
    public static final int none = 2131296817;
    public static final int normal = 2131296818;
    public static final int notification_background = 2131296819;
    public static final int notification_main_column = 2131296820;
    public static final int notification_main_column_container = 2131296821;
    public static final int number_progress_bar = 2131296822;
    public static final int oauth_container = 2131296823;
    public static final int oauthview = 2131296824;
    public static final int off = 2131296825;
    public static final int ok = 2131296826;
    public static final int on = 2131296827;
    public static final int on_internal_storage = 2131296828;
    public static final int only_photos_options = 2131296829;
    public static final int open = 2131296830;
    /**
     * open (2131296830) comes first as the bare prefix, then open_with (2131296831), openmulti
     * (2131296832) and openwith (2131296833), because '_' (95) is below 'm' (109) and 'm' is below
     * 'w' (119). open_with and openwith are different constants, two apart.
     */
    public static final int open_with = 2131296831;
    public static final int openmulti = 2131296832;
    public static final int openwith = 2131296833;
    public static final int outline = 2131296834;
    public static final int packes = 2131296835;
    public static final int padding = 2131296836;
    public static final int pager = 2131296837;
    public static final int parallax = 2131296838;
    public static final int parentPanel = 2131296839;
    public static final int parent_matrix = 2131296840;
    public static final int password = 2131296841;
    public static final int passwordET = 2131296842;
    public static final int password_edit = 2131296843;
    public static final int password_toggle = 2131296844;
    public static final int password_view = 2131296845;
    public static final int paste_option = 2131296846;
    public static final int path = 2131296847;
    public static final int path_bar = 2131296848;
    public static final int path_text_layout = 2131296849;
    /**
     * pathbar (2131296850) is distinct from path_bar (2131296848). path_text_layout takes
     * 2131296849 between them, since every "path_" name outranks every "pathb" or "pathn" name.
     */
    public static final int pathbar = 2131296850;
    public static final int pathname = 2131296851;
    public static final int pause = 2131296852;
    public static final int payment = 2131296853;
    public static final int pbProgress = 2131296854;
    public static final int peekHeight = 2131296855;
    public static final int permis = 2131296856;
    public static final int permtable = 2131296857;
    public static final int photo_size = 2131296858;
    public static final int photos = 2131296859;
    public static final int photos_pager = 2131296860;
    public static final int picture_icon = 2131296861;
    public static final int pin = 2131296862;
    /**
     * The keypad names repeat the string-order pattern. _0 is 2131296863, _1 is 2131296864, and
     * _10 is 2131296865, ahead of _2 (2131296866). Any code that turns a digit into one of these
     * constants by adding it to _0 gets the wrong name for every digit from 2 up.
     */
    public static final int pin_code_button_0 = 2131296863;
    /**
     * _1 is 2131296864, one above _0. It is the last value where adding the digit to _0 still
     * matches the constant.
     */
    public static final int pin_code_button_1 = 2131296864;
    public static final int pin_code_button_10 = 2131296865;
    public static final int pin_code_button_2 = 2131296866;
    public static final int pin_code_button_3 = 2131296867;
    public static final int pin_code_button_4 = 2131296868;
    public static final int pin_code_button_5 = 2131296869;
    public static final int pin_code_button_6 = 2131296870;
    public static final int pin_code_button_7 = 2131296871;
    public static final int pin_code_button_8 = 2131296872;
    public static final int pin_code_button_9 = 2131296873;
    /**
     * pin_code_button_clear is 2131296874, after _9 (2131296873), because 'c' (99) is above every
     * digit. So the eleven indexed buttons occupy the contiguous block 2131296863 to 2131296873.
     */
    public static final int pin_code_button_clear = 2131296874;
    public static final int pin_code_fingerprint_imageview = 2131296875;
    public static final int pin_code_fingerprint_textview = 2131296876;
    public static final int pin_code_first_row = 2131296877;
    public static final int pin_code_forgot_textview = 2131296878;
    public static final int pin_code_fourth_row = 2131296879;
    public static final int pin_code_gray_bar = 2131296880;
    public static final int pin_code_keyboard_button_ripple = 2131296881;
    public static final int pin_code_keyboard_view = 2131296882;
    public static final int pin_code_logo_imageview = 2131296883;
    public static final int pin_code_round = 2131296884;
    public static final int pin_code_round_view = 2131296885;
    public static final int pin_code_second_row = 2131296886;
    public static final int pin_code_step_textview = 2131296887;
    public static final int pin_code_third_row = 2131296888;
    public static final int placeholder = 2131296889;
    public static final int play = 2131296890;
    public static final int port_no = 2131296891;
    public static final int prefsfragment = 2131296892;
    public static final int prev = 2131296893;
    public static final int prev_button = 2131296894;
    public static final int pro = 2131296895;
    public static final int pro_hint_card = 2131296896;
    public static final int progressBar = 2131296897;
    public static final int progressBar_internal = 2131296898;
    public static final int progress_circular = 2131296899;
    public static final int progress_horizontal = 2131296900;
    public static final int progress_text = 2131296901;
    public static final int properties = 2131296902;
    public static final int radio = 2131296903;
    public static final int rectangle = 2131296904;
    /**
     * recyclerView (2131296905), recycler_history_view (2131296906) and recycler_view (2131296907)
     * are three constants. recyclerView and recycler_view differ only by case and an underscore,
     * yet they are two apart because 'V' (86) sorts before '_' (95).
     */
    public static final int recyclerView = 2131296905;
    public static final int recycler_history_view = 2131296906;
    public static final int recycler_view = 2131296907;
    public static final int refresh = 2131296908;
    public static final int rename = 2131296909;
    public static final int request_list_fragment_progress = 2131296910;
    public static final int request_queue = 2131296911;
    public static final int retry_view_button = 2131296912;
    public static final int retry_view_container = 2131296913;
    public static final int retry_view_text = 2131296914;
    public static final int rew = 2131296915;
    public static final int right = 2131296916;
    public static final int right_icon = 2131296917;
    public static final int right_side = 2131296918;
    public static final int rlContainer = 2131296919;
    public static final int rma_dialog_root = 2131296920;
    public static final int rma_dont_ask_again = 2131296921;
    public static final int rma_feedback_button = 2131296922;
    public static final int rma_store_button = 2131296923;
    public static final int root = 2131296924;
    public static final int rotate_layout = 2131296925;
    public static final int round_container = 2131296926;
    public static final int rounded = 2131296927;
    public static final int row_request_container = 2131296928;
    public static final int row_request_date = 2131296929;
    public static final int row_request_description = 2131296930;
    public static final int row_request_unread_indicator = 2131296931;
    public static final int row_text = 2131296932;
    public static final int save = 2131296933;
    public static final int save_non_transition_alpha = 2131296934;
    public static final int save_overlay_view = 2131296935;
    public static final int scale = 2131296936;
    public static final int screen = 2131296937;
    public static final int scroll = 2131296938;
    public static final int scroll1 = 2131296939;
    public static final int scrollIndicatorDown = 2131296940;
    public static final int scrollIndicatorUp = 2131296941;
    public static final int scrollView = 2131296942;
    public static final int scroll_bar = 2131296943;
    public static final int scroll_handle = 2131296944;
    public static final int scrollable = 2131296945;
    public static final int search = 2131296946;
    /**
     * searchTextView is 2131296947, before search_badge (2131296948), since 'T' (84) is below '_'
     * (95). The bare search precedes both with 2131296946 because it is a prefix of each.
     */
    public static final int searchTextView = 2131296947;
    public static final int search_badge = 2131296948;
    public static final int search_bar = 2131296949;
    public static final int search_box = 2131296950;
    public static final int search_button = 2131296951;
    public static final int search_close_btn = 2131296952;
    public static final int search_edit_frame = 2131296953;
    public static final int search_go_btn = 2131296954;
    public static final int search_layout = 2131296955;
    public static final int search_mag_icon = 2131296956;
    public static final int search_plate = 2131296957;
    public static final int search_src_text = 2131296958;
    public static final int search_top_bar = 2131296959;
    public static final int search_view = 2131296960;
    public static final int search_voice_btn = 2131296961;
    /**
     * searchview (2131296962) sorts after the whole search_ block, which ends with
     * search_voice_btn (2131296961), because 'v' (118) is above '_' (95). It is a separate
     * constant from search_view (2131296960).
     */
    public static final int searchview = 2131296962;
    public static final int second = 2131296963;
    /**
     * secondLine (2131296964) precedes second_card (2131296965) and second_line (2131296966), then
     * second_line1 (2131296967) and second_line3 (2131296968). The capital 'L' outranks '_', and
     * each suffixed name follows its own prefix. secondLine and second_line are two apart.
     */
    public static final int secondLine = 2131296964;
    public static final int second_card = 2131296965;
    public static final int second_line = 2131296966;
    public static final int second_line1 = 2131296967;
    public static final int second_line3 = 2131296968;
    public static final int section_group = 2131296969;
    public static final int section_title = 2131296970;
    public static final int seekbar = 2131296971;
    public static final int seekbar_value = 2131296972;
    public static final int select_dialog_listview = 2131296973;
    public static final int selected = 2131296974;
    public static final int set = 2131296975;
    public static final int set_icon = 2131296976;
    public static final int setting_banner = 2131296977;
    public static final int settings = 2131296978;
    public static final int share = 2131296979;
    public static final int shortcut = 2131296980;
    public static final int shortcut_grid = 2131296981;
    public static final int showCustom = 2131296982;
    public static final int showHome = 2131296983;
    public static final int showTitle = 2131296984;
    public static final int shutter = 2131296985;
    public static final int simpleRipple = 2131296986;
    public static final int sizedrawable = 2131296987;
    public static final int skip = 2131296988;
    public static final int skipCollapsed = 2131296989;
    public static final int slide = 2131296990;
    public static final int smallLabel = 2131296991;
    public static final int smb_card = 2131296992;
    public static final int smb_recycle_view = 2131296993;
    public static final int snackbar_action = 2131296994;
    public static final int snackbar_text = 2131296995;
    public static final int snap = 2131296996;
    public static final int snapMargins = 2131296997;
    public static final int sortby = 2131296998;
    public static final int spacer = 2131296999;
    public static final int spinner = 2131297000;
    public static final int split_action_bar = 2131297001;
    public static final int src_atop = 2131297002;
    public static final int src_in = 2131297003;
    public static final int src_over = 2131297004;
    public static final int standard = 2131297005;
    public static final int start = 2131297006;
    public static final int startStopButton = 2131297007;
    public static final int statusText = 2131297008;
    public static final int status_bar_latest_event_content = 2131297009;
    public static final int stop_screen_txt = 2131297010;
    public static final int storage_device_list = 2131297011;
    public static final int storage_icon = 2131297012;
    public static final int storage_name = 2131297013;
    public static final int stretch = 2131297014;
    public static final int strip = 2131297015;
    public static final int style = 2131297016;
    public static final int sub_tile = 2131297017;
    public static final int submenuarrow = 2131297018;
    public static final int submit_area = 2131297019;
    public static final int subtitle = 2131297020;
    public static final int suggestion_icon = 2131297021;
    public static final int suggestion_list = 2131297022;
    public static final int suggestion_text = 2131297023;
    public static final int surface_view = 2131297024;
    public static final int switchWidget = 2131297025;
    /**
     * t1 through t9 hold 2131297026 to 2131297034. Here tN equals 2131297025 + N, but only because
     * each suffix is a single digit. A two-digit suffix would sort between t1 and t2, as the
     * indexed action names above do.
     */
    public static final int t1 = 2131297026;
    public static final int t2 = 2131297027;
    public static final int t3 = 2131297028;
    public static final int t4 = 2131297029;
    public static final int t5 = 2131297030;
    public static final int t6 = 2131297031;
    public static final int t7 = 2131297032;
    public static final int t8 = 2131297033;
    public static final int t9 = 2131297034;
    /**
     * tabLayout (2131297035) follows t9 because its second character 'a' (97) is above '9' (57).
     * Every tNNN name therefore fills the block just before it.
     */
    public static final int tabLayout = 2131297035;
    public static final int tabMode = 2131297036;
    public static final int tag_accessibility_actions = 2131297037;
    public static final int tag_accessibility_clickable_spans = 2131297038;
    public static final int tag_accessibility_heading = 2131297039;
    public static final int tag_accessibility_pane_title = 2131297040;
    public static final int tag_screen_reader_focusable = 2131297041;
    public static final int tag_transition_group = 2131297042;
    public static final int tag_unhandled_key_event_manager = 2131297043;
    public static final int tag_unhandled_key_listeners = 2131297044;
    public static final int test = 2131297045;
    public static final int test_checkbox_android_button_tint = 2131297046;
    public static final int test_checkbox_app_button_tint = 2131297047;
    /**
     * text (2131297048) leads its group as the shortest prefix, followed by text1 and text2, then
     * textEnd, textSpacerNoButtons, textSpacerNoTitle, textStart and the textView names, and
     * finally the text_ names. Digits rank below capitals, and capitals rank below '_'.
     */
    public static final int text = 2131297048;
    public static final int text1 = 2131297049;
    public static final int text2 = 2131297050;
    public static final int textEnd = 2131297051;
    public static final int textSpacerNoButtons = 2131297052;
    public static final int textSpacerNoTitle = 2131297053;
    public static final int textStart = 2131297054;
    /**
     * textView is 2131297055, then textView1 (2131297056), textViewLocation (2131297057) and
     * textViewLocationStatus (2131297058). '1' (49) is below 'L' (76), and a bare prefix always
     * comes before its extensions.
     */
    public static final int textView = 2131297055;
    public static final int textView1 = 2131297056;
    public static final int textViewLocation = 2131297057;
    public static final int textViewLocationStatus = 2131297058;
    public static final int text_bottom = 2131297059;
    public static final int text_error = 2131297060;
    public static final int text_input_end_icon = 2131297061;
    public static final int text_input_start_icon = 2131297062;
    /**
     * textinput_counter (2131297063) follows text_input_start_icon (2131297062) because the fifth
     * character '_' (95) is below 'i' (105). Names differing only in where the underscore falls
     * therefore end up in separate runs.
     */
    public static final int textinput_counter = 2131297063;
    public static final int textinput_error = 2131297064;
    public static final int textinput_helper_text = 2131297065;
    public static final int theme_banner = 2131297066;
    public static final int time = 2131297067;
    public static final int time_current = 2131297068;
    /**
     * title (2131297069) comes before titleDividerNoCustom (2131297070) and titleTextView
     * (2131297071), then title_separator (2131297072) and title_template (2131297073). Capitals
     * after the stem come before the underscore forms.
     */
    public static final int title = 2131297069;
    public static final int titleDividerNoCustom = 2131297070;
    public static final int titleTextView = 2131297071;
    public static final int title_separator = 2131297072;
    public static final int title_template = 2131297073;
    public static final int to_common = 2131297074;
    public static final int to_common_header = 2131297075;
    public static final int to_org = 2131297076;
    public static final int to_org_header = 2131297077;
    public static final int to_org_unit = 2131297078;
    public static final int to_org_unit_header = 2131297079;
    /**
     * toolbar is 2131297080, after to_org_unit_header (2131297079), since the third character 'o'
     * (111) is above '_' (95). All to_ names take the block 2131297074 to 2131297079 just before
     * it.
     */
    public static final int toolbar = 2131297080;
    public static final int toolbar_action = 2131297081;
    public static final int toolbar_app_bar_layout = 2131297082;
    public static final int toolbar_container = 2131297083;
    public static final int top = 2131297084;
    public static final int topPanel = 2131297085;
    public static final int touch_outside = 2131297086;
    public static final int transition_current_scene = 2131297087;
    public static final int transition_layout_save = 2131297088;
    public static final int transition_position = 2131297089;
    public static final int transition_scene_layoutid_cache = 2131297090;
    public static final int transition_transform = 2131297091;
    public static final int transparent_view = 2131297092;
    public static final int tvText = 2131297093;
    public static final int tvTitle = 2131297094;
    public static final int type_text = 2131297095;
    public static final int unchecked = 2131297096;
    public static final int uniform = 2131297097;
    public static final int unins = 2131297098;
    public static final int unlabeled = 2131297099;
    public static final int up = 2131297100;
    public static final int upvote_button = 2131297101;
    public static final int upvote_button_frame = 2131297102;
    public static final int useLogo = 2131297103;
    /**
     * username (2131297104) is followed by usernameET (2131297105), usernameTIL (2131297106),
     * username_edit (2131297107) and username_view (2131297108). 'E' (69) is below 'T' (84), which
     * is below '_' (95).
     */
    public static final int username = 2131297104;
    public static final int usernameET = 2131297105;
    public static final int usernameTIL = 2131297106;
    public static final int username_edit = 2131297107;
    public static final int username_view = 2131297108;
    public static final int validity_header = 2131297109;
    public static final int value_field = 2131297110;
    public static final int video = 2131297111;
    public static final int video_frame = 2131297112;
    public static final int view = 2131297113;
    public static final int view_article_attachment_list = 2131297114;
    public static final int view_article_content_webview = 2131297115;
    public static final int view_article_progress = 2131297116;
    public static final int view_article_toolbar_holder = 2131297117;
    /**
     * view_offset_helper (2131297118) falls between the view_article names and the view_request
     * names, since 'o' (111) lies between 'a' (97) and 'r' (114). It splits the two groups by a
     * single value.
     */
    public static final int view_offset_helper = 2131297118;
    public static final int view_request_agent_avatar_imageview = 2131297119;
    public static final int view_request_agent_comment_date = 2131297120;
    public static final int view_request_agent_name_textview = 2131297121;
    public static final int view_request_agent_response_attachment_container = 2131297122;
    public static final int view_request_agent_response_textview = 2131297123;
    public static final int view_request_attachment_container = 2131297124;
    public static final int view_request_comment_attachment_bth = 2131297125;
    public static final int view_request_comment_attachment_container = 2131297126;
    public static final int view_request_comment_container = 2131297127;
    public static final int view_request_comment_edittext = 2131297128;
    public static final int view_request_comment_list = 2131297129;
    public static final int view_request_comment_send_bth = 2131297130;
    public static final int view_request_end_user_avatar_imageview = 2131297131;
    public static final int view_request_end_user_comment_date = 2131297132;
    public static final int view_request_end_user_name_textview = 2131297133;
    public static final int view_request_end_user_response_attachment_container = 2131297134;
    public static final int view_request_end_user_response_textview = 2131297135;
    public static final int view_request_fragment_progress = 2131297136;
    public static final int view_request_separator_1 = 2131297137;
    public static final int view_request_separator_2 = 2131297138;
    public static final int visible = 2131297139;
    public static final int vote_was_this_helpful = 2131297140;
    public static final int wanthelp = 2131297141;
    public static final int warningText = 2131297142;
    public static final int webview = 2131297143;
    public static final int welcome_fragment = 2131297144;
    public static final int wide = 2131297145;
    public static final int wifi_name = 2131297146;
    public static final int withText = 2131297147;
    public static final int wrap_content = 2131297148;
    public static final int zd_toolbar = 2131297149;
    public static final int zd_toolbar_container = 2131297150;
    /**
     * Last and largest value. 2131297151 is 0x7F09037F, so the constant at k = 895 closes a run of
     * 896, and every value lies in the closed range 2131296256 to 2131297151. All values share the
     * high half 0x7F09 and differ only in the low half, 0x0000 through 0x037F.
     */
    public static final int zd_toolbar_shadow = 2131297151;
}
