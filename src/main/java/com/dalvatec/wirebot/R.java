package com.dalvatec.wirebot;

public final class R {
  private R() {}

  public static final class bool {
    public static int light_status_bar = 2130968578;

    private bool() {}
  }

  public static final class color {
    public static int accent = 2131034137;

    public static int amber_bg = 2131034140;

    public static int amber_border = 2131034141;

    public static int amber_btn = 2131034142;

    public static int amber_ink = 2131034143;

    public static int amber_ink2 = 2131034144;

    public static int card = 2131034161;

    public static int chip_border = 2131034166;

    public static int grabber = 2131034213;

    public static int green_bg = 2131034214;

    public static int green_dot = 2131034215;

    public static int green_ink = 2131034216;

    public static int hairline = 2131034217;

    public static int hairline_soft = 2131034218;

    public static int header_bg = 2131034219;

    public static int header_ink = 2131034220;

    public static int header_subtle = 2131034221;

    public static int header_title = 2131034222;

    public static int indigo = 2131034225;

    public static int indigo_dark = 2131034226;

    public static int indigo_ontext = 2131034227;

    public static int indigo_soft = 2131034228;

    public static int indigo_subtle = 2131034229;

    public static int ink = 2131034230;

    public static int log_bg = 2131034231;

    public static int log_green = 2131034232;

    public static int muted = 2131034884;

    public static int muted2 = 2131034885;

    public static int muted3 = 2131034886;

    public static int pink = 2131034889;

    public static int pink_bg = 2131034890;

    public static int pink_ink = 2131034891;

    public static int pink_strong = 2131034892;

    public static int premium_bg = 2131034893;

    public static int primary = 2131034894;

    public static int progress_track = 2131034903;

    public static int screen_bg = 2131034906;

    private color() {}
  }

  public static final class drawable {
    public static int bg_input = 2131165305;

    public static int bg_oval = 2131165306;

    public static int bg_pill = 2131165307;

    public static int bg_round12 = 2131165308;

    public static int bg_round14 = 2131165309;

    public static int btn_amber = 2131165310;

    public static int btn_amber_outline = 2131165311;

    public static int btn_indigo = 2131165316;

    public static int btn_outline = 2131165317;

    public static int btn_pink = 2131165318;

    public static int btn_white_pill = 2131165323;

    public static int chip_outline = 2131165324;

    public static int chip_selected = 2131165325;

    public static int console_divider = 2131165326;

    public static int console_panel = 2131165327;

    public static int grabber = 2131165333;

    public static int ic_caret_down = 2131165341;

    public static int ic_launcher_background = 2131165345;

    public static int ic_launcher_foreground = 2131165346;

    public static int progress_fill = 2131165427;

    public static int progress_track = 2131165428;

    public static int sheet_top = 2131165429;

    public static int state_chip = 2131165430;

    private drawable() {}
  }

  public static final class id {
    public static int backButton = 2131230801;

    public static int cancelPayBtn = 2131230810;

    public static int charCount = 2131230819;

    public static int checkUpdateBtn = 2131230820;

    public static int coinEmpty = 2131230829;

    public static int coinList = 2131230830;

    public static int coinPicker = 2131230831;

    public static int coinPickerIcon = 2131230832;

    public static int coinPickerLabel = 2131230833;

    public static int coinSearch = 2131230834;

    public static int consoleCount = 2131230838;

    public static int consoleDot = 2131230839;

    public static int consoleFoot = 2131230840;

    public static int consoleList = 2131230841;

    public static int consoleScroll = 2131230842;

    public static int consoleTitle = 2131230843;

    public static int contactsCount = 2131230844;

    public static int contactsEta = 2131230845;

    public static int contactsList = 2131230846;

    public static int copyAddressBtn = 2131230852;

    public static int copyAmountBtn = 2131230853;

    public static int copyDeviceIdBtn = 2131230854;

    public static int copyOrderIdBtn = 2131230855;

    public static int copySettingsOrderIdBtn = 2131230856;

    public static int curInitials = 2131230860;

    public static int curName = 2131230861;

    public static int curState = 2131230862;

    public static int delayRow = 2131230871;

    public static int diagnosticsNote = 2131230878;

    public static int diagnosticsSwitch = 2131230879;

    public static int doneOf = 2131230887;

    public static int editBtn = 2131230899;

    public static int logScroll = 2131230964;

    public static int logToggle = 2131230965;

    public static int logView = 2131230966;

    public static int maxInput = 2131230992;

    public static int messageInput = 2131230994;

    public static int newSendBtn = 2131231036;

    public static int notSentCard = 2131231040;

    public static int notSentText = 2131231041;

    public static int openWireBtn = 2131231047;

    public static int pauseButton = 2131231073;

    public static int payAddress = 2131231074;

    public static int payAmount = 2131231075;

