package com.evdevan.local;

public final class R {
    private R() {
    }

    public static final class color {
        public static int accent = 2131034137;
        public static int accent_dim = 2131034138;
        public static int bg_dark = 2131034147;
        public static int bg_panel = 2131034148;
        public static int bg_panel_translucent = 2131034149;
        public static int chip_tag_bg = 2131034164;
        public static int chip_tag_text = 2131034165;
        public static int shutter_ring = 2131034884;
        public static int text_primary = 2131034891;
        public static int text_secondary = 2131034892;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_edge_handle = 2131165305;
        public static int bg_home_album = 2131165306;
        public static int bg_home_camera = 2131165307;
        public static int bg_home_icon_circle = 2131165308;
        public static int ic_check_circle = 2131165329;
        public static int ic_home_album = 2131165332;
        public static int ic_home_camera = 2131165333;
        public static int ic_launcher = 2131165335;
        public static int ic_uncheck_circle = 2131165344;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_about = 2131230771;
        public static int action_backup = 2131230772;
        public static int action_import = 2131230784;
        public static int action_restore = 2131230790;
        public static int action_tags = 2131230791;
        public static int action_trash = 2131230793;
        public static int appBar = 2131230806;
        public static int btnCancel = 2131230825;
        public static int btnCapture = 2131230826;
        public static int btnCrop = 2131230827;
        public static int btnDelete = 2131230828;
        public static int btnEdit = 2131230829;
        public static int btnGallery = 2131230830;
        public static int btnLens = 2131230831;
        public static int btnLocation = 2131230832;
        public static int btnRotate = 2131230833;
        public static int btnSaveMeta = 2131230834;
        public static int btnSelAll = 2131230835;
        public static int btnSelCancel = 2131230836;
        public static int btnSelDelete = 2131230837;
        public static int btnSelExport = 2131230838;
        public static int btnSelShare = 2131230839;
        public static int btnShare = 2131230840;
        public static int btnTag = 2131230841;
        public static int cardAlbum = 2131230846;
        public static int cardCamera = 2131230847;
        public static int checkOverlay = 2131230857;
        public static int content = 2131230873;
        public static int cropImage = 2131230881;
        public static int cropOverlay = 2131230882;
        public static int edgeHandle = 2131230921;
        public static int editAddr = 2131230922;
        public static int editImage = 2131230923;
        public static int editNote = 2131230924;
        public static int editTags = 2131230925;
        public static int emptyNotes = 2131230930;
        public static int emptyView = 2131230931;
        public static int fullImage = 2131230959;
        public static int fullInfo = 2131230960;
        public static int headerText = 2131230970;
        public static int hint = 2131230974;
        public static int noteBlankRow = 2131231081;
        public static int noteList = 2131231082;
        public static int notePanel = 2131231083;
        public static int noteTags = 2131231084;
        public static int noteText = 2131231085;
        public static int noteTime = 2131231086;
        public static int noteTitle = 2131231087;
        public static int photoGrid = 2131231123;
        public static int photoLabel = 2131231124;
        public static int photoThumb = 2131231125;
        public static int selectionBar = 2131231166;
        public static int tagArrow = 2131231207;
        public static int tagBar = 2131231208;
        public static int tagChips = 2131231209;
        public static int tagCount = 2131231210;
        public static int tagList = 2131231211;
        public static int tagName = 2131231212;
        public static int tagSuggest = 2131231213;
        public static int toolbar = 2131231248;
        public static int topBar = 2131231250;
        public static int trashGrid = 2131231263;
        public static int tvBeian = 2131231265;
        public static int tvBrand = 2131231266;
        public static int tvSubtitle = 2131231267;
        public static int tvTitle = 2131231268;
        public static int viewFinder = 2131231275;
        public static int viewer = 2131231282;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_crop = 2131427356;
        public static int activity_edit = 2131427357;
        public static int activity_gallery = 2131427358;
        public static int activity_home = 2131427359;
        public static int activity_main = 2131427360;
        public static int activity_photoview = 2131427361;
        public static int activity_tags = 2131427362;
        public static int activity_trash = 2131427363;
        public static int dialog_photo = 2131427380;
        public static int item_header = 2131427383;
        public static int item_note = 2131427384;
        public static int item_photo = 2131427385;
        public static int item_tag = 2131427386;
        public static int item_viewer_page = 2131427387;

        private layout() {
        }
    }

    public static final class menu {
        public static int gallery_menu = 2131558400;

        private menu() {
        }
    }

    public static final class string {
        public static int add_project = 2131689499;
        public static int app_name = 2131689501;
        public static int batch_delete = 2131689503;
        public static int cancel = 2131689517;
        public static int capture = 2131689518;
        public static int default_project = 2131689523;
        public static int delete = 2131689524;
        public static int delete_confirm = 2131689525;
        public static int empty_gallery = 2131689526;
        public static int empty_trash = 2131689527;
        public static int empty_trash_now = 2131689528;
        public static int export_one = 2131689531;
        public static int export_selected = 2131689532;
        public static int gallery = 2131689536;
        public static int grant_camera = 2131689537;
        public static int import_system = 2131689540;
        public static int location_off = 2131689542;
        public static int location_on = 2131689543;
        public static int photo_saved = 2131689649;
        public static int save_meta = 2131689650;
        public static int select_all = 2131689655;
        public static int share = 2131689656;
        public static int share_selected = 2131689657;
        public static int tag_empty = 2131689661;
        public static int tag_hint = 2131689662;
        public static int tag_manage_hint = 2131689663;
        public static int tag_management = 2131689664;
        public static int trash = 2131689665;
        public static int trash_cleared = 2131689666;
        public static int watermark_note_hint = 2131689667;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_EvdeVan = 2131755636;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }
}
