package com.alvidex.liquidglass;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int lg_light_system_bars = 2130968578;
  }

  public static final class color {
    private color() {}

    public static int lg_bench_800 = 2131034207;

    public static int lg_bench_900 = 2131034208;

    public static int lg_blued = 2131034209;

    public static int lg_blued_ink = 2131034210;

    public static int lg_brass = 2131034211;

    public static int lg_brass_container = 2131034212;

    public static int lg_brass_ink = 2131034213;

    public static int lg_ink_100 = 2131034214;

    public static int lg_ink_300 = 2131034215;

    public static int lg_ink_400 = 2131034216;

    public static int lg_plate_600 = 2131034217;

    public static int lg_plate_700 = 2131034218;

    public static int lg_primary_container = 2131034219;

    public static int lg_ruby = 2131034220;

    public static int lg_seam = 2131034221;

    public static int lg_seam_hi = 2131034222;

    public static int lg_sw_stroke = 2131034223;

    public static int lg_switch_thumb = 2131034224;

    public static int lg_switch_track = 2131034225;

    public static int lg_tab_tint = 2131034226;

    public static int lg_thumb_off = 2131034227;

    public static int lg_track_off = 2131034228;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_aod_apply = 2131165307;

    public static int bg_aod_badge = 2131165308;

    public static int bg_aod_close = 2131165309;

    public static int bg_aod_dock = 2131165310;

    public static int bg_aod_dock_bar = 2131165311;

    public static int bg_aod_float = 2131165312;

    public static int bg_aod_grip = 2131165313;

    public static int bg_aod_import = 2131165314;

    public static int bg_aod_scrim_bottom = 2131165315;

    public static int bg_aod_scrim_top = 2131165316;

    public static int bg_aod_sheet = 2131165317;

    public static int bg_aod_tab = 2131165318;

    public static int bg_aod_tab_on = 2131165319;

    public static int bg_avatar_blue = 2131165320;

    public static int bg_avatar_gold = 2131165321;

    public static int bg_avatar_red = 2131165322;

    public static int bg_ca_img = 2131165323;

    public static int bg_chip = 2131165324;

    public static int bg_chip_error = 2131165325;

    public static int bg_chip_on = 2131165326;

    public static int bg_chip_warn = 2131165327;

    public static int bg_ic_tile = 2131165328;

    public static int bg_nav = 2131165329;

    public static int bg_plate = 2131165330;

    public static int bg_rule_brass = 2131165331;

    public static int bg_sb_strip = 2131165332;

    public static int bg_screen = 2131165333;

    public static int bg_seam_line = 2131165334;

    public static int bg_seam_line_inset = 2131165335;

    public static int bg_search = 2131165336;

    public static int bg_tab_indicator = 2131165337;

    public static int ic_image_placeholder = 2131165362;

    public static int ic_launcher_background = 2131165364;

    public static int ic_launcher_foreground = 2131165365;

    public static int ic_refresh = 2131165374;

    public static int ic_row_archive = 2131165375;

    public static int ic_row_assign = 2131165376;

    public static int ic_row_cloud = 2131165377;

    public static int ic_row_config = 2131165378;

    public static int ic_row_corner = 2131165379;

    public static int ic_row_generic = 2131165380;

    public static int ic_row_glass = 2131165381;

    public static int ic_row_globe = 2131165382;

    public static int ic_row_heart = 2131165383;

    public static int ic_row_image = 2131165384;

    public static int ic_row_info = 2131165385;

    public static int ic_row_launcher = 2131165386;

    public static int ic_row_list = 2131165387;

    public static int ic_row_moon = 2131165388;

    public static int ic_row_palette = 2131165389;

    public static int ic_row_panel = 2131165390;

    public static int ic_row_people = 2131165391;

    public static int ic_row_person = 2131165392;

    public static int ic_row_phone = 2131165393;

    public static int ic_row_pulse = 2131165394;

    public static int ic_row_search = 2131165395;

    public static int ic_row_seedling = 2131165396;

    public static int ic_row_sparkle = 2131165397;

    public static int ic_row_statusbar = 2131165398;

    public static int ic_sb_slot_accessibility = 2131165399;

    public static int ic_sb_slot_alarm = 2131165400;

    public static int ic_sb_slot_battery = 2131165401;

    public static int ic_sb_slot_mobile = 2131165402;

    public static int ic_sb_slot_mute = 2131165403;

    public static int ic_sb_slot_safe = 2131165404;

    public static int ic_sb_slot_wifi = 2131165405;

    public static int ic_search = 2131165406;

    public static int ic_sponsor_qr = 2131165408;

    public static int ic_tab_func = 2131165409;

    public static int ic_tab_home = 2131165410;

    public static int ic_tab_settings = 2131165411;

    public static int lg_seek_thumb = 2131165412;

    public static int lg_seek_track = 2131165413;

    public static int lg_sw_thumb = 2131165414;

    public static int lg_sw_track = 2131165415;
  }

  public static final class id {
    private id() {}

    public static int aboutCopyHint = 2131230734;

    public static int aboutDeveloperRow = 2131230735;

    public static int aboutGithubRow = 2131230736;

    public static int aboutQqRow = 2131230737;

    public static int aboutSponsorQr = 2131230738;

    public static int aboutTgRow = 2131230739;

    public static int animEnabledDesc = 2131230804;

    public static int animFadeDurationValue = 2131230805;

    public static int animHeightDampingValue = 2131230806;

    public static int animHeightStiffnessValue = 2131230807;

    public static int animPresetChips = 2131230808;

    public static int animTiltPerspectiveValue = 2131230809;

    public static int animTiltStrengthValue = 2131230810;

    public static int animWidthDampingValue = 2131230811;

    public static int animWidthStiffnessValue = 2131230812;

    public static int animXDampingValue = 2131230813;

    public static int animXStiffnessValue = 2131230814;

    public static int animYDampingValue = 2131230815;

    public static int animYStiffnessValue = 2131230816;

    public static int aodApply = 2131230821;

    public static int aodCancel = 2131230822;

    public static int aodConfigAdd = 2131230823;

    public static int aodConfigEmpty = 2131230824;

    public static int aodConfigList = 2131230825;

    public static int aodDockEffects = 2131230826;

    public static int aodDockStyle = 2131230827;

    public static int aodDockWallpaper = 2131230828;

    public static int aodHeaderLabel = 2131230829;

    public static int aodHint = 2131230830;

    public static int aodPreview = 2131230831;

    public static int aodRowConfigs = 2131230832;

    public static int aodRowDisplay = 2131230833;

    public static int aodScrubBadge = 2131230834;

    public static int aodStateBar = 2131230835;

    public static int aodSwitchLockShow = 2131230836;

    public static int aodSwitchScreen = 2131230837;

    public static int aodSwitchWallpaper = 2131230838;

    public static int backHitOverlay = 2131230850;

    public static int blurRadiusDesc = 2131230858;

    public static int blurRadiusLabel = 2131230859;

    public static int blurRadiusValue = 2131230860;

    public static int bottomNav = 2131230862;

    public static int btnGetSystemModule = 2131230867;

    public static int btnOpenDalog = 2131230868;

    public static int btnSbSimplify = 2131230869;

    public static int btnSyncFromOpen = 2131230870;

    public static int caBatchCount = 2131230872;

    public static int caBatchSpinner = 2131230873;

    public static int caCheck = 2131230874;

    public static int caChipAll = 2131230875;

    public static int caChipOff = 2131230876;

    public static int caChipOn = 2131230877;

    public static int caClass = 2131230878;

    public static int caImage = 2131230879;

    public static int caList = 2131230880;

    public static int caPreset = 2131230881;

    public static int caSearch = 2131230882;

    public static int caState = 2131230883;

    public static int caTitle = 2131230884;

    public static int captureList = 2131230888;

    public static int captureModeDesc = 2131230889;

    public static int captureModeLabel = 2131230890;

    public static int captureRetryEnabledDesc = 2131230891;

    public static int captureScaleDesc = 2131230892;

    public static int captureScaleLabel = 2131230893;

    public static int captureStartRow = 2131230894;

    public static int captureStatusChip = 2131230895;

    public static int captureStatusRow = 2131230896;

    public static int captureStopRow = 2131230897;

    public static int cardGlassDesc = 2131230898;

    public static int catDesc = 2131230900;

    public static int catTitle = 2131230901;

    public static int categoryList = 2131230902;

    public static int ccBlurStrengthDesc = 2131230903;

    public static int ccBlurStrengthLabel = 2131230904;

    public static int ccBlurStrengthValue = 2131230905;

    public static int configExportRow = 2131230925;

    public static int configImportRow = 2131230926;

    public static int cornerAddConfig = 2131230935;

    public static int cornerClassAssignRow = 2131230936;

    public static int cornerClassList = 2131230937;

    public static int cornerConfigRow = 2131230938;

    public static int cornerPageHint = 2131230939;

    public static int cornerPreviewBox = 2131230940;

    public static int cornerRadiusValue = 2131230941;

    public static int depthDesc = 2131230956;

    public static int depthLabel = 2131230957;

    public static int depthValue = 2131230958;

    public static int deskEditRow = 2131230964;

    public static int dispersionDesc = 2131230974;

    public static int dispersionLabel = 2131230975;

    public static int dispersionValue = 2131230976;

    public static int dockGlassDesc = 2131230977;

    public static int edgeStrokeDesc = 2131230992;

    public static int edgeStrokeLabel = 2131230993;

    public static int edgeStrokeValue = 2131230994;

    public static int edgeStrokeWidthDesc = 2131230995;

    public static int edgeStrokeWidthLabel = 2131230996;

    public static int edgeStrokeWidthValue = 2131230997;

    public static int enableLogsDesc = 2131231002;

    public static int funcGroupHead = 2131231029;

    public static int funcGroupList = 2131231030;

    public static int funcResults = 2131231031;

    public static int funcResultsHead = 2131231032;

    public static int funcRowAod = 2131231033;

    public static int funcRowCorner = 2131231034;

    public static int funcRowGlass = 2131231035;

    public static int funcRowLauncher = 2131231036;

    public static int funcRowPanel = 2131231037;

    public static int funcRowSeedling = 2131231038;

    public static int funcRowStatusbar = 2131231039;

    public static int funcSearch = 2131231040;

    public static int glassAddConfig = 2131231043;

    public static int glassBtnDalog = 2131231044;

    public static int glassBtnGetModule = 2131231045;

    public static int glassClassAssignRow = 2131231046;

    public static int glassConfigList = 2131231047;

    public static int glassObjAllOff = 2131231048;

    public static int glassObjAllOn = 2131231049;

    public static int glassObjDesktopRow = 2131231050;

    public static int glassObjSystemRow = 2131231051;

    public static int glassPresetBar = 2131231052;

    public static int glassPresetConfigBtn = 2131231053;

    public static int glassRadioRenderApp = 2131231054;

    public static int glassRadioRenderSf = 2131231055;

    public static int glassRenderModeGroup = 2131231056;

    public static int glassSamplingRow = 2131231057;

    public static int glassSwitch = 2131231058;

    public static int headsUpTextFollowDesc = 2131231067;

    public static int highlightDesc = 2131231071;

    public static int highlightEnhanceDesc = 2131231072;

    public static int highlightFalloffDesc = 2131231073;

    public static int highlightFalloffLabel = 2131231074;

    public static int highlightFalloffValue = 2131231075;

    public static int highlightFloorDesc = 2131231076;

    public static int highlightFloorLabel = 2131231077;

    public static int highlightFloorValue = 2131231078;

    public static int highlightInnerAttDesc = 2131231079;

    public static int highlightInnerAttLabel = 2131231080;

    public static int highlightInnerAttValue = 2131231081;

    public static int highlightLabel = 2131231082;

    public static int highlightValue = 2131231083;

    public static int highlightWidthDesc = 2131231084;

    public static int highlightWidthLabel = 2131231085;

    public static int highlightWidthValue = 2131231086;

    public static int homeAuthorRow = 2131231089;

    public static int homeGroupRow = 2131231090;

    public static int homeMasterState = 2131231091;

    public static int homeMasterSwitch = 2131231092;

    public static int homePreview = 2131231093;

    public static int homeRootState = 2131231094;

    public static int homeSponsorRow = 2131231095;

    public static int homeSponsorsCard = 2131231096;

    public static int homeSponsorsHead = 2131231097;

    public static int homeSponsorsList = 2131231098;

    public static int homeVersionPoolRow = 2131231099;

    public static int homeVersionRow = 2131231100;

    public static int infoGlassAssign = 2131231115;

    public static int infoGlassConfig = 2131231116;

    public static int infoGlassControl = 2131231117;

    public static int infoGlassPreset = 2131231118;

    public static int infoHomeJump = 2131231119;

    public static int infoSbClock = 2131231120;

    public static int infoSbControl = 2131231121;

    public static int infoSbDual = 2131231122;

    public static int infoSbIcons = 2131231123;

    public static int innerGlowDesc = 2131231124;

    public static int innerGlowLabel = 2131231125;

    public static int innerGlowValue = 2131231126;

    public static int keepSystemCcBlurDesc = 2131231133;

    public static int launcherCaptureIntervalDesc = 2131231135;

    public static int launcherCaptureIntervalLabel = 2131231136;

    public static int launcherCaptureIntervalLockedDesc = 2131231137;

    public static int launcherCaptureIntervalLockedLabel = 2131231138;

    public static int launcherCaptureIntervalLockedValue = 2131231139;

    public static int launcherCaptureIntervalValue = 2131231140;

    public static int lightAngleDesc = 2131231145;

    public static int lightAngleLabel = 2131231146;

    public static int lightAngleValue = 2131231147;

    public static int maskAlphaDesc = 2131231155;

    public static int maskAlphaLabel = 2131231156;

    public static int maskAlphaValue = 2131231157;

    public static int maskDesc = 2131231158;

    public static int maskGlassDimDesc = 2131231159;

    public static int maskGlassDimLabel = 2131231160;

    public static int maskGlassDimValue = 2131231161;

    public static int maskTextColorDesc = 2131231162;

    public static int maskTextColorLabel = 2131231163;

    public static int materialPreview = 2131231167;

    public static int navIconFunc = 2131231227;

    public static int navIconHome = 2131231228;

    public static int navIconSettings = 2131231229;

    public static int navIndFunc = 2131231230;

    public static int navIndHome = 2131231231;

    public static int navIndSettings = 2131231232;

    public static int navTabFunc = 2131231233;

    public static int navTabFuncBox = 2131231234;

    public static int navTabHome = 2131231235;

    public static int navTabHomeBox = 2131231236;

    public static int navTabSettings = 2131231237;

    public static int navTabSettingsBox = 2131231238;

    public static int notifFlyScaleValue = 2131231257;

    public static int notifTiltStrengthValue = 2131231258;

    public static int notificationDissolveSpeedValue = 2131231259;

    public static int pageIndicatorGlassDesc = 2131231289;

    public static int panelCaptureHzDesc = 2131231290;

    public static int panelCaptureHzLabel = 2131231291;

    public static int panelCaptureHzValue = 2131231292;

    public static int parallaxXDesc = 2131231294;

    public static int parallaxXLabel = 2131231295;

    public static int parallaxXValue = 2131231296;

    public static int parallaxYDesc = 2131231297;

    public static int parallaxYLabel = 2131231298;

    public static int parallaxYValue = 2131231299;

    public static int periodicCaptureIntervalDesc = 2131231309;

    public static int periodicCaptureIntervalLabel = 2131231310;

    public static int periodicCaptureIntervalValue = 2131231311;

    public static int placeholderText = 2131231313;

    public static int presetAppearanceRow = 2131231316;

    public static int presetBatteryRow = 2131231317;

    public static int presetClassContainer = 2131231318;

    public static int presetClassHint = 2131231319;

    public static int presetClassScroll = 2131231320;

    public static int presetCustomRow = 2131231321;

    public static int presetListContainer = 2131231322;

    public static int radioRenderApp = 2131231328;

    public static int radioRenderSf = 2131231329;

    public static int refractionAmountDesc = 2131231332;

    public static int refractionAmountLabel = 2131231333;

    public static int refractionAmountValue = 2131231334;

    public static int refractionHeightModeChips = 2131231335;

    public static int refractionHeightModeLabel = 2131231336;

    public static int refractionHeightPxDesc = 2131231337;

    public static int refractionHeightPxLabel = 2131231338;

    public static int refractionHeightPxValue = 2131231339;

    public static int refractionHeightRatioDesc = 2131231340;

    public static int refractionHeightRatioLabel = 2131231341;

    public static int refractionHeightRatioValue = 2131231342;

    public static int regionCaptureExperimentalDesc = 2131231343;

    public static int removePanelMixColorDesc = 2131231344;

    public static int renderModeGroup = 2131231345;

    public static int restartScopeBtn = 2131231347;

    public static int rootBallStartRow = 2131231354;

    public static int rootBallStatusChip = 2131231355;

    public static int rootBallStatusRow = 2131231356;

    public static int rootBallStopRow = 2131231357;

    public static int rowAnimBreak = 2131231359;

    public static int rowAnimClose = 2131231360;

    public static int rowAnimOpen = 2131231361;

    public static int rowChevron = 2131231362;

    public static int rowDesc = 2131231363;

    public static int rowIcon = 2131231364;

    public static int rowTitle = 2131231365;

    public static int rowValue = 2131231366;

    public static int sbOrderReset = 2131231371;

    public static int sbOrderRow = 2131231372;

    public static int sbOrderScroll = 2131231373;

    public static int sbOrderStrip = 2131231374;

    public static int seedlingCapsuleGlassDesc = 2131231392;

    public static int seedlingCardGlassDesc = 2131231393;

    public static int seedlingCornerRatioLabel = 2131231394;

    public static int seedlingCornerRatioValue = 2131231395;

    public static int seedlingExpandRatioLabel = 2131231396;

    public static int seedlingExpandRatioValue = 2131231397;

    public static int seedlingGlassRow = 2131231398;

    public static int seekAnimFadeDuration = 2131231399;

    public static int seekAnimHeightDamping = 2131231400;

    public static int seekAnimHeightStiffness = 2131231401;

    public static int seekAnimTiltPerspective = 2131231402;

    public static int seekAnimTiltStrength = 2131231403;

    public static int seekAnimWidthDamping = 2131231404;

    public static int seekAnimWidthStiffness = 2131231405;

    public static int seekAnimXDamping = 2131231406;

    public static int seekAnimXStiffness = 2131231407;

    public static int seekAnimYDamping = 2131231408;

    public static int seekAnimYStiffness = 2131231409;

    public static int seekBlurRadius = 2131231410;

    public static int seekCcBlurStrength = 2131231411;

    public static int seekCornerRadius = 2131231412;

    public static int seekDepth = 2131231413;

    public static int seekDispersion = 2131231414;

    public static int seekEdgeStroke = 2131231415;

    public static int seekEdgeStrokeWidth = 2131231416;

    public static int seekHighlight = 2131231417;

    public static int seekHighlightFalloff = 2131231418;

    public static int seekHighlightFloor = 2131231419;

    public static int seekHighlightInnerAtt = 2131231420;

    public static int seekHighlightWidth = 2131231421;

    public static int seekInnerGlow = 2131231422;

    public static int seekLauncherCaptureInterval = 2131231423;

    public static int seekLauncherCaptureIntervalLocked = 2131231424;

    public static int seekLightAngle = 2131231425;

    public static int seekMaskAlpha = 2131231426;

    public static int seekMaskGlassDim = 2131231427;

    public static int seekNotifFlyScale = 2131231428;

    public static int seekNotifTiltStrength = 2131231429;

    public static int seekNotificationDissolveSpeed = 2131231430;

    public static int seekPanelCaptureHz = 2131231431;

    public static int seekParallaxX = 2131231432;

    public static int seekParallaxY = 2131231433;

    public static int seekPeriodicCaptureInterval = 2131231434;

    public static int seekRefractionAmount = 2131231435;

    public static int seekRefractionHeightPx = 2131231436;

    public static int seekRefractionHeightRatio = 2131231437;

    public static int seekSbDualGap = 2131231438;

    public static int seekSbMarginLeft = 2131231439;

    public static int seekSbMarginRight = 2131231440;

    public static int seekSbSecondaryScale = 2131231441;

    public static int seekSeedlingCornerRatio = 2131231442;

    public static int seekSeedlingExpandRatio = 2131231443;

    public static int seekTextForceRefresh = 2131231444;

    public static int seekVibrancy = 2131231445;

    public static int seekWallpaperMaxDim = 2131231446;

    public static int settingsAboutRow = 2131231450;

    public static int settingsConfigIoRow = 2131231451;

    public static int settingsDiagPageRow = 2131231452;

    public static int settingsLanguageRow = 2131231453;

    public static int settingsLogPageRow = 2131231454;

    public static int settingsThemeRow = 2131231455;

    public static int settings_content = 2131231456;

    public static int spinnerCaptureMode = 2131231474;

    public static int spinnerCaptureScale = 2131231475;

    public static int spinnerMaskTextColor = 2131231476;

    public static int sponsorInitial = 2131231479;

    public static int sponsorName = 2131231480;

    public static int sponsorQr = 2131231481;

    public static int switchAliveAodGlass = 2131231502;

    public static int switchAliveAodHandoff = 2131231503;

    public static int switchAliveAodStyle = 2131231504;

    public static int switchAnimBreak = 2131231505;

    public static int switchAnimClose = 2131231506;

    public static int switchAnimEnabled = 2131231507;

    public static int switchAnimOpen = 2131231508;

    public static int switchAnimTilt = 2131231509;

    public static int switchAssistantScreenGlass = 2131231510;

    public static int switchCalculatorGlass = 2131231511;

    public static int switchCaptureAll = 2131231512;

    public static int switchCaptureRetryEnabled = 2131231513;

    public static int switchCardGlass = 2131231514;

    public static int switchClearAllBtnGlass = 2131231515;

    public static int switchClipBypassCanvas = 2131231516;

    public static int switchClipBypassMask = 2131231517;

    public static int switchClipBypassShape = 2131231518;

    public static int switchControlProgressFill = 2131231519;

    public static int switchCornerAdaptive = 2131231520;

    public static int switchCornerFollowParent = 2131231521;

    public static int switchDockGlass = 2131231522;

    public static int switchEditToolBtnGlass = 2131231523;

    public static int switchEditToolbarGlass = 2131231524;

    public static int switchElementGlass = 2131231525;

    public static int switchEnableLogs = 2131231526;

    public static int switchEngineFullLog = 2131231527;

    public static int switchGalleryGlass = 2131231528;

    public static int switchGalleryShaderProbe = 2131231529;

    public static int switchGlass = 2131231530;

    public static int switchHeadsUpTextFollow = 2131231531;

    public static int switchHighlightEnhance = 2131231532;

    public static int switchKeepSystemCcBlur = 2131231533;

    public static int switchMask = 2131231534;

    public static int switchMaster = 2131231535;

    public static int switchNotifTilt = 2131231536;

    public static int switchNotificationDissolve = 2131231537;

    public static int switchNotificationPopupGlass = 2131231538;

    public static int switchPageIndicatorGlass = 2131231539;

    public static int switchPopupMenuGlass = 2131231540;

    public static int switchQsHideSecondaryGlass = 2131231541;

    public static int switchQuickSearchGlass = 2131231542;

    public static int switchRegionCaptureExperimental = 2131231543;

    public static int switchRemovePanelMixColor = 2131231544;

    public static int switchSbClockSeconds = 2131231545;

    public static int switchSbDualMerge = 2131231546;

    public static int switchSbDuo = 2131231547;

    public static int switchSbEnable = 2131231548;

    public static int switchSbHideDataActivity = 2131231549;

    public static int switchSbHideMobileDataOff = 2131231550;

    public static int switchSbHideMobileWifi = 2131231551;

    public static int switchSbHideNetworkType = 2131231552;

    public static int switchSbHideNotifIcons = 2131231553;

    public static int switchSbHideRoaming = 2131231554;

    public static int switchSbHideWifiActivity = 2131231555;

    public static int switchSbHideWifiTech = 2131231556;

    public static int switchSbKeepSim25g = 2131231557;

    public static int switchSbNotifRight = 2131231558;

    public static int switchSbTypeRightOfSignal = 2131231559;

    public static int switchSeedlingCapsuleGlass = 2131231560;

    public static int switchSeedlingCardGlass = 2131231561;

    public static int switchSeedlingForceTransparentBg = 2131231562;

    public static int switchSettingsEnableLogs = 2131231563;

    public static int switchSmartSidebarGlass = 2131231564;

    public static int switchTextContrast = 2131231565;

    public static int switchTextForceWhite = 2131231566;

    public static int switchVolumePanelBackdrop = 2131231567;

    public static int switchVolumePanelClean = 2131231568;

    public static int switchVolumeSeekBarGlass = 2131231569;

    public static int textContrastDesc = 2131231588;

    public static int textForceRefreshDesc = 2131231590;

    public static int textForceRefreshLabel = 2131231591;

    public static int textForceRefreshValue = 2131231592;

    public static int textForceWhiteDesc = 2131231593;

    public static int toolbar = 2131231612;

    public static int toolbarRow = 2131231613;

    public static int toolbarTopSpacer = 2131231614;

    public static int txtSyncFromOpenDesc = 2131231630;

    public static int valSbDualGap = 2131231636;

    public static int valSbMarginLeft = 2131231637;

    public static int valSbMarginRight = 2131231638;

    public static int valSbSecondaryScale = 2131231639;

    public static int vibrancyDesc = 2131231642;

    public static int vibrancyLabel = 2131231643;

    public static int vibrancyValue = 2131231644;

    public static int wallpaperMaxDimDesc = 2131231654;

    public static int wallpaperMaxDimLabel = 2131231655;

    public static int wallpaperMaxDimValue = 2131231656;
  }

  public static final class layout {
    private layout() {}

    public static int activity_settings = 2131427356;

    public static int item_category = 2131427375;

    public static int item_class_assign = 2131427376;

    public static int item_row = 2131427377;

    public static int item_sponsor = 2131427378;

    public static int view_anim_params = 2131427446;

    public static int view_cat_about = 2131427447;

    public static int view_cat_anim = 2131427448;

    public static int view_cat_background = 2131427449;

    public static int view_cat_components = 2131427450;

    public static int view_cat_config = 2131427451;

    public static int view_cat_corner_radius = 2131427452;

    public static int view_cat_desktop = 2131427453;

    public static int view_cat_log = 2131427454;

    public static int view_cat_mask = 2131427455;

    public static int view_cat_master = 2131427456;

    public static int view_cat_material = 2131427457;

    public static int view_cat_seedling = 2131427458;

    public static int view_cat_sponsor = 2131427459;

    public static int view_cat_statusbar = 2131427460;

    public static int view_cat_text = 2131427461;

    public static int view_cat_tilt = 2131427462;

    public static int view_categories = 2131427463;

    public static int view_class_assign = 2131427464;

    public static int view_dialog_preset_classes = 2131427465;

    public static int view_dialog_preset_list = 2131427466;

    public static int view_glass_sampling = 2131427467;

    public static int view_obj_desktop = 2131427468;

    public static int view_obj_desktop_edit = 2131427469;

    public static int view_obj_system = 2131427470;

    public static int view_shell_aod = 2131427471;

    public static int view_shell_aod_configs = 2131427472;

    public static int view_shell_aod_display = 2131427473;

    public static int view_shell_corner = 2131427474;

    public static int view_shell_corner_config = 2131427475;

    public static int view_shell_diagpage = 2131427476;

    public static int view_shell_func = 2131427477;

    public static int view_shell_glass = 2131427478;

    public static int view_shell_home = 2131427479;

    public static int view_shell_launcher = 2131427480;

    public static int view_shell_logpage = 2131427481;

    public static int view_shell_panel = 2131427482;

    public static int view_shell_placeholder = 2131427483;

    public static int view_shell_seedling = 2131427484;

    public static int view_shell_settings = 2131427485;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int about_copy_hint = 2131689499;

    public static int about_developer = 2131689500;

    public static int about_github = 2131689501;

    public static int about_qq = 2131689502;

    public static int about_sponsor_desc = 2131689503;

    public static int about_sponsor_qr_desc = 2131689504;

    public static int about_sponsor_title = 2131689505;

    public static int about_tg = 2131689506;

    public static int about_title = 2131689507;

    public static int aod_style_fullscreen = 2131689509;

    public static int aod_style_handpaint = 2131689510;

    public static int aod_style_portrait = 2131689511;

    public static int aod_style_sail = 2131689512;

    public static int aod_style_starmoon = 2131689513;

    public static int aod_style_text = 2131689514;

    public static int app_description = 2131689515;

    public static int app_name = 2131689516;

    public static int ca_batch_count = 2131689529;

    public static int ca_batch_count_zero = 2131689530;

    public static int ca_batch_placeholder = 2131689531;

    public static int ca_batch_placeholder_corner = 2131689532;

    public static int ca_chip_all = 2131689533;

    public static int ca_chip_off = 2131689534;

    public static int ca_chip_on = 2131689535;

    public static int ca_empty = 2131689536;

    public static int ca_enable_no_config = 2131689537;

    public static int ca_enable_title = 2131689538;

    public static int ca_image_desc = 2131689539;

    public static int ca_option_corner_default = 2131689540;

    public static int ca_option_default = 2131689541;

    public static int ca_scene_assistant = 2131689542;

    public static int ca_scene_calculator = 2131689543;

    public static int ca_scene_gallery = 2131689544;

    public static int ca_scene_launcher = 2131689545;

    public static int ca_scene_other = 2131689546;

    public static int ca_scene_sidebar = 2131689547;

    public static int ca_scene_systemui = 2131689548;

    public static int ca_search_hint = 2131689549;

    public static int ca_state_off = 2131689550;

    public static int ca_state_on = 2131689551;

    public static int cat_about = 2131689559;

    public static int cat_about_desc = 2131689560;

    public static int cat_anim = 2131689561;

    public static int cat_anim_desc = 2131689562;

    public static int cat_background = 2131689563;

    public static int cat_background_desc = 2131689564;

    public static int cat_components = 2131689565;

    public static int cat_components_desc = 2131689566;

    public static int cat_config = 2131689567;

    public static int cat_config_desc = 2131689568;

    public static int cat_corner = 2131689569;

    public static int cat_corner_desc = 2131689570;

    public static int cat_desktop = 2131689571;

    public static int cat_desktop_desc = 2131689572;

    public static int cat_log = 2131689573;

    public static int cat_log_desc = 2131689574;

    public static int cat_mask = 2131689575;

    public static int cat_mask_desc = 2131689576;

    public static int cat_master = 2131689577;

    public static int cat_master_desc = 2131689578;

    public static int cat_material = 2131689579;

    public static int cat_material_desc = 2131689580;

    public static int cat_seedling = 2131689581;

    public static int cat_seedling_desc = 2131689582;

    public static int cat_statusbar = 2131689583;

    public static int cat_statusbar_desc = 2131689584;

    public static int cat_text = 2131689585;

    public static int cat_text_desc = 2131689586;

    public static int cat_tilt = 2131689587;

    public static int cat_tilt_desc = 2131689588;

    public static int config_export = 2131689593;

    public static int config_export_done = 2131689594;

    public static int config_export_failed = 2131689595;

    public static int config_framework_not_ready = 2131689596;

    public static int config_hint = 2131689597;

    public static int config_import = 2131689598;

    public static int config_import_confirm_message = 2131689599;

    public static int config_import_confirm_ok = 2131689600;

    public static int config_import_confirm_title = 2131689601;

    public static int config_import_done = 2131689602;

    public static int config_import_failed = 2131689603;

    public static int config_import_invalid = 2131689604;

    public static int config_import_no_items = 2131689605;

    public static int corner_adaptive_desc = 2131689606;

    public static int corner_adaptive_switch = 2131689607;

    public static int corner_custom_value = 2131689608;

    public static int corner_follow_measured = 2131689609;

    public static int corner_page_hint = 2131689610;

    public static int corner_reset = 2131689611;

    public static int corner_sync_external_desc = 2131689612;

    public static int corner_sync_external_switch = 2131689613;

    public static int first_run_message = 2131689619;

    public static int first_run_ok = 2131689620;

    public static int first_run_title = 2131689621;

    public static int glass_preset_add = 2131689622;

    public static int glass_preset_add_row = 2131689623;

    public static int glass_preset_class_empty = 2131689624;

    public static int glass_preset_class_hint = 2131689625;

    public static int glass_preset_close = 2131689626;

    public static int glass_preset_config = 2131689627;

    public static int glass_preset_created = 2131689628;

    public static int glass_preset_default = 2131689629;

    public static int glass_preset_delete = 2131689630;

    public static int glass_preset_deleted = 2131689631;

    public static int glass_preset_empty = 2131689632;

    public static int glass_preset_empty_params_hint = 2131689633;

    public static int glass_preset_manage_title = 2131689634;

    public static int glass_preset_name_empty = 2131689635;

    public static int glass_preset_name_fmt = 2131689636;

    public static int glass_preset_none_applied = 2131689637;

    public static int glass_preset_rename = 2131689638;

    public static int glass_preset_rename_title = 2131689639;

    public static int glass_preset_renamed = 2131689640;

    public static int info_glass_assign = 2131689643;

    public static int info_glass_config = 2131689644;

    public static int info_glass_control = 2131689645;

    public static int info_glass_preset = 2131689646;

    public static int info_quick_jump = 2131689647;

    public static int info_sb_clock = 2131689648;

    public static int info_sb_control = 2131689649;

    public static int info_sb_dual = 2131689650;

    public static int info_sb_icons = 2131689651;

    public static int loc_auto_blur = 2131689653;

    public static int loc_base_drawable = 2131689654;

    public static int loc_blur_drawable = 2131689655;

    public static int loc_capsule_bg = 2131689656;

    public static int loc_capsule_ear = 2131689657;

    public static int loc_clear_all_button = 2131689658;

    public static int loc_continuous = 2131689659;

    public static int loc_custom_row = 2131689660;

    public static int loc_device_card_rect = 2131689661;

    public static int loc_device_card_square = 2131689662;

    public static int loc_device_entrance = 2131689663;

    public static int loc_device_entrance_nodevice = 2131689664;

    public static int loc_device_entrance_rect = 2131689665;

    public static int loc_folder_bg = 2131689666;

    public static int loc_folder_icon = 2131689667;

    public static int loc_gallery_bg_view = 2131689668;

    public static int loc_gallery_photo_bg = 2131689669;

    public static int loc_horizontal_seekbar = 2131689670;

    public static int loc_hotseat = 2131689671;

    public static int loc_launcher_card = 2131689672;

    public static int loc_light_stroke = 2131689673;

    public static int loc_mask_drawable = 2131689674;

    public static int loc_media_carousel = 2131689675;

    public static int loc_metaball = 2131689676;

    public static int loc_mix_color_tile = 2131689677;

    public static int loc_notif_card = 2131689678;

    public static int loc_notification_popup_menu = 2131689679;

    public static int loc_page_indicator = 2131689680;

    public static int loc_popup_menu_backdrop = 2131689681;

    public static int loc_qs_brightness = 2131689682;

    public static int loc_qs_detail = 2131689683;

    public static int loc_qs_media_detail = 2131689684;

    public static int loc_smart_sidebar = 2131689685;

    public static int loc_toggle_seekbar = 2131689686;

    public static int loc_vertical_seekbar = 2131689687;

    public static int loc_volume_seekbar = 2131689688;

    public static int loc_window_blur = 2131689689;

    public static int platform_degrade_layer_unsupported = 2131689815;

    public static int platform_degrade_not_registered = 2131689816;

    public static int platform_degrade_probe_failed = 2131689817;

    public static int platform_degrade_version_mismatch = 2131689818;

    public static int platform_fuse_restored = 2131689819;

    public static int platform_fuse_tripped = 2131689820;

    public static int sb_clock_seconds = 2131689821;

    public static int sb_dual_gap = 2131689822;

    public static int sb_dual_merge = 2131689823;

    public static int sb_duo = 2131689824;

    public static int sb_duo_desc = 2131689825;

    public static int sb_enable = 2131689826;

    public static int sb_enable_desc = 2131689827;

    public static int sb_group_clock = 2131689828;

    public static int sb_group_control = 2131689829;

    public static int sb_group_dual = 2131689830;

    public static int sb_group_icons = 2131689831;

    public static int sb_hide_data_activity = 2131689832;

    public static int sb_hide_mobile_data_off = 2131689833;

    public static int sb_hide_mobile_wifi = 2131689834;

    public static int sb_hide_network_type = 2131689835;

    public static int sb_hide_notif_icons = 2131689836;

    public static int sb_hide_roaming = 2131689837;

    public static int sb_hide_wifi_activity = 2131689838;

    public static int sb_hide_wifi_tech = 2131689839;

    public static int sb_keep_sim2_5g = 2131689840;

    public static int sb_margin_left = 2131689841;

    public static int sb_margin_right = 2131689842;

    public static int sb_notif_right = 2131689843;

    public static int sb_order = 2131689844;

    public static int sb_order_hint = 2131689845;

    public static int sb_order_reset = 2131689846;

    public static int sb_secondary_scale = 2131689847;

    public static int sb_simplify = 2131689848;

    public static int sb_simplify_applied = 2131689849;

    public static int sb_simplify_desc = 2131689850;

    public static int sb_slot_accessibility = 2131689851;

    public static int sb_slot_alarm = 2131689852;

    public static int sb_slot_battery = 2131689853;

    public static int sb_slot_block_banner = 2131689854;

    public static int sb_slot_bluetooth = 2131689855;

    public static int sb_slot_camera = 2131689856;

    public static int sb_slot_cast = 2131689857;

    public static int sb_slot_connected_display = 2131689858;

    public static int sb_slot_data_saver = 2131689859;

    public static int sb_slot_high_performance = 2131689860;

    public static int sb_slot_location = 2131689861;

    public static int sb_slot_logging = 2131689862;

    public static int sb_slot_microphone = 2131689863;

    public static int sb_slot_mobile = 2131689864;

    public static int sb_slot_mute = 2131689865;

    public static int sb_slot_nfc = 2131689866;

    public static int sb_slot_nosim_all = 2131689867;

    public static int sb_slot_safe = 2131689868;

    public static int sb_slot_satellite = 2131689869;

    public static int sb_slot_secure_pay = 2131689870;

    public static int sb_slot_sos = 2131689871;

    public static int sb_slot_volume = 2131689872;

    public static int sb_slot_vpn = 2131689873;

    public static int sb_slot_wifi = 2131689874;

    public static int sb_slot_zen = 2131689875;

    public static int sb_type_right_of_signal = 2131689876;

    public static int settings_about_row = 2131689881;

    public static int settings_about_row_desc = 2131689882;

    public static int settings_add_config = 2131689883;

    public static int settings_alive_aod_glass = 2131689884;

    public static int settings_alive_aod_glass_desc = 2131689885;

    public static int settings_alive_aod_handoff = 2131689886;

    public static int settings_alive_aod_handoff_desc = 2131689887;

    public static int settings_alive_aod_style = 2131689888;

    public static int settings_alive_aod_style_desc = 2131689889;

    public static int settings_anim_break_enabled = 2131689890;

    public static int settings_anim_break_enabled_desc = 2131689891;

    public static int settings_anim_break_params = 2131689892;

    public static int settings_anim_close_enabled = 2131689893;

    public static int settings_anim_close_enabled_desc = 2131689894;

    public static int settings_anim_close_params = 2131689895;

    public static int settings_anim_damping = 2131689896;

    public static int settings_anim_damping_value = 2131689897;

    public static int settings_anim_enable_custom = 2131689898;

    public static int settings_anim_enable_custom_desc = 2131689899;

    public static int settings_anim_fade_value = 2131689900;

    public static int settings_anim_intro = 2131689901;

    public static int settings_anim_open_enabled = 2131689902;

    public static int settings_anim_open_enabled_desc = 2131689903;

    public static int settings_anim_open_params = 2131689904;

    public static int settings_anim_preset_applied = 2131689905;

    public static int settings_anim_preset_crisp = 2131689906;

    public static int settings_anim_preset_default = 2131689907;

    public static int settings_anim_preset_desc = 2131689908;

    public static int settings_anim_preset_mid = 2131689909;

    public static int settings_anim_preset_soft = 2131689910;

    public static int settings_anim_preset_title = 2131689911;

    public static int settings_anim_restart_note = 2131689912;

    public static int settings_anim_sec_fade = 2131689913;

    public static int settings_anim_sec_height = 2131689914;

    public static int settings_anim_sec_width = 2131689915;

    public static int settings_anim_sec_x = 2131689916;

    public static int settings_anim_sec_y = 2131689917;

    public static int settings_anim_stiffness = 2131689918;

    public static int settings_anim_stiffness_value = 2131689919;

    public static int settings_anim_sync_done = 2131689920;

    public static int settings_anim_sync_not_ready = 2131689921;

    public static int settings_anim_sync_open = 2131689922;

    public static int settings_anim_sync_open_desc = 2131689923;

    public static int settings_anim_tilt_enabled = 2131689924;

    public static int settings_anim_tilt_enabled_desc = 2131689925;

    public static int settings_anim_tilt_perspective = 2131689926;

    public static int settings_anim_tilt_perspective_desc = 2131689927;

    public static int settings_anim_tilt_perspective_value = 2131689928;

    public static int settings_anim_tilt_restart_note = 2131689929;

    public static int settings_anim_tilt_strength = 2131689930;

    public static int settings_anim_tilt_strength_desc = 2131689931;

    public static int settings_anim_tilt_strength_value = 2131689932;

    public static int settings_aod_applied = 2131689933;

    public static int settings_aod_apply = 2131689934;

    public static int settings_aod_builtin = 2131689935;

    public static int settings_aod_cancel = 2131689936;

    public static int settings_aod_config_based_on = 2131689937;

    public static int settings_aod_config_created = 2131689938;

    public static int settings_aod_config_current = 2131689939;

    public static int settings_aod_config_delete = 2131689940;

    public static int settings_aod_config_delete_message = 2131689941;

    public static int settings_aod_config_delete_title = 2131689942;

    public static int settings_aod_config_deleted = 2131689943;

    public static int settings_aod_config_name_empty = 2131689944;

    public static int settings_aod_config_new_name = 2131689945;

    public static int settings_aod_config_rename = 2131689946;

    public static int settings_aod_config_rename_title = 2131689947;

    public static int settings_aod_config_renamed = 2131689948;

    public static int settings_aod_config_use = 2131689949;

    public static int settings_aod_configs_add = 2131689950;

    public static int settings_aod_configs_empty = 2131689951;

    public static int settings_aod_configs_hint = 2131689952;

    public static int settings_aod_configs_row = 2131689953;

    public static int settings_aod_configs_row_desc = 2131689954;

    public static int settings_aod_configs_title = 2131689955;

    public static int settings_aod_display_row = 2131689956;

    public static int settings_aod_display_row_desc = 2131689957;

    public static int settings_aod_display_title = 2131689958;

    public static int settings_aod_effects = 2131689959;

    public static int settings_aod_effects_desc = 2131689960;

    public static int settings_aod_effects_title = 2131689961;

    public static int settings_aod_header = 2131689962;

    public static int settings_aod_import = 2131689963;

    public static int settings_aod_import_unavailable = 2131689964;

    public static int settings_aod_lock_show = 2131689965;

    public static int settings_aod_lock_show_desc = 2131689966;

    public static int settings_aod_menu_group_manage = 2131689967;

    public static int settings_aod_menu_group_takeover = 2131689968;

    public static int settings_aod_page_hint = 2131689969;

    public static int settings_aod_recent = 2131689970;

    public static int settings_aod_restored = 2131689971;

    public static int settings_aod_screen = 2131689972;

    public static int settings_aod_screen_desc = 2131689973;

    public static int settings_aod_scrub_hint = 2131689974;

    public static int settings_aod_sheet_close = 2131689975;

    public static int settings_aod_sheet_desc = 2131689976;

    public static int settings_aod_sheet_kicker = 2131689977;

    public static int settings_aod_sheet_recent_empty = 2131689978;

    public static int settings_aod_sheet_title = 2131689979;

    public static int settings_aod_state_aod = 2131689980;

    public static int settings_aod_state_home = 2131689981;

    public static int settings_aod_state_lock = 2131689982;

    public static int settings_aod_style = 2131689983;

    public static int settings_aod_takeover_wallpaper = 2131689984;

    public static int settings_aod_takeover_wallpaper_desc = 2131689985;

    public static int settings_aod_wallpaper = 2131689986;

    public static int settings_aod_wallpaper_desc = 2131689987;

    public static int settings_aod_wallpaper_import = 2131689988;

    public static int settings_aod_wallpaper_live = 2131689989;

    public static int settings_aod_wallpaper_static = 2131689990;

    public static int settings_aod_wallpaper_takeover_off = 2131689991;

    public static int settings_aod_wallpaper_takeover_on = 2131689992;

    public static int settings_aod_wallpaper_title = 2131689993;

    public static int settings_aod_wallpaper_unavailable = 2131689994;

    public static int settings_assistant_screen_glass = 2131689995;

    public static int settings_assistant_screen_glass_desc = 2131689996;

    public static int settings_back = 2131689997;

    public static int settings_ball_section = 2131689998;

    public static int settings_bg_region_capture_experimental = 2131689999;

    public static int settings_bg_region_capture_experimental_desc = 2131690000;

    public static int settings_bg_wallpaper_max_dim = 2131690001;

    public static int settings_bg_wallpaper_max_dim_desc = 2131690002;

    public static int settings_bg_wallpaper_max_dim_value = 2131690003;

    public static int settings_blur_radius = 2131690004;

    public static int settings_blur_radius_desc = 2131690005;

    public static int settings_blur_radius_value = 2131690006;

    public static int settings_calculator_glass = 2131690007;

    public static int settings_calculator_glass_desc = 2131690008;

    public static int settings_capture_empty = 2131690009;

    public static int settings_capture_failed = 2131690010;

    public static int settings_capture_idle = 2131690011;

    public static int settings_capture_include_all = 2131690012;

    public static int settings_capture_item = 2131690013;

    public static int settings_capture_logs_off_hint = 2131690014;

    public static int settings_capture_mode = 2131690015;

    public static int settings_capture_mode_desc = 2131690016;

    public static int settings_capture_mode_immediate = 2131690017;

    public static int settings_capture_mode_on_change = 2131690018;

    public static int settings_capture_mode_static = 2131690019;

    public static int settings_capture_no_root = 2131690020;

    public static int settings_capture_params_section = 2131690021;

    public static int settings_capture_probing = 2131690022;

    public static int settings_capture_retry_enabled = 2131690023;

    public static int settings_capture_retry_enabled_desc = 2131690024;

    public static int settings_capture_running = 2131690025;

    public static int settings_capture_scale = 2131690026;

    public static int settings_capture_scale_desc = 2131690027;

    public static int settings_capture_scale_value = 2131690028;

    public static int settings_capture_start = 2131690029;

    public static int settings_capture_start_desc = 2131690030;

    public static int settings_capture_stop = 2131690031;

    public static int settings_card_glass = 2131690032;

    public static int settings_card_glass_desc = 2131690033;

    public static int settings_cc_blur_strength = 2131690034;

    public static int settings_cc_blur_strength_desc = 2131690035;

    public static int settings_cc_blur_strength_value = 2131690036;

    public static int settings_chip_ball_error = 2131690037;

    public static int settings_chip_ball_idle = 2131690038;

    public static int settings_chip_ball_running = 2131690039;

    public static int settings_chip_ball_starting = 2131690040;

    public static int settings_chip_capture_idle = 2131690041;

    public static int settings_chip_capture_probing = 2131690042;

    public static int settings_chip_capture_running = 2131690043;

    public static int settings_chip_launch = 2131690044;

    public static int settings_chip_stop = 2131690045;

    public static int settings_class_assign_glass = 2131690046;

    public static int settings_class_assign_glass_desc = 2131690047;

    public static int settings_clear_all_btn_glass = 2131690048;

    public static int settings_clear_all_btn_glass_desc = 2131690049;

    public static int settings_clip_bypass_canvas = 2131690050;

    public static int settings_clip_bypass_canvas_desc = 2131690051;

    public static int settings_clip_bypass_mask = 2131690052;

    public static int settings_clip_bypass_mask_desc = 2131690053;

    public static int settings_clip_bypass_section = 2131690054;

    public static int settings_clip_bypass_shape = 2131690055;

    public static int settings_clip_bypass_shape_desc = 2131690056;

    public static int settings_config_io_row = 2131690057;

    public static int settings_config_io_row_desc = 2131690058;

    public static int settings_control_progress_fill = 2131690059;

    public static int settings_control_progress_fill_desc = 2131690060;

    public static int settings_corner_adaptive = 2131690061;

    public static int settings_corner_adaptive_desc = 2131690062;

    public static int settings_corner_add_config_toast = 2131690063;

    public static int settings_corner_class_assign = 2131690064;

    public static int settings_corner_class_assign_desc = 2131690065;

    public static int settings_corner_config_default = 2131690066;

    public static int settings_corner_config_desc = 2131690067;

    public static int settings_corner_follow_parent = 2131690068;

    public static int settings_corner_follow_parent_desc = 2131690069;

    public static int settings_corner_group_assign = 2131690070;

    public static int settings_corner_group_config = 2131690071;

    public static int settings_corner_hint = 2131690072;

    public static int settings_corner_preview = 2131690073;

    public static int settings_corner_preview_hint = 2131690074;

    public static int settings_corner_radius = 2131690075;

    public static int settings_corner_radius_value = 2131690076;

    public static int settings_depth = 2131690077;

    public static int settings_depth_desc = 2131690078;

    public static int settings_depth_value = 2131690079;

    public static int settings_diag_group_ball = 2131690080;

    public static int settings_diag_group_bypass = 2131690081;

    public static int settings_diagpage_row = 2131690082;

    public static int settings_diagpage_row_desc = 2131690083;

    public static int settings_dispersion = 2131690084;

    public static int settings_dispersion_desc = 2131690085;

    public static int settings_dispersion_value = 2131690086;

    public static int settings_dock_glass = 2131690087;

    public static int settings_dock_glass_desc = 2131690088;

    public static int settings_dump_original_note = 2131690089;

    public static int settings_edge_stroke = 2131690090;

    public static int settings_edge_stroke_desc = 2131690091;

    public static int settings_edge_stroke_value = 2131690092;

    public static int settings_edge_stroke_width = 2131690093;

    public static int settings_edge_stroke_width_desc = 2131690094;

    public static int settings_edge_stroke_width_value = 2131690095;

    public static int settings_edit_toolbar_glass = 2131690096;

    public static int settings_edit_toolbar_glass_desc = 2131690097;

    public static int settings_edit_toolbtn_glass = 2131690098;

    public static int settings_edit_toolbtn_glass_desc = 2131690099;

    public static int settings_element_glass = 2131690100;

    public static int settings_element_glass_desc = 2131690101;

    public static int settings_enable_logs = 2131690102;

    public static int settings_enable_logs_desc = 2131690103;

    public static int settings_engine_full_log = 2131690104;

    public static int settings_engine_full_log_desc = 2131690105;

    public static int settings_fluid_capsule_glass = 2131690106;

    public static int settings_fluid_capsule_glass_desc = 2131690107;

    public static int settings_fluid_card_glass = 2131690108;

    public static int settings_fluid_card_glass_desc = 2131690109;

    public static int settings_fluid_no_original_color = 2131690110;

    public static int settings_fluid_no_original_color_desc = 2131690111;

    public static int settings_func_aod = 2131690112;

    public static int settings_func_aod_desc = 2131690113;

    public static int settings_func_corner = 2131690114;

    public static int settings_func_corner_desc = 2131690115;

    public static int settings_func_glass = 2131690116;

    public static int settings_func_glass_desc = 2131690117;

    public static int settings_func_group = 2131690118;

    public static int settings_func_hint = 2131690119;

    public static int settings_func_launcher = 2131690120;

    public static int settings_func_launcher_desc = 2131690121;

    public static int settings_func_panel = 2131690122;

    public static int settings_func_panel_desc = 2131690123;

    public static int settings_func_search_hint = 2131690124;

    public static int settings_func_search_results = 2131690125;

    public static int settings_func_seedling = 2131690126;

    public static int settings_func_seedling_desc = 2131690127;

    public static int settings_func_statusbar = 2131690128;

    public static int settings_func_statusbar_desc = 2131690129;

    public static int settings_gallery_glass = 2131690130;

    public static int settings_gallery_glass_desc = 2131690131;

    public static int settings_gallery_shader_probe = 2131690132;

    public static int settings_gallery_shader_probe_desc = 2131690133;

    public static int settings_glass_config_default = 2131690134;

    public static int settings_glass_config_default_desc = 2131690135;

    public static int settings_glass_config_desc = 2131690136;

    public static int settings_glass_config_value = 2131690137;

    public static int settings_glass_enable = 2131690138;

    public static int settings_glass_enable_desc = 2131690139;

    public static int settings_glass_group_assign = 2131690140;

    public static int settings_glass_group_config = 2131690141;

    public static int settings_glass_group_control = 2131690142;

    public static int settings_glass_group_fluid = 2131690143;

    public static int settings_glass_group_objects = 2131690144;

    public static int settings_glass_group_preset = 2131690145;

    public static int settings_glass_group_readability = 2131690146;

    public static int settings_glass_group_sampling = 2131690147;

    public static int settings_glass_more_apps = 2131690148;

    public static int settings_glass_other_apps = 2131690149;

    public static int settings_glass_preset_hint = 2131690150;

    public static int settings_glass_sampling_entry = 2131690151;

    public static int settings_glass_sampling_entry_desc = 2131690152;

    public static int settings_glass_sampling_hint = 2131690153;

    public static int settings_glass_soon = 2131690154;

    public static int settings_glass_test_entry = 2131690155;

    public static int settings_group_about = 2131690156;

    public static int settings_group_appearance = 2131690157;

    public static int settings_group_config = 2131690158;

    public static int settings_group_log_diag = 2131690159;

    public static int settings_heads_up_text_follow = 2131690160;

    public static int settings_heads_up_text_follow_desc = 2131690161;

    public static int settings_highlight = 2131690162;

    public static int settings_highlight_desc = 2131690163;

    public static int settings_highlight_enhance = 2131690164;

    public static int settings_highlight_enhance_desc = 2131690165;

    public static int settings_highlight_falloff = 2131690166;

    public static int settings_highlight_falloff_desc = 2131690167;

    public static int settings_highlight_falloff_value = 2131690168;

    public static int settings_highlight_floor = 2131690169;

    public static int settings_highlight_floor_desc = 2131690170;

    public static int settings_highlight_floor_value = 2131690171;

    public static int settings_highlight_inner_att = 2131690172;

    public static int settings_highlight_inner_att_desc = 2131690173;

    public static int settings_highlight_inner_att_value = 2131690174;

    public static int settings_highlight_value = 2131690175;

    public static int settings_highlight_width = 2131690176;

    public static int settings_highlight_width_desc = 2131690177;

    public static int settings_highlight_width_value = 2131690178;

    public static int settings_hint = 2131690179;

    public static int settings_home_author = 2131690180;

    public static int settings_home_group = 2131690181;

    public static int settings_home_group_desc = 2131690182;

    public static int settings_home_group_qq = 2131690183;

    public static int settings_home_group_qq_copied = 2131690184;

    public static int settings_home_group_tg = 2131690185;

    public static int settings_home_hero_desc = 2131690186;

    public static int settings_home_hero_meta = 2131690187;

    public static int settings_home_hero_title = 2131690188;

    public static int settings_home_master_off = 2131690189;

    public static int settings_home_master_on = 2131690190;

    public static int settings_home_quick_jump = 2131690191;

    public static int settings_home_root_checking = 2131690192;

    public static int settings_home_root_granted = 2131690193;

    public static int settings_home_root_missing = 2131690194;

    public static int settings_home_root_title = 2131690195;

    public static int settings_home_root_unavailable = 2131690196;

    public static int settings_home_sponsor = 2131690197;

    public static int settings_home_sponsor_desc = 2131690198;

    public static int settings_home_sponsors = 2131690199;

    public static int settings_home_sponsors_hint = 2131690200;

    public static int settings_home_sysinfo = 2131690201;

    public static int settings_home_version = 2131690202;

    public static int settings_home_version_pool = 2131690203;

    public static int settings_home_version_pool_desc = 2131690204;

    public static int settings_home_version_pool_value = 2131690205;

    public static int settings_in_development = 2131690206;

    public static int settings_info_label = 2131690207;

    public static int settings_inner_glow = 2131690208;

    public static int settings_inner_glow_desc = 2131690209;

    public static int settings_inner_glow_value = 2131690210;

    public static int settings_keep_system_cc_blur = 2131690211;

    public static int settings_keep_system_cc_blur_desc = 2131690212;

    public static int settings_language_open_failed = 2131690213;

    public static int settings_language_row = 2131690214;

    public static int settings_language_row_desc = 2131690215;

    public static int settings_launcher_capture_interval = 2131690216;

    public static int settings_launcher_capture_interval_desc = 2131690217;

    public static int settings_launcher_capture_interval_locked = 2131690218;

    public static int settings_launcher_capture_interval_locked_desc = 2131690219;

    public static int settings_launcher_capture_interval_locked_value = 2131690220;

    public static int settings_launcher_capture_interval_value = 2131690221;

    public static int settings_launcher_group_anim = 2131690222;

    public static int settings_launcher_group_tilt = 2131690223;

    public static int settings_light_angle = 2131690224;

    public static int settings_light_angle_desc = 2131690225;

    public static int settings_light_angle_value = 2131690226;

    public static int settings_logpage_group_capture = 2131690227;

    public static int settings_logpage_group_runtime = 2131690228;

    public static int settings_logpage_row = 2131690229;

    public static int settings_logpage_row_desc = 2131690230;

    public static int settings_mask = 2131690231;

    public static int settings_mask_alpha = 2131690232;

    public static int settings_mask_alpha_desc = 2131690233;

    public static int settings_mask_alpha_value = 2131690234;

    public static int settings_mask_desc = 2131690235;

    public static int settings_mask_glass_dim = 2131690236;

    public static int settings_mask_glass_dim_desc = 2131690237;

    public static int settings_mask_glass_dim_value = 2131690238;

    public static int settings_mask_text_color = 2131690239;

    public static int settings_mask_text_color_desc = 2131690240;

    public static int settings_mask_text_color_gray = 2131690241;

    public static int settings_mask_text_color_lightgray = 2131690242;

    public static int settings_mask_text_color_white = 2131690243;

    public static int settings_master = 2131690244;

    public static int settings_master_desc = 2131690245;

    public static int settings_material_preview = 2131690246;

    public static int settings_notif_fly_scale = 2131690247;

    public static int settings_notif_fly_scale_desc = 2131690248;

    public static int settings_notif_fly_scale_value = 2131690249;

    public static int settings_notif_tilt_enabled = 2131690250;

    public static int settings_notif_tilt_enabled_desc = 2131690251;

    public static int settings_notif_tilt_strength = 2131690252;

    public static int settings_notif_tilt_strength_desc = 2131690253;

    public static int settings_notif_tilt_strength_value = 2131690254;

    public static int settings_notification_dissolve = 2131690255;

    public static int settings_notification_dissolve_desc = 2131690256;

    public static int settings_notification_dissolve_speed = 2131690257;

    public static int settings_notification_dissolve_speed_value = 2131690258;

    public static int settings_notification_popup_glass = 2131690259;

    public static int settings_notification_popup_glass_desc = 2131690260;

    public static int settings_obj_all_off = 2131690261;

    public static int settings_obj_all_on = 2131690262;

    public static int settings_obj_desktop = 2131690263;

    public static int settings_obj_desktop_desc = 2131690264;

    public static int settings_obj_desktop_edit = 2131690265;

    public static int settings_obj_desktop_edit_desc = 2131690266;

    public static int settings_obj_desktop_edit_hint = 2131690267;

    public static int settings_obj_desktop_hint = 2131690268;

    public static int settings_obj_system = 2131690269;

    public static int settings_obj_system_desc = 2131690270;

    public static int settings_obj_system_hint = 2131690271;

    public static int settings_open_dalog = 2131690272;

    public static int settings_open_failed = 2131690273;

    public static int settings_page_indicator_glass = 2131690274;

    public static int settings_page_indicator_glass_desc = 2131690275;

    public static int settings_panel_capture_hz = 2131690276;

    public static int settings_panel_capture_hz_desc = 2131690277;

    public static int settings_panel_capture_hz_value = 2131690278;

    public static int settings_panel_group_cc = 2131690279;

    public static int settings_panel_group_notification = 2131690280;

    public static int settings_panel_group_volume = 2131690281;

    public static int settings_parallax_x = 2131690282;

    public static int settings_parallax_x_desc = 2131690283;

    public static int settings_parallax_x_value = 2131690284;

    public static int settings_parallax_y = 2131690285;

    public static int settings_parallax_y_desc = 2131690286;

    public static int settings_parallax_y_value = 2131690287;

    public static int settings_periodic_capture_interval = 2131690288;

    public static int settings_periodic_capture_interval_desc = 2131690289;

    public static int settings_periodic_capture_interval_value = 2131690290;

    public static int settings_popup_menu_glass = 2131690291;

    public static int settings_popup_menu_glass_desc = 2131690292;

    public static int settings_preset_appearance = 2131690293;

    public static int settings_preset_appearance_applied = 2131690294;

    public static int settings_preset_appearance_desc = 2131690295;

    public static int settings_preset_apply = 2131690296;

    public static int settings_preset_battery = 2131690297;

    public static int settings_preset_battery_applied = 2131690298;

    public static int settings_preset_battery_desc = 2131690299;

    public static int settings_preset_custom = 2131690300;

    public static int settings_preset_custom_desc = 2131690301;

    public static int settings_qs_hide_secondary_glass = 2131690302;

    public static int settings_qs_hide_secondary_glass_desc = 2131690303;

    public static int settings_quick_search_glass = 2131690304;

    public static int settings_quick_search_glass_desc = 2131690305;

    public static int settings_refraction_amount = 2131690306;

    public static int settings_refraction_amount_desc = 2131690307;

    public static int settings_refraction_amount_value = 2131690308;

    public static int settings_refraction_height_mode = 2131690309;

    public static int settings_refraction_height_mode_desc = 2131690310;

    public static int settings_refraction_height_px = 2131690311;

    public static int settings_refraction_height_px_desc = 2131690312;

    public static int settings_refraction_height_px_value = 2131690313;

    public static int settings_refraction_height_ratio = 2131690314;

    public static int settings_refraction_height_ratio_desc = 2131690315;

    public static int settings_refraction_height_ratio_value = 2131690316;

    public static int settings_remove_panel_mix_color = 2131690317;

    public static int settings_remove_panel_mix_color_desc = 2131690318;

    public static int settings_render_mode = 2131690319;

    public static int settings_render_mode_app = 2131690320;

    public static int settings_render_mode_sf = 2131690321;

    public static int settings_restart_scope = 2131690322;

    public static int settings_restart_scope_done = 2131690323;

    public static int settings_restart_scope_failed = 2131690324;

    public static int settings_restart_scope_running = 2131690325;

    public static int settings_root_ball_idle = 2131690326;

    public static int settings_root_ball_start = 2131690327;

    public static int settings_root_ball_start_desc = 2131690328;

    public static int settings_root_ball_starting = 2131690329;

    public static int settings_root_ball_stop = 2131690330;

    public static int settings_row_state = 2131690331;

    public static int settings_section_alive_aod = 2131690332;

    public static int settings_section_capture_retry = 2131690333;

    public static int settings_section_cc_blur = 2131690334;

    public static int settings_section_material = 2131690335;

    public static int settings_seedling_capsule_glass = 2131690336;

    public static int settings_seedling_capsule_glass_desc = 2131690337;

    public static int settings_seedling_card_glass = 2131690338;

    public static int settings_seedling_card_glass_desc = 2131690339;

    public static int settings_seedling_corner_ratio = 2131690340;

    public static int settings_seedling_corner_ratio_desc = 2131690341;

    public static int settings_seedling_corner_ratio_value = 2131690342;

    public static int settings_seedling_expand_ratio = 2131690343;

    public static int settings_seedling_expand_ratio_desc = 2131690344;

    public static int settings_seedling_expand_ratio_value = 2131690345;

    public static int settings_seedling_force_transparent_bg = 2131690346;

    public static int settings_seedling_force_transparent_bg_desc = 2131690347;

    public static int settings_seedling_glass_row_desc = 2131690348;

    public static int settings_seedling_glass_row_title = 2131690349;

    public static int settings_seedling_group = 2131690350;

    public static int settings_seedling_page_hint = 2131690351;

    public static int settings_sf_get_module = 2131690352;

    public static int settings_sf_install_export = 2131690353;

    public static int settings_sf_install_root = 2131690354;

    public static int settings_sf_install_warning = 2131690355;

    public static int settings_sf_test_box = 2131690356;

    public static int settings_share_log = 2131690357;

    public static int settings_share_log_failed = 2131690358;

    public static int settings_shell_home_placeholder = 2131690359;

    public static int settings_shell_pending_placeholder = 2131690360;

    public static int settings_shell_settings_placeholder = 2131690361;

    public static int settings_shell_subtitle = 2131690362;

    public static int settings_smart_sidebar_glass = 2131690363;

    public static int settings_smart_sidebar_glass_desc = 2131690364;

    public static int settings_sponsor_page_desc = 2131690365;

    public static int settings_sponsor_page_title = 2131690366;

    public static int settings_tab_func = 2131690367;

    public static int settings_tab_home = 2131690368;

    public static int settings_tab_settings = 2131690369;

    public static int settings_text_contrast = 2131690370;

    public static int settings_text_contrast_desc = 2131690371;

    public static int settings_text_force_refresh_interval = 2131690372;

    public static int settings_text_force_refresh_interval_desc = 2131690373;

    public static int settings_text_force_refresh_interval_value = 2131690374;

    public static int settings_text_force_white = 2131690375;

    public static int settings_text_force_white_desc = 2131690376;

    public static int settings_theme_dark = 2131690377;

    public static int settings_theme_dialog_title = 2131690378;

    public static int settings_theme_follow = 2131690379;

    public static int settings_theme_light = 2131690380;

    public static int settings_theme_row = 2131690381;

    public static int settings_theme_row_desc = 2131690382;

    public static int settings_vibrancy = 2131690383;

    public static int settings_vibrancy_desc = 2131690384;

    public static int settings_vibrancy_value = 2131690385;

    public static int settings_volume_panel_backdrop = 2131690386;

    public static int settings_volume_panel_backdrop_desc = 2131690387;

    public static int settings_volume_panel_clean = 2131690388;

    public static int settings_volume_panel_clean_desc = 2131690389;

    public static int settings_volume_seekbar_glass = 2131690390;

    public static int settings_volume_seekbar_glass_desc = 2131690391;

    public static int update_dialog_download = 2131690395;

    public static int update_dialog_ignore = 2131690396;

    public static int update_dialog_later = 2131690397;

    public static int update_dialog_message = 2131690398;

    public static int update_dialog_notes = 2131690399;

    public static int update_dialog_open_failed = 2131690400;

    public static int update_dialog_title = 2131690401;
  }

  public static final class style {
    private style() {}

    public static int ShellBtnOutlined = 2131755475;

    public static int ShellBtnText = 2131755476;

    public static int ShellGroupHead = 2131755477;

    public static int ShellGroupInfo = 2131755478;

    public static int ShellGroupLabel = 2131755479;

    public static int ShellGroupRule = 2131755480;

    public static int ShellGroupTitle = 2131755481;

    public static int ShellHint = 2131755482;

    public static int ShellPlate = 2131755483;

    public static int ShellToolbarSubtitle = 2131755484;

    public static int ShellToolbarTitle = 2131755485;

    public static int Theme_LiquidGlass = 2131755704;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 2131886080;
  }
}
