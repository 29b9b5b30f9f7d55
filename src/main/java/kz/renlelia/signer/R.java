package kz.renlelia.signer;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int light_system_bars=0x7f040002;
  }

  public static final class color {
    private color() {}

    public static int background=0x7f05001d;
    public static int border=0x7f050022;
    public static int on_primary=0x7f0502f1;
    public static int primary=0x7f0502f2;
    public static int primary_dark=0x7f0502f3;
    public static int secondary=0x7f0502fe;
    public static int status_bg=0x7f050303;
    public static int status_error_text=0x7f050304;
    public static int status_success_text=0x7f050305;
    public static int status_text=0x7f050306;
    public static int surface=0x7f050307;
    public static int surface_muted=0x7f050308;
    public static int text_primary=0x7f05030f;
    public static int text_secondary=0x7f050310;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_details=0x7f070079;
    public static int bg_status_chip=0x7f07007a;
    public static int ic_back=0x7f070089;
    public static int ic_doc=0x7f070092;
    public static int ic_launcher=0x7f070094;
    public static int ic_launcher_foreground=0x7f070095;
    public static int ic_status_error=0x7f07009e;
    public static int ic_status_success=0x7f07009f;
  }

  public static final class id {
    private id() {}

    public static int advanced=0x7f080048;
    public static int back=0x7f08005a;
    public static int backButton=0x7f08005b;
    public static int certificateInfo=0x7f080072;
    public static int checkResult=0x7f080076;
    public static int chooseKeyButton=0x7f080079;
    public static int detached=0x7f08009e;
    public static int detailsButton=0x7f08009f;
    public static int detailsText=0x7f0800a0;
    public static int documentCard=0x7f0800a9;
    public static int documentMeta=0x7f0800aa;
    public static int documentName=0x7f0800ab;
    public static int documentTitle=0x7f0800ac;
    public static int forgetKeyButton=0x7f0800d5;
    public static int form=0x7f0800d6;
    public static int home=0x7f0800e5;
    public static int homeSign=0x7f0800e7;
    public static int homeVerify=0x7f0800e8;
    public static int keyCard=0x7f0800fc;
    public static int keyFields=0x7f0800fd;
    public static int keyName=0x7f0800fe;
    public static int operationProgress=0x7f080168;
    public static int password=0x7f080172;
    public static int passwordInput=0x7f080173;
    public static int passwordLayout=0x7f080174;
    public static int pickDocument=0x7f08017a;
    public static int pickKey=0x7f08017b;
    public static int pickSignature=0x7f08017c;
    public static int progress=0x7f080181;
    public static int requestSource=0x7f080188;
    public static int resultText=0x7f080189;
    public static int returnButton=0x7f08018a;
    public static int run=0x7f080192;
    public static int save=0x7f080193;
    public static int screenTitle=0x7f080199;
    public static int share=0x7f0801ac;
    public static int signButton=0x7f0801b3;
    public static int signContent=0x7f0801b4;
    public static int signFooter=0x7f0801b5;
    public static int signHintText=0x7f0801b6;
    public static int signRoot=0x7f0801b7;
    public static int signScroll=0x7f0801b8;
    public static int signatureName=0x7f0801b9;
    public static int status=0x7f0801d5;
    public static int statusIcon=0x7f0801d6;
    public static int statusPanel=0x7f0801d7;
    public static int statusText=0x7f0801d8;
    public static int title=0x7f0801fd;
    public static int viewDocument=0x7f080216;
    public static int viewDocumentButton=0x7f080217;
  }

  public static final class layout {
    private layout() {}

    public static int activity_local=0x7f0b001c;
    public static int activity_sign=0x7f0b001d;
  }

  public static final class raw {
    private raw() {}

    public static int nca_gost_2022=0x7f0e0000;
    public static int nca_rsa_2022=0x7f0e0001;
    public static int root_gost_2022=0x7f0e0002;
    public static int root_rsa_2020=0x7f0e0003;
  }

  public static final class string {
    private string() {}

    public static int app_link_host=0x7f0f001c;
    public static int app_name=0x7f0f001d;
    public static int auth_details=0x7f0f001f;
    public static int auth_request_summary=0x7f0f0020;
    public static int auth_screen_title=0x7f0f0021;
    public static int auth_status_loaded=0x7f0f0022;
    public static int auth_success_result=0x7f0f0023;
    public static int auth_success_status=0x7f0f0024;
    public static int auth_title=0x7f0f0025;
    public static int back=0x7f0f0026;
    public static int back_while_submitting_message=0x7f0f0027;
    public static int back_while_submitting_title=0x7f0f0028;
    public static int cancel=0x7f0f0036;
    public static int certificate_confirmation=0x7f0f0037;
    public static int certificate_details=0x7f0f0038;
    public static int certificate_file=0x7f0f0039;
    public static int certificate_info=0x7f0f003a;
    public static int certificate_info_reselect=0x7f0f003b;
    public static int certificate_number=0x7f0f003c;
    public static int certificate_technical_details=0x7f0f003d;
    public static int choose_ecp=0x7f0f0041;
    public static int choose_other_key=0x7f0f0042;
    public static int close=0x7f0f0044;
    public static int confirm_certificate=0x7f0f0045;
    public static int crypto_invalid=0x7f0f0046;
    public static int crypto_pending=0x7f0f0047;
    public static int crypto_valid=0x7f0f0048;
    public static int details=0x7f0f0049;
    public static int details_collapsed=0x7f0f004a;
    public static int details_expanded=0x7f0f004b;
    public static int document_ready_meta=0x7f0f004c;
    public static int document_title=0x7f0f004d;
    public static int document_type_size=0x7f0f004e;
    public static int empty_request_description=0x7f0f004f;
    public static int empty_request_title=0x7f0f0050;
    public static int error_bad_link_auth=0x7f0f0052;
    public static int error_bad_link_sign=0x7f0f0053;
    public static int error_document_not_ready=0x7f0f0054;
    public static int error_hash_mismatch=0x7f0f0055;
    public static int error_missing_data=0x7f0f0057;
    public static int error_mock_not_allowed=0x7f0f0058;
    public static int error_no_pdf_viewer=0x7f0f0059;
    public static int error_no_request=0x7f0f005a;
    public static int error_password_required=0x7f0f005b;
    public static int forget_key=0x7f0f005f;
    public static int hide_details=0x7f0f0061;
    public static int invalid_request_description=0x7f0f0063;
    public static int invalid_request_title=0x7f0f0064;
    public static int local_advanced=0x7f0f0066;
    public static int local_attached_ready=0x7f0f0067;
    public static int local_cancelled=0x7f0f0068;
    public static int local_check_result=0x7f0f0069;
    public static int local_detached=0x7f0f006a;
    public static int local_edo_message=0x7f0f006b;
    public static int local_edo_open=0x7f0f006c;
    public static int local_edo_title=0x7f0f006d;
    public static int local_failed=0x7f0f006e;
    public static int local_file=0x7f0f006f;
    public static int local_home=0x7f0f0070;
    public static int local_key_privacy=0x7f0f0071;
    public static int local_leave_message=0x7f0f0072;
    public static int local_leave_title=0x7f0f0073;
    public static int local_need_original=0x7f0f0074;
    public static int local_no_viewer=0x7f0f0075;
    public static int local_pick_document=0x7f0f0076;
    public static int local_pick_signature=0x7f0f0077;
    public static int local_privacy=0x7f0f0078;
    public static int local_processing=0x7f0f0079;
    public static int local_read_failed=0x7f0f007a;
    public static int local_save=0x7f0f007b;
    public static int local_saved=0x7f0f007c;
    public static int local_share=0x7f0f007d;
    public static int local_sign=0x7f0f007e;
    public static int local_signature_invalid=0x7f0f007f;
    public static int local_signature_valid=0x7f0f0080;
    public static int local_signed=0x7f0f0081;
    public static int local_signed_detached=0x7f0f0082;
    public static int local_time_invalid=0x7f0f0083;
    public static int local_time_valid=0x7f0f0084;
    public static int local_too_large=0x7f0f0085;
    public static int local_trusted=0x7f0f0086;
    public static int local_untrusted=0x7f0f0087;
    public static int local_verification_result=0x7f0f0088;
    public static int local_verify=0x7f0f0089;
    public static int local_write_failed=0x7f0f008a;
    public static int login_with_ecp=0x7f0f008b;
    public static int mock_only_debug=0x7f0f00b2;
    public static int open_tegin=0x7f0f00f1;
    public static int operation_status_recovery=0x7f0f00f2;
    public static int operation_submit_unknown=0x7f0f00f3;
    public static int organization=0x7f0f00f4;
    public static int password=0x7f0f00f5;
    public static int request_expired_reopen=0x7f0f00fb;
    public static int request_source=0x7f0f00fc;
    public static int request_source_waiting=0x7f0f00fd;
    public static int return_to_pwa=0x7f0f00fe;
    public static int return_to_tegin=0x7f0f00ff;
    public static int section_certificate=0x7f0f0104;
    public static int section_document=0x7f0f0105;
    public static int sign=0x7f0f0108;
    public static int sign_details=0x7f0f0109;
    public static int sign_org_bin=0x7f0f010a;
    public static int sign_screen_title=0x7f0f010b;
    public static int sign_status_loaded=0x7f0f010c;
    public static int sign_success_result=0x7f0f010d;
    public static int sign_success_status=0x7f0f010e;
    public static int sign_user_iin=0x7f0f010f;
    public static int status_cancelled=0x7f0f0111;
    public static int status_completed=0x7f0f0112;
    public static int status_expired=0x7f0f0113;
    public static int status_failed=0x7f0f0114;
    public static int status_loading=0x7f0f0115;
    public static int status_pending=0x7f0f0116;
    public static int status_ready_to_sign=0x7f0f0117;
    public static int status_retry_after_error=0x7f0f0118;
    public static int status_sending=0x7f0f0119;
    public static int status_signing=0x7f0f011a;
    public static int status_uncertain=0x7f0f011b;
    public static int stay_here=0x7f0f011c;
    public static int toggle_details=0x7f0f011d;
    public static int user=0x7f0f011e;
    public static int view_document=0x7f0f011f;
    public static int waiting_request=0x7f0f0120;
  }

  public static final class style {
    private style() {}

    public static int TextAppearance_Tegin_Label=0x7f100208;
    public static int TextAppearance_Tegin_Title=0x7f100209;
    public static int Theme_RenleLiaSigner=0x7f100229;
    public static int Widget_Tegin_Button=0x7f100469;
    public static int Widget_Tegin_Button_Secondary=0x7f10046a;
    public static int Widget_Tegin_Button_Text=0x7f10046b;
    public static int Widget_Tegin_Card=0x7f10046c;
    public static int Widget_Tegin_TextInput=0x7f10046d;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths=0x7f120000;
    public static int network_security_config=0x7f120001;
  }
}