    public static int payBtn = 2131231076;

    public static int payCoinLabel = 2131231077;

    public static int payCountdown = 2131231078;

    public static int payOrderId = 2131231079;

    public static int payProgress = 2131231080;

    public static int payStatus = 2131231081;

    public static int payWindowNote = 2131231082;

    public static int paymentCard = 2131231083;

    public static int planPriceLabel = 2131231087;

    public static int planRow = 2131231088;

    public static int premiumBtn = 2131231091;

    public static int premiumCard = 2131231092;

    public static int premiumStatusText = 2131231093;

    public static int resElapsed = 2131231101;

    public static int resFailed = 2131231102;

    public static int resSent = 2131231103;

    public static int restoreBtn = 2131231104;

    public static int restoreOrderInput = 2131231105;

    public static int restoreStatus = 2131231106;

    public static int resultsTitle = 2131231107;

    public static int resumeButton = 2131231108;

    public static int resumeJobBtn = 2131231109;

    public static int retryBtn = 2131231110;

    public static int reviewBtn = 2131231112;

    public static int rowCheck = 2131231118;

    public static int rowIcon = 2131231119;

    public static int rowName = 2131231120;

    public static int rowState = 2131231121;

    public static int rowTicker = 2131231122;

    public static int runBar = 2131231124;

    public static int runControls = 2131231125;

    public static int runElapsed = 2131231126;

    public static int runLeftLabel = 2131231127;

    public static int runNewSendBtn = 2131231128;

    public static int runPct = 2131231129;

    public static int runResultsRow = 2131231130;

    public static int runRetryBtn = 2131231131;

    public static int screenCompose = 2131231137;

    public static int screenConnect = 2131231138;

    public static int screenContacts = 2131231139;

    public static int screenHost = 2131231140;

    public static int screenPaywall = 2131231141;

    public static int screenResults = 2131231142;

    public static int screenRun = 2131231143;

    public static int screenSettings = 2131231144;

    public static int sendAllBtn = 2131231163;

    public static int settingsButton = 2131231164;

    public static int settingsDeviceId = 2131231165;

    public static int settingsOrderCard = 2131231166;

    public static int settingsOrderId = 2131231167;

    public static int settingsPremiumCard = 2131231168;

    public static int splashOverlay = 2131231182;

    public static int startOverBtn = 2131231194;

    public static int statFailed = 2131231197;

    public static int statLeft = 2131231198;

    public static int statSent = 2131231199;

    public static int stepLabel = 2131231202;

    public static int stopButton = 2131231204;

    public static int testAllBtn = 2131231222;

    public static int testBtn = 2131231223;

    public static int titleText = 2131231243;

    public static int unfinishedCard = 2131231258;

    public static int unfinishedText = 2131231259;

    public static int updateBtn = 2131231263;

    public static int updateCard = 2131231264;

    public static int updateLaterBtn = 2131231265;

    public static int updateNotes = 2131231266;

    public static int updateProgress = 2131231267;

    public static int updateTitle = 2131231268;

    public static int versionStatus = 2131231270;

    public static int viewLogBtn = 2131231271;

    public static int webView = 2131231279;

    public static int wireBar = 2131231280;

    public static int wireBarDot = 2131231281;

    public static int wireBarHost = 2131231282;

    public static int wireBarStatus = 2131231283;

    public static int wireBottomBar = 2131231284;

    public static int wireChrome = 2131231285;

    public static int wireContinueBtn = 2131231286;

    public static int wireDot = 2131231287;

    public static int wireHostLabel = 2131231288;

    public static int wireMinBtn = 2131231289;

    public static int wireMinimizeBtn = 2131231290;

    public static int wireStatus = 2131231291;

    public static int wireTopBar = 2131231292;

    public static int wizardRoot = 2131231296;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    public static int coin_picker_dialog = 2131427357;

    public static int coin_row = 2131427358;

    public static int console_row = 2131427359;

    public static int plan_chip = 2131427435;

    public static int premium_card = 2131427436;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689500;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755019;

    public static int Btn = 2131755296;

    public static int Card = 2131755297;

    public static int CardBody = 2131755298;

    public static int CardLabel = 2131755299;

    public static int CardNote = 2131755300;

    public static int CardTitle = 2131755301;

    public static int Chip = 2131755305;

    public static int ControlButton = 2131755306;

    public static int CopyButton = 2131755307;

    public static int CopyRow = 2131755308;

    public static int MonoValue = 2131755329;

    public static int OutlineButton = 2131755330;

    public static int PlanChip = 2131755331;

    public static int PrimaryButton = 2131755346;

    public static int StatLbl = 2131755426;

    public static int StatNum = 2131755427;

    public static int StatTile = 2131755428;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131886080;

    public static int file_paths = 2131886081;

    private xml() {}
  }
}
