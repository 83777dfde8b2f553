package com.britelio.newapp;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static final int bg_rail = 2131165264;
        public static final int bg_rail_item = 2131165265;
        public static final int bg_rail_premium = 2131165266;
        public static final int card_bg = 2131165275;
        public static final int card_focus = 2131165276;
        public static final int card_focus_frame = 2131165277;
        public static final int card_round_bg = 2131165278;
        public static final int focus_glow = 2131165279;
        public static final int hero_bottom_gradient = 2131165280;
        public static final int hero_info_bg = 2131165281;
        public static final int hero_pill_bg = 2131165282;
        public static final int hero_vignette = 2131165283;
        public static final int home_banner_bg = 2131165284;
        public static final int home_banner_scrim = 2131165285;
        public static final int home_card_bg = 2131165286;
        public static final int home_card_bottom_scrim = 2131165287;
        public static final int home_card_frame = 2131165288;
        public static final int home_card_rounded_bg = 2131165289;
        public static final int ic_launcher_background = 2131165296;
        public static final int ic_launcher_foreground = 2131165297;
        public static final int rail_item_bg = 2131165310;
        public static final int rail_item_focused = 2131165311;
        public static final int rail_item_normal = 2131165312;
        public static final int rail_item_selected = 2131165313;
        public static final int rail_noise = 2131165314;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bannerHint = 2131230803;
        public static final int bannerImg = 2131230804;
        public static final int bannerScrim = 2131230805;
        public static final int bannerWrap = 2131230806;
        public static final int bg = 2131230812;
        public static final int bottomGradient = 2131230815;
        public static final int btnContinue = 2131230820;
        public static final int btnLogin = 2131230821;
        public static final int btnNextDns = 2131230822;
        public static final int btnPrevDns = 2131230823;
        public static final int cardImage = 2131230828;
        public static final int cardRoot = 2131230829;
        public static final int catName = 2131230831;
        public static final int catRowRoot = 2131230832;
        public static final int categoryDropdown = 2131230833;
        public static final int categoryLabel = 2131230834;
        public static final int categoryList = 2131230835;
        public static final int channelGroupRecycler = 2131230842;
        public static final int channelListRecycler = 2131230843;
        public static final int channelName = 2131230844;
        public static final int channelOsdContainer = 2131230845;
        public static final int channelOsdNextList = 2131230846;
        public static final int channelOsdNow = 2131230847;
        public static final int channelOsdPlot = 2131230848;
        public static final int channelOsdProgress = 2131230849;
        public static final int channelOsdTitle = 2131230850;
        public static final int channelUnderline = 2131230851;
        public static final int customerCode = 2131230868;
        public static final int dnsLabel = 2131230882;
        public static final int dnsRowText = 2131230883;
        public static final int dnsValue = 2131230884;
        public static final int episodesRow = 2131230900;
        public static final int groupName = 2131230914;
        public static final int groupUnderline = 2131230915;
        public static final int heroBg = 2131230919;
        public static final int heroHint = 2131230920;
        public static final int heroInfo = 2131230921;
        public static final int heroSub = 2131230922;
        public static final int heroTitle = 2131230923;
        public static final int homeContent = 2131230926;
        public static final int homeScroll = 2131230927;
        public static final int homeSub = 2131230928;
        public static final int homeTitle = 2131230929;
        public static final int iconExit = 2131230933;
        public static final int iconLive = 2131230934;
        public static final int iconLogout = 2131230935;
        public static final int iconMovies = 2131230936;
        public static final int iconSeries = 2131230937;
        public static final int itemExit = 2131230949;
        public static final int itemLive = 2131230950;
        public static final int itemLogout = 2131230951;
        public static final int itemMovies = 2131230952;
        public static final int itemSeries = 2131230953;
        public static final int labelAudio = 2131230957;
        public static final int labelCc = 2131230958;
        public static final int labelChannel = 2131230959;
        public static final int labelPausePlay = 2131230960;
        public static final int labelResize = 2131230961;
        public static final int leftRail = 2131230964;
        public static final int listTitle = 2131230970;
        public static final int liveProgress = 2131230972;
        public static final int liveRecycler = 2131230973;
        public static final int liveRoot = 2131230974;
        public static final int liveTitle = 2131230975;
        public static final int logo = 2131230976;
        public static final int menuScrim = 2131230980;
        public static final int moviesBg = 2131230984;
        public static final int moviesBottomGradient = 2131230985;
        public static final int moviesInfoPanel = 2131230986;
        public static final int moviesMeta = 2131230987;
        public static final int moviesPlot = 2131230988;
        public static final int moviesProgress = 2131230989;
        public static final int moviesRoot = 2131230990;
        public static final int moviesRow = 2131230991;
        public static final int moviesScrim = 2131230992;
        public static final int moviesTitle = 2131230993;
        public static final int moviesVignette = 2131230994;
        public static final int osdContainer = 2131231009;
        public static final int osdLogo = 2131231010;
        public static final int osdNowLine = 2131231011;
        public static final int osdPlot = 2131231012;
        public static final int osdProgress = 2131231013;
        public static final int osdTopBar = 2131231014;
        public static final int password = 2131231020;
        public static final int playerClock = 2131231024;
        public static final int playerRoot = 2131231025;
        public static final int playerTitle = 2131231026;
        public static final int poster = 2131231031;
        public static final int progress = 2131231032;
        public static final int recycler = 2131231038;
        public static final int root = 2131231046;
        public static final int rowRecycler1 = 2131231047;
        public static final int rowRecycler2 = 2131231048;
        public static final int rowRecycler3 = 2131231049;
        public static final int rowRecyclerFav = 2131231050;
        public static final int rowSubtitle = 2131231051;
        public static final int rowTitle = 2131231052;
        public static final int rowTitle1 = 2131231053;
        public static final int rowTitle2 = 2131231054;
        public static final int rowTitle3 = 2131231055;
        public static final int rowTitleFav = 2131231056;
        public static final int scrim = 2131231059;
        public static final int seasonDropdown = 2131231073;
        public static final int seasonLabel = 2131231074;
        public static final int seriesBg = 2131231076;
        public static final int seriesBottomGradient = 2131231077;
        public static final int seriesCategoryDropdown = 2131231078;
        public static final int seriesCategoryLabel = 2131231079;
        public static final int seriesInfoBg = 2131231080;
        public static final int seriesInfoBottomGradient = 2131231081;
        public static final int seriesInfoMeta = 2131231082;
        public static final int seriesInfoPanel = 2131231083;
        public static final int seriesInfoPlot = 2131231084;
        public static final int seriesInfoProgress = 2131231085;
        public static final int seriesInfoRoot = 2131231086;
        public static final int seriesInfoScrim = 2131231087;
        public static final int seriesInfoTitle = 2131231088;
        public static final int seriesInfoVignette = 2131231089;
        public static final int seriesMeta = 2131231090;
        public static final int seriesPlot = 2131231091;
        public static final int seriesProgress = 2131231092;
        public static final int seriesRoot = 2131231093;
        public static final int seriesRow = 2131231094;
        public static final int seriesScrim = 2131231095;
        public static final int seriesTitle = 2131231096;
        public static final int seriesVignette = 2131231097;
        public static final int status = 2131231124;
        public static final int subtitle = 2131231129;
        public static final int textExit = 2131231151;
        public static final int textLive = 2131231152;
        public static final int textLogout = 2131231153;
        public static final int textMovies = 2131231154;
        public static final int textSeries = 2131231155;
        public static final int title = 2131231161;
        public static final int topAudio = 2131231166;
        public static final int topCc = 2131231167;
        public static final int topChannel = 2131231168;
        public static final int topPause = 2131231170;
        public static final int topResize = 2131231171;
        public static final int underlineAudio = 2131231176;
        public static final int underlineCc = 2131231177;
        public static final int underlineChannel = 2131231178;
        public static final int underlinePause = 2131231179;
        public static final int underlineResize = 2131231180;
        public static final int username = 2131231184;
        public static final int vignette = 2131231191;
        public static final int vlcVideoLayout = 2131231194;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_customer_login = 2131427356;
        public static final int activity_home = 2131427357;
        public static final int activity_list = 2131427358;
        public static final int activity_live = 2131427359;
        public static final int activity_login = 2131427360;
        public static final int activity_movies = 2131427361;
        public static final int activity_player = 2131427362;
        public static final int activity_series = 2131427363;
        public static final int activity_series_info = 2131427364;
        public static final int dialog_category_picker = 2131427366;
        public static final int item_category_row = 2131427367;
        public static final int item_channel_group = 2131427368;
        public static final int item_channel_osd_channel = 2131427369;
        public static final int item_dns_row = 2131427370;
        public static final int item_episode_fanart_card = 2131427371;
        public static final int item_home_card = 2131427372;
        public static final int item_live_card_land = 2131427373;
        public static final int item_live_channel = 2131427374;
        public static final int item_movie_card = 2131427375;
        public static final int item_row = 2131427376;
        public static final int item_series_card = 2131427377;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131558428;

        private string() {
        }
    }

    public static final class style {
        public static final int RailIcon = 2131624111;
        public static final int RailItem = 2131624112;
        public static final int RailText = 2131624113;
        public static final int Theme_App = 2131624192;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131755008;
        public static final int data_extraction_rules = 2131755009;
        public static final int network_security_config = 2131755010;

        private xml() {
        }
    }
}
